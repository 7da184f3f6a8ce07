/*
 * Dialog click listener that dismisses the dialog whichever button was pressed, ignoring the
 * index.
 */
package com.selrofen.enterprise.contacts

import android.content.DialogInterface

internal object ContactsFragmentHandleContactSearchEvent11 : DialogInterface.OnClickListener  {

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
