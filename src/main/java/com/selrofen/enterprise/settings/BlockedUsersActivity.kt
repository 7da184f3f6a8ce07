/*
 * Sets up the layout's toolbar with a title and a back arrow. On first creation only, it places
 * BlockedUsersFragment in the container, tagged with its class name.
 */
package com.selrofen.enterprise.settings

import android.os.Bundle
import android.view.MenuItem
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity

/**
 * Hosts [BlockedUsersFragment], the list of blocked users opened from the privacy settings.
 */
class BlockedUsersActivity : ValidSessionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked_users)

        // The layout's toolbar becomes the support action bar first, so the title and home arrow
        // set below apply to it.
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.run {
            setTitle(R.string.blocked_users_title)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        // After a configuration change the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            // The simple class name serves as the fragment's tag in the fragment manager.
            val fragment = BlockedUsersFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.blocked_users_fragment_container, fragment, fragment::class.java.simpleName)
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow reports android.R.id.home and is handled as back; returning true marks the
        // item as consumed.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
