/*
 * Opens the profile dialog for a group contacts row's user. It skips this when the user is null,
 * is the local user, there is no fragment manager, or a fragment with the dialog's tag already
 * exists.
 */
package com.selrofen.enterprise.contacts

import android.view.View

import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.dialog.UserProfileDialogFragment

class GroupContactsProfileClickListener(private val adapter: ContactsAdapter.GroupContactsAdapter, private val localUser: SelrofenUser?) : View.OnClickListener {

    override fun onClick(view: View?) {
        localUser?.let { user ->
            if (!user.isSelf && adapter.contactsAdapter.profileClickHelper.fragmentManager != null && adapter.contactsAdapter.profileClickHelper.fragmentManager
                    ?.findFragmentByTag(UserProfileDialogFragment::class.qualifiedName) == null
            ) {
                // Uses the same tag the check above searches for, so one dialog is shown at a
                // time. The !! throws when serverIdHash is null.
                UserProfileDialogFragment.newInstance(user.serverIdHash!!).show(
                    adapter.contactsAdapter.profileClickHelper.fragmentManager,
                    UserProfileDialogFragment::class.qualifiedName
                )
            }
        }
    }
}
