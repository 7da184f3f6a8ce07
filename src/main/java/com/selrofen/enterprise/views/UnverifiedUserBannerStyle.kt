/*
 * Supplies the text and actions for a large banner about an unverified user, with all strings read
 * from resources on each access. Verify opens VerificationActivity for this user. Approve sends a
 * postpone message and then shows a caution dialog whose OK button only dismisses it. The convo
 * argument is kept but not read here.
 */
package com.selrofen.enterprise.views

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.fragment.app.FragmentManager
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.enterprise.control.VideoVerificationMessage
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.dialog.AlertDialogFragment
import com.selrofen.enterprise.verification.VerificationActivity

class UnverifiedUserBannerStyle(
    private val context: Context,
    private val user: SelrofenUserInterface,
    private val convo: SelrofenConvoInterface,
    private val fragmentManager: FragmentManager?
) : BannerStyle.Large() {

    override val title: String
        get() = context.getString(R.string.header_unverified_banner)
    override val message: String
        get() = context.getString(R.string.msg_unverified_user_banner)
    override fun hasPrimaryButton(): Boolean = true
    override val primaryButtonText: String
        get() = context.getString(R.string.button_verify)
    /**
     * Each access builds a new lambda; the activity receives the user's server id hash under the
     * "userHash" extra.
     */
    override val primaryButtonAction: () -> Unit
        get() = {
            val intent = Intent(context, VerificationActivity::class.java)
            intent.putExtra("userHash", user.serverIdHash)
            context.startActivity(intent)
        }
    override fun hasSecondaryButton(): Boolean = true
    override val secondaryButtonText: String
        get() = context.getString(R.string.button_approve)
    /**
     * The postpone message is sent before the dialog appears, so OK only acknowledges it and has
     * no further effect. This action needs a non-null fragmentManager to show the dialog, and the
     * dialog uses the class's simple name as its tag.
     */
    override val secondaryButtonAction: () -> Unit
        get() = {
            val title = context.getString(R.string.dialog_title_caution)
            val message = context.getString(R.string.dialog_message_reenable)
            val positiveCallback = DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
            }
            val positiveButton = context.getString(R.string.dialog_button_ok)
            VideoVerificationMessage.sendPostponeMessage(context, user)

            val dialog = AlertDialogFragment.newInstance(title, message, true)
                .setPositiveButtonText(positiveButton)
                .setPositiveButtonListener(positiveCallback)
            val tag = AlertDialogFragment::class.java.simpleName
            dialog.show(fragmentManager!!, tag)
        }
}
