package com.selrofen.enterprise.contacts

import android.content.DialogInterface
import android.os.Bundle

/**
 * Secondary dialog describing the Contact Finder feature and its benefits.
 *
 * This dialog is shown with relevant privacy and usage information, and then redirects the user
 * back to the [CFRationaleDialog] to continue the Contact Finder enablement process.
 *
 * Callback interface: [Callback]
 */
class CFExplanationDialog : ContactFinderExplanationDialog() {

    interface Callback {
        fun onExplanationDismissed()
    }

    private var callback: Callback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only a parent fragment that implements Callback is notified. Hosted anywhere else,
        // dismissal goes unreported.
        parentFragment?.let {
            if (it is Callback) {
                callback = it
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Fires after any dismissal so the parent can show the rationale dialog again.
        callback?.onExplanationDismissed()
    }
}
