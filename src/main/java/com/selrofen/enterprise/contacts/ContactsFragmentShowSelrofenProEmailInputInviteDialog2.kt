/*
 * Dialog click listener that only dismisses the dialog, for whichever button index arrives.
 */
package com.selrofen.enterprise.contacts

import android.content.DialogInterface

internal object ContactsFragmentShowSelrofenProEmailInputInviteDialog2 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
