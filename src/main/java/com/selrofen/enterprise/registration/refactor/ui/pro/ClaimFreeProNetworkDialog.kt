package com.selrofen.enterprise.registration.refactor.ui.pro

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.dialog.BaseRegistrationDialog

/**
 * Offers to create a new free network for the entered email. The claim is reported through
 * Callback, which also decides when to dismiss; the cancel button only dismisses.
 */
class ClaimFreeProNetworkDialog : BaseRegistrationDialog() {

    private var callback: Callback? = null

    companion object {
        fun create(): ClaimFreeProNetworkDialog {
            return ClaimFreeProNetworkDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A parent fragment that implements Callback wins over the activity set in onAttach.
        parentFragment?.let { parent ->
            if (parent is Callback) {
                callback = parent
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (callback == null) {
            if (context is Callback) {
                callback = context
            }
        }
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        val view = layoutInflater.inflate(R.layout.dialog_claim_free_pro_network, parent, false)

        view.findViewById<Button>(R.id.claimButton).setOnClickListener {
            callback?.onClaimFreeProNetworkClicked(this)
        }
        view.findViewById<Button>(R.id.dismissButton).setOnClickListener {
            dismiss()
        }

        return view
    }

    interface Callback {
        fun onClaimFreeProNetworkClicked(claimFreeProNetworkDialog: ClaimFreeProNetworkDialog)
    }
}
