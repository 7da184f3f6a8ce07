package com.selrofen.enterprise.util

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.rooms.FileManagementErrorEvent

/**
 * Shows the error of a failed saved-item operation (save, rename, remove, refresh).
 */
object FileManagementErrorUtil {

    fun showFileManagementError(activity: Activity, event: FileManagementErrorEvent) {
        activity.runOnUiThread {
            // The sticky event is consumed here so the error is shown once.
            App.removeStickyEvent(event)
            if (activity.isFinishing) return@runOnUiThread
            AlertDialog.Builder(activity)
                .setTitle(event.title)
                .setMessage(event.message)
                .setPositiveButton(R.string.dialog_button_ok) { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }
}
