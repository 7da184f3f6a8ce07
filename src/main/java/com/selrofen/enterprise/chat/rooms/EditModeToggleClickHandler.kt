/*
 * Handles the toggle click on the room info screen. Outside edit mode it acts as a back press.
 * Inside edit mode it leaves edit mode, but first asks the user to confirm a discard when the
 * presenter reports pending changes.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.DialogInterface
import android.view.View
import com.selrofen.enterprise.R

internal class EditModeToggleClickHandler(private val owner: SecureRoomInfoFragment): (View) -> Unit {

    override fun invoke(view: View) {
        if (owner.inEditMode) {
            if (owner.presenter.hasChangesPending()) {
                // Discard leaves edit mode and restores the room settings before it dismisses.
                // Cancel only dismisses, so edit mode and the pending changes are kept.
                val onDiscard = DialogInterface.OnClickListener { dialog, _ ->
                    owner.setupEditMode(false)
                    owner.resetRoomSettings()
                    dialog.dismiss()
                }
                val onCancel = DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                }

                owner.showAlert(owner.getString(R.string.dialog_title_discard_changes),
                        owner.getString(R.string.dialog_message_changes_will_be_lost),
                        true,
                        owner.getString(R.string.dialog_button_discard),
                        onDiscard,
                        owner.getString(R.string.dialog_button_cancel),
                        onCancel)
            } else {
                // There are no changes to lose, so edit mode is left without a prompt.
                owner.setupEditMode(false)
            }
        } else {
            // If the fragment has no activity, the safe call makes this a no-op.
            owner.activity?.onBackPressed()
        }
    }
}
