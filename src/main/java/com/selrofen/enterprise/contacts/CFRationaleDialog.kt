package com.selrofen.enterprise.contacts

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.dialog.AlertDialogFragment

/**
 * Dialog to prompt users to enable Contact Finder feature.
 *
 * This dialog is used to determine whether users want to enable the contact finder feature. If they
 * do, it directs them to system permissions (via [ContactFinderPermissionDialog]). If they need
 * information, it is presented as a secondary dialog ([CFExplanationDialog]) and then redirects
 * back here to continue the enablement process.
 *
 * Callback: [Callback]
 */
class CFRationaleDialog : AlertDialogFragment() {

    interface Callback {
        fun showExplanationDialog()
        fun showPermissionDialog()
        fun onRationaleAttached(dialog: CFRationaleDialog)
    }

    private var callback: Callback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Not cancelable, so the user has to pick one of the two buttons to leave this step.
        isCancelable = false

        // Any arguments set by the caller are replaced with the title and message built here from
        // resources.
        val args = Bundle()
        // Looked up once and reused for the title and both message placeholders.
        val appName = lazy { getString(R.string.app_name) }
        val title = getString(R.string.contact_finder_rationale_title, appName.value)
        val message = getString(R.string.contact_finder_rationale_message, appName.value, appName.value)
        args.putString("title", title)
        args.putString("message", message)

        arguments = args

        parentFragment?.let {
            if (it is Callback) {
                callback = it
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // One listener serves both buttons. Positive continues to the system permission, negative
        // opens the explanation, and any other button is ignored.
        val buttonClick = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    callback?.showPermissionDialog()
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    callback?.showExplanationDialog()
                }
                else -> {
                    // ignore
                }
            }
        }

        setPositiveButtonText(getString(R.string.dialog_button_ok))
        setPositiveButtonListener(buttonClick)

        setNegativeButtonText(getString(R.string.dialog_button_learn_more))
        setNegativeButtonListener(buttonClick)

        return super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Reports every start to the parent, including returns after the explanation dialog.
        callback?.onRationaleAttached(this)
    }
}
