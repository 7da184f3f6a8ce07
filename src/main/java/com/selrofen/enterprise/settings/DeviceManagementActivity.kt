/*
 * Hosts the device management screen: a toolbar with an up arrow and one DeviceManagementFragment
 * placed in its container on first creation. Pressing the up arrow behaves like the back button.
 */
package com.selrofen.enterprise.settings

import android.os.Bundle
import android.view.MenuItem
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.settings.mgmt.DeviceManagementFragment

class DeviceManagementActivity : ValidSessionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_management)

        // Add up button
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.run {
            setTitle(R.string.device_management_title_activity)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        // Only on a fresh start. After recreation the fragment manager restores the fragment
        // itself, so replacing again would create a second instance.
        if (savedInstanceState == null) {
            val fragment = DeviceManagementFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.device_management_fragment_container, fragment, fragment::class.java.simpleName)
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow goes back rather than navigating to a parent activity.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
