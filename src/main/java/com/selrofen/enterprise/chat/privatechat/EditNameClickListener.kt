/*
 * Any button press dismisses the dialog; the index i plays no part.
 */
package com.selrofen.enterprise.chat.privatechat

import android.content.DialogInterface

internal object EditNameClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
