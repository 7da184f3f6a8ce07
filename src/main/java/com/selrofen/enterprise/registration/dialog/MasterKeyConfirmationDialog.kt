/*
 * Asks the user to confirm before continuing with the master key step, and reports the Continue
 * tap to a Listener taken from the host. The listener is looked up from the context in onAttach
 * and from a parent fragment in onCreate. The layout underlines a text that opens
 * MasterKeyExplanationDialog as a child dialog, and both the back and dismiss buttons close this
 * dialog.
 */
package com.selrofen.enterprise.registration.dialog

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.selrofen.enterprise.R
import kotlinx.android.synthetic.main.fragment_registration_master_key_confirmation.view.*

class MasterKeyConfirmationDialog : BaseRegistrationDialog() {

    private var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Attach runs before create in the fragment lifecycle, so a parent fragment implementing
        // Listener replaces one taken from the activity context in onAttach.
        parentFragment?.let {
            if (it is Listener) {
                listener = it
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if ((listener == null) && (context is Listener)) {
            listener = context
        }
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        return layoutInflater.inflate(R.layout.fragment_registration_master_key_confirmation, parent, false).apply {
            // underline explanationText so it reads as a link
            val spannableText = SpannableString(explanationText.text.toString())
            // The span covers the whole string with no flags; for a 12-character text it runs from
            // 0 to 12.
            spannableText.setSpan(UnderlineSpan(), 0, spannableText.length, 0)
            explanationText.text = spannableText

            explanationText.setOnClickListener {
                MasterKeyExplanationDialog.newInstance().show(childFragmentManager, MasterKeyExplanationDialog::class.simpleName)
            }

            // With the safe call, no handler is set when backButton resolves to null.
            backButton?.setOnClickListener {
                dismiss()
            }
            dismissButton.setOnClickListener {
                dismiss()
            }

            // notify the listener that the user chose to continue
            continueButton.setOnClickListener {
                // The dialog stays open because the listener receives this instance and must
                // dismiss it itself; with no listener the tap does nothing.
                listener?.onMasterKeyConfirmationContinueClicked(this@MasterKeyConfirmationDialog)
            }
        }
    }

    interface Listener {
        fun onMasterKeyConfirmationContinueClicked(masterKeyConfirmationDialog: MasterKeyConfirmationDialog)
    }

    companion object {
        fun newInstance() = MasterKeyConfirmationDialog()
    }
}
