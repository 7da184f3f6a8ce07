/*
 * On any button click, synchronously commits a null server_message, which SharedPreferences treats
 * as removing the key.
 */
package com.selrofen.enterprise.dashboard

import android.content.DialogInterface
import android.content.SharedPreferences

class ServerMessageClearClickListener(private val prefs: SharedPreferences) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        prefs.edit().putString("server_message", null).commit()
    }
}
