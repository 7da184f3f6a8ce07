/*
 * Shows a dialog for a lost recovery key that offers an account reset, a dismiss button and a help
 * link. It reports reset and help clicks to a Callback. That callback comes from the parent
 * fragment in onCreate, or from the host context in onAttach when none is set. initializeUI
 * inflates the layout, underlines the help label and wires the three buttons.
 */
package com.selrofen.enterprise.registration.refactor.ui.sso

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.dialog.BaseRegistrationDialog

class ResetAccountDialog : BaseRegistrationDialog() {

    interface Callback {
        /**
         * The "Reset Account" button was clicked in this dialog.
         */
        fun onResetAccountClicked(resetAccountDialog: ResetAccountDialog)

        fun onRecoveryKeyHelpClicked(resetAccountDialog: ResetAccountDialog)
    }

    companion object {
        /**
         * Create a new instance of the dialog.
         */
        fun create(): ResetAccountDialog = ResetAccountDialog()
    }

    private var callback: Callback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (parentFragment as? Callback)?.let { callback = it }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fills in the callback only when none is set yet, so a Callback parent fragment picked up
        // in onCreate replaces this value.
        if (callback == null && context is Callback) {
            callback = context
        }
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        val view = layoutInflater.inflate(R.layout.dialog_lost_recovery_key, parent, false)
        val textVal = view.findViewById<TextView>(R.id.recoveryKeyHelpButton).text.toString()
        val content = SpannableString(textVal)
        val underlineSpan = UnderlineSpan()
        // The span runs from index 0 to the full length with no flags, so every character of the
        // help label is underlined.
        content.setSpan(underlineSpan, 0, content.length, 0)

        view.findViewById<TextView>(R.id.recoveryKeyHelpButton).text = content
        view.findViewById<TextView>(R.id.recoveryKeyHelpButton).setOnClickListener {
            // With no callback set, the click does nothing and the dialog stays open; only the
            // dismiss button closes it here.
            callback?.onRecoveryKeyHelpClicked(this)
        }
        view.findViewById<Button>(R.id.dismissButton).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.resetAccountButton).setOnClickListener {
            callback?.onResetAccountClicked(this)
        }
        return view
    }
}
