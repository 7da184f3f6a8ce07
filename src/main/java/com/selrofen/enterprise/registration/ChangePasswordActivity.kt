/*
 * Hosts the change-password screen. It makes the toolbar the action bar with an up button and
 * title, then places a fresh ChangePasswordFragment in the container.
 */
package com.selrofen.enterprise.registration

import android.os.Bundle
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity

class ChangePasswordActivity : ValidSessionActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setSupportActionBar(findViewById(R.id.toolbar))
        // supportActionBar is set here only because setSupportActionBar ran just above, and these
        // !! calls depend on that order.
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(R.string.change_password_title)
        // replace removes any fragment already in fragment_container before adding this one.
        val fragment = ChangePasswordFragment()
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment).commit()
    }

    override val enableSwipeBack: Boolean = true
}
