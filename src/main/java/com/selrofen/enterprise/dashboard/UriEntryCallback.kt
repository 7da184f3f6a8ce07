/*
 * Opens the entered text as an ACTION_VIEW intent in a new task, started from the dialog fragment.
 * Any exception, such as having no activity to handle the URI, shows a toast with the exception's
 * message, or "Invalid URI" when the message is null.
 */
package com.selrofen.enterprise.dashboard

import android.content.Intent
import android.net.Uri

import com.selrofen.enterprise.dialog.TextInputDialogFragment

class UriEntryCallback(private val dialogFragment:TextInputDialogFragment, private val activity:DashboardListActivity) : TextInputDialogFragment.Callback{

    override fun onTextEntered(text: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(text)
            intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
            dialogFragment.startActivity(intent)
        } catch (ex: Exception) {
            activity.showToast(ex.message ?: "Invalid URI")
        }
    }
}
