/*
 * Shows a dialog that displays a code passed in through its arguments, with a single button that
 * closes it. newInstance stores the code in the arguments bundle, so the code survives the
 * fragment being recreated. onCreateDialog reads it back into the inflated layout.
 */
package com.selrofen.enterprise.settings

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.selrofen.enterprise.R

import kotlin.jvm.JvmStatic

/**
 * DialogFragment in response to ATO messages being received.
 */
class AtoCodeDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_ato_code, null)

        // A missing bundle and a missing key both fall back to an empty string, so the text view
        // is never set to null.
        rootView.findViewById<TextView>(R.id.ato_code).text = arguments?.getString(EXTRA_ATO_CODE, "") ?: ""

        val ok = DialogInterface.OnClickListener { dialog, which -> dismiss() }

        // activity!! throws if the fragment is not attached when the dialog is built.
        return AlertDialog.Builder(activity!!)
                .setTitle(getString(R.string.dialog_title_selrofen_verification_code))
                .setView(rootView)
                .setPositiveButton(getString(R.string.dialog_button_done), ok)
                .create()
    }

    companion object {

        private const val EXTRA_ATO_CODE = "code"

        @JvmStatic
        fun newInstance(atoCode: String = ""): AtoCodeDialogFragment {
            return AtoCodeDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_ATO_CODE, atoCode)
                }
            }
        }
    }
}
