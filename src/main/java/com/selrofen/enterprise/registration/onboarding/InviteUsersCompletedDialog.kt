/*
 * Dialog shown after invitations are sent, offering Done or Add more. Each button reports to a
 * Listener, and the dialog passes itself so the receiver can dismiss it. The listener can come
 * from the parent fragment or from the hosting activity.
 */
package com.selrofen.enterprise.registration.onboarding

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.dialog.BaseRegistrationDialog

class InviteUsersCompletedDialog : BaseRegistrationDialog() {

    interface Listener {
        fun onFinished(inviteUsersCompletedDialog: InviteUsersCompletedDialog)
        fun onAddMore(inviteUsersCompletedDialog: InviteUsersCompletedDialog)
    }

    private var listener: Listener? = null

    companion object {
        fun newInstance(): InviteUsersCompletedDialog {
            return InviteUsersCompletedDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach runs before onCreate, so an activity Listener is assigned first, and a parent
        // fragment that is a Listener then replaces it, giving the parent fragment precedence.
        if (parentFragment is Listener)
            listener = parentFragment as Listener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (listener == null && context is Listener) {
            listener = context
        }
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        return layoutInflater.inflate(R.layout.dialog_invite_users_completed, parent, false).apply {
            // With no listener found, both buttons do nothing.
            findViewById<Button>(R.id.doneButton).setOnClickListener { listener?.onFinished(this@InviteUsersCompletedDialog) }
            findViewById<Button>(R.id.addMoreButton).setOnClickListener { listener?.onAddMore(this@InviteUsersCompletedDialog) }
        }
    }
}
