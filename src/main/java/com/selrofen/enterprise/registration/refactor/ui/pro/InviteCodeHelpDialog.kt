/*
 * Shows a help dialog about invite codes whose register text is underlined and whose clicks go to
 * a Callback, while the dismiss button simply closes it. The callback is resolved in two stages:
 * onAttach takes the host context if it implements Callback, then onCreate (which runs after
 * onAttach) replaces it with the parent fragment if that fragment implements Callback.
 */
package com.selrofen.enterprise.registration.refactor.ui.pro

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

class InviteCodeHelpDialog : BaseRegistrationDialog() {

    private var callback: Callback? = null

    companion object {
        fun create() : InviteCodeHelpDialog {
            return InviteCodeHelpDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Because onCreate runs after onAttach, a parent fragment that implements Callback
        // overrides any host activity set earlier.
        parentFragment?.let { parent ->
            if (parent is Callback) {
                callback = parent
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // On the first attach the field is still null, so the host context is used when it
        // implements Callback.
        if (callback == null) {
            if (context is Callback) {
                callback = context
            }
        }
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup) : View {
        val view = layoutInflater.inflate(R.layout.dialog_invite_code_help, parent, false)

        val registerButton = view.findViewById<TextView>(R.id.registerProNetworkButton)
        val text = registerButton.text.toString()
        val spanString = SpannableString(text)
        // The underline covers the whole text, from index 0 to its length, with no span flags.
        spanString.setSpan(UnderlineSpan(), 0, spanString.length, 0)
        view.findViewById<TextView>(R.id.registerProNetworkButton).text = spanString
        view.findViewById<TextView>(R.id.registerProNetworkButton)
            .setOnClickListener {
                // The dialog passes itself so the receiver can dismiss it; if no callback was
                // found, the click does nothing.
                callback?.onRegisterFreeProNetworkClicked(this)
            }
        view.findViewById<Button>(R.id.dismissButton)
            .setOnClickListener {
                dismiss()
            }

        return view
    }

    interface Callback {
        fun onRegisterFreeProNetworkClicked(inviteCodeHelpDialog: InviteCodeHelpDialog)
    }
}
