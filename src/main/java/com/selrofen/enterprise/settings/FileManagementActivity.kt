package com.selrofen.enterprise.settings

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity

/**
 * Hosts [FileManagementFragment] (beta features, "Manage files"). The fragment adds its own menu
 * items to this activity's toolbar.
 */
class FileManagementActivity : ValidSessionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_management)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.apply {
            setTitle(R.string.file_management_title_activity)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // After a recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, FileManagementFragment(), FileManagementFragment::class.simpleName)
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow acts like back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
