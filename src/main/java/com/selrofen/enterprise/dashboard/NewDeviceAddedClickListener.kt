/*
 * On any button click, synchronously commits new_device_added as false to the given preferences,
 * clearing that flag.
 */
package com.selrofen.enterprise.dashboard

import android.content.DialogInterface
import android.content.SharedPreferences

class NewDeviceAddedClickListener(private val prefs: SharedPreferences) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        prefs.edit().putBoolean("new_device_added", false).commit()
    }
}
