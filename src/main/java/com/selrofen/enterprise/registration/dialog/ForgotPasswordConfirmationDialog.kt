/*
 * Asks the user to confirm an account reset and passes the choice to a Listener. Cancel only
 * dismisses the dialog. Continue hands this dialog to the listener and leaves any dismissal to it.
 * onAttach runs before onCreate, so the host activity is tried first. A parent fragment that
 * implements Listener then replaces it, which means the parent wins.
 */
package com.selrofen.enterprise.registration.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.selrofen.enterprise.R

class ForgotPasswordConfirmationDialog : BaseRegistrationDialog() {

    private var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (parentFragment as? Listener)?.let {
            listener = it
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This check only matters when the dialog is attached again and already holds a listener.
        if (listener == null) {
            (context as? Listener)?.let {
                listener = it
            }
        }
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        val rootView = layoutInflater.inflate(R.layout.fragment_registration_forgot_password, parent, false)
        rootView.findViewById<Button>(R.id.cancelButton).setOnClickListener { dismiss() }
        // If neither the parent fragment nor the host implements Listener, the tap does nothing
        // and the dialog stays open.
        rootView.findViewById<Button>(R.id.resetAccountButton).setOnClickListener { listener?.onForgotPasswordConfirmationContinueClicked(this) }
        return rootView
    }

    interface Listener {
        fun onForgotPasswordConfirmationContinueClicked(forgotPasswordConfirmationDialog: ForgotPasswordConfirmationDialog)
    }

    companion object {
        fun newInstance(): ForgotPasswordConfirmationDialog {
            return ForgotPasswordConfirmationDialog()
        }
    }
}
