/*
 * Reports a failed login and uses the stored API code to decide whether acknowledging it restarts
 * the app. Code 65 is treated as server-down: its own message text is shown, the dialog stays
 * cancellable and OK only dismisses. Any other code, including the default 0, shows a generic
 * error, blocks every way of cancelling and restarts the app on OK.
 */
package com.selrofen.enterprise.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lanbetro.selrofen.SelrofenAPICode
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R

class LoginFailedDialogFragment : DialogFragment() {

    companion object {
        private const val EXTRA_API_CODE = "apiCode"

        @JvmStatic
        @JvmOverloads
        fun newInstance(apiCode: SelrofenAPICode = SelrofenAPICode(0)) = LoginFailedDialogFragment().apply {
            arguments = Bundle().apply {
                putInt(EXTRA_API_CODE, apiCode.value)
            }
            // Switches off cancelling at the fragment level too, so DialogFragment itself also
            // refuses cancellation for non-65 codes.
            if (apiCode.value != 65) {
                isCancelable = false
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments read as 0, which takes the restart path.
        val apiCode = arguments?.getInt(EXTRA_API_CODE, 0) ?: 0
        val isServerDown = apiCode == 65
        val message = if (isServerDown) SelrofenAPICode(apiCode).toString(context) else getString(R.string.error_unable_to_log_in)
        val isRestartRequired = !isServerDown // if server is down, don't restart app

        val title = getString(R.string.dialog_title_network_error)
        val okButton: (DialogInterface, Int) -> Unit = { dialog: DialogInterface, _: Int ->
            if (isRestartRequired) {
                (context?.applicationContext as? App)?.restartApp()
            }
            dialog.dismiss()
        }

        val builder = AlertDialog.Builder(activity!!)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_ok, okButton)

        if (!isServerDown) {
            // a restart is required, so the dialog can't be cancelled
            builder.setCancelable(false)
        }

        val dialog = builder.create()
        if (!isServerDown) {
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
        }

        return dialog
    }
}
