/*
 * Shows the open source license text, read from an app asset, in an alert dialog with an OK
 * button. The whole file is read synchronously each time the dialog is created.
 */
package com.selrofen.enterprise.dialog

import android.app.Dialog
import android.content.res.AssetManager
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selrofen.enterprise.R

class OpenSourceLicensesDialog : DialogFragment() {
    companion object {
        private const val ASSET_OPEN_SOURCE_LICENSES = "open_source_licenses.txt"

        @JvmStatic
        fun newInstance(): OpenSourceLicensesDialog {
            return OpenSourceLicensesDialog()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_open_source, null)
        // use closes the asset stream even if reading fails. The lines are rejoined with "\n", so
        // a trailing newline is dropped.
        val text = requireContext().assets.open(ASSET_OPEN_SOURCE_LICENSES, AssetManager.ACCESS_UNKNOWN).use { stream ->
            stream.bufferedReader().readLines().joinToString("\n")
        }

        view.findViewById<TextView>(R.id.textView).text = text

        // return the dialog
        return AlertDialog.Builder(context!!).setTitle(R.string.pref_title_legal).setView(view)
                .setPositiveButton(R.string.dialog_button_ok, { _, _ ->
                    dismiss()
                }).show()
    }
}
