/*
 * A dialog button listener that only dismisses the dialog it was clicked on.
 */
package com.selrofen.enterprise.dashboard

import android.content.DialogInterface

internal val ProInviteCancelListener = DialogInterface.OnClickListener { dialog, _ ->
  dialog.dismiss()
}
