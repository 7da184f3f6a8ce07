/*
 * A dialog click listener that ignores both the dialog and the button.
 */
package com.selrofen.enterprise.dashboard

import android.content.DialogInterface

val BiometricLoginNoOpListener = DialogInterface.OnClickListener { _, _ -> }
