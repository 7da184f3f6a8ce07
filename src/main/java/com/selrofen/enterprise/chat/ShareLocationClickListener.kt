package com.selrofen.enterprise.chat

import android.content.DialogInterface

/**
 * Button callback for the share location dialog
 */
internal object ShareLocationClickListener : DialogInterface.OnClickListener {

    /**
     * Empty handler: any closing is left to the dialog itself.
     */
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        //Do nothing
    }
}
