package com.selrofen.enterprise.contacts

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.dialog.AlertDialogFragment
import com.selrofen.enterprise.settings.ThemeManager

import timber.log.Timber

/**
 * Dialog to prompt users to enable Contact Finder feature.
 *
 * This dialog is used to determine whether users want to enable the contact finder feature. If so,
 * it directs them to system permissions.
 *
 * Callback: [Callback]
 */
class ContactFinderPermissionDialog : DialogFragment(),
            CFRationaleDialog.Callback, CFExplanationDialog.Callback {

    /**
     * Null only until the first create, so a rationale dialog restored by the child fragment
     * manager is not shown a second time.
     */
    private var alertDialog: AlertDialogFragment? = null

    interface Callback {
        fun onEnableContactFinderClicked()
    }

    private var callback: Callback? = null

    companion object {

        /**
         * Create a new instance of the Contact Finder Permission dialog.
         *
         * @return New instance of the Contact Finder permission prompt dialog.
         */
        fun create(): ContactFinderPermissionDialog {
            return ContactFinderPermissionDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, ThemeManager.getCurrentTheme().themeRes)

        if (alertDialog == null && savedInstanceState == null) {
            showRationaleDialog()
        }

        // Runs after onAttach, so a parent fragment implementing Callback replaces a host context
        // that also implements it.
        parentFragment?.let {
            if (it is Callback) {
                callback = it
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.dialog_contact_finder_permission, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (callback == null && context is Callback) {
            callback = context
        }
    }

    override fun onStart() {
        super.onStart()

        // Transparent window so only the inflated layout's own background is visible.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    private fun showRationaleDialog() {
        alertDialog = CFRationaleDialog()
        alertDialog?.show(childFragmentManager, null)
    }

    /**
     * Callback triggered once the rationale dialog has been shown.
     */
    override fun onRationaleAttached(dialog: CFRationaleDialog) {
        Timber.d("Rationale attached")
    }

    /**
     * The rationale dialog requests the system permission dialog.
     */
    override fun showPermissionDialog() {
        // Dismissed before notifying the callback, so the permission request starts while this
        // dialog is closing.
        dismiss()
        callback?.onEnableContactFinderClicked()
    }

    /**
     * The rationale dialog requests that the explanation dialog is shown. This is a simple
     * dialog fragment showing helpful information about the Contact Finder feature.
     */
    override fun showExplanationDialog() {
        // Tagged with the AlertDialogFragment class name. Its dismissal calls
        // onExplanationDismissed, which shows a new rationale dialog.
        CFExplanationDialog()
            .show(
                childFragmentManager,
                AlertDialogFragment::class.java.simpleName)
    }

    /**
     * Callback once the explanation dialog is dismissed. Once dismissed, the rationale dialog is
     * shown again.
     */
    override fun onExplanationDismissed() {
        // Creates a new CFRationaleDialog rather than reusing the old one, and replaces the held
        // reference.
        showRationaleDialog()
    }

}
