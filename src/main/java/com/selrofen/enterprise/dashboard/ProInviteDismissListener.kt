/*
 * Dialog click listener that dismisses the dialog for any button and ignores a null dialog.
 */
package com.selrofen.enterprise.dashboard

import android.content.DialogInterface

object ProInviteDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
