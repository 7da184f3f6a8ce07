/*
 * Hosts the user profile dialog fragment as an activity: startActivity puts a server ID hash into
 * the launch intent, and createFragment reads the same key back from the bundle it receives to
 * build the fragment.
 */
package com.selrofen.enterprise.user

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.selrofen.enterprise.base.BaseFragmentStarterActivity
import com.selrofen.enterprise.dialog.UserProfileDialogFragment

class UserProfileActivity : BaseFragmentStarterActivity() {

    override val useDefaultExitAnimation = true

    override fun createFragment(bundle: Bundle?): Fragment {
        // A missing bundle or missing key yields an empty hash rather than null.
        return UserProfileDialogFragment.newInstance(
            bundle?.getString(EXTRA_USER_HASH) ?: ""
        )
    }

    companion object {

        /**
         * The only link between startActivity's extra and createFragment's lookup, so both sides
         * must keep using it.
         */
        private const val EXTRA_USER_HASH = "userHash"

        fun startActivity(context: Context, serverIDHash: String) {
            val intent = Intent(context, UserProfileActivity::class.java)
            intent.putExtra(EXTRA_USER_HASH, serverIDHash)
            context.startActivity(intent)
        }
    }
}
