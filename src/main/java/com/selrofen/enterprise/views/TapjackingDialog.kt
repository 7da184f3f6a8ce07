/*
 * Shows a warning about tapjacking with OK and Cancel buttons, each forwarded to a listener the
 * caller assigns before showing. Both listeners default to no-ops. A system-recreated instance
 * dismisses itself at once because its listeners are lost.
 */
package com.selrofen.enterprise.views

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.selrofen.enterprise.R

class TapjackingDialog : DialogFragment() {
    var positiveClickListener: (DialogInterface, Int) -> Unit = { _, _ -> }

    var negativeClickListener: (DialogInterface, Int) -> Unit = { _, _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listeners are not saved, so a dialog the system recreates (rotation) closes rather
        // than answer with empty ones; the next obscured touch warns again.
        if (savedInstanceState != null) {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val tapDialog: Dialog = AlertDialog.Builder(context)
            .setTitle(R.string.dialog_title_warning)
            .setMessage(R.string.msg_tapjacking)
            .setPositiveButton(R.string.dialog_button_ok) { di, i ->
                positiveClickListener(di, i)
            }
            .setNegativeButton(R.string.dialog_button_cancel) { di, i ->
                negativeClickListener(di, i)
            }
            .create()

        // Outside touches cannot close the warning, but back can still cancel it, and then neither
        // listener runs.
        tapDialog.setCanceledOnTouchOutside(false)

        return tapDialog
    }
}
