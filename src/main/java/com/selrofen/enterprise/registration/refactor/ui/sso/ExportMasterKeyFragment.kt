/*
 * Shows a recovery key and lets the user pass it to another app, then continue once they confirm
 * it is saved. The key reaches the fragment only through the argument bundle that create builds,
 * and is read lazily the first time it is used. The host activity is captured as Callback in
 * onAttach, which runs before the view is built. The continue button reports to that host only
 * when the "saved" checkbox is checked.
 */
package com.selrofen.enterprise.registration.refactor.ui.sso

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.util.StringUtils
import timber.log.Timber

/**
 *  Fragment used to a SSO user to save the sign in the master recovery key
 */
class ExportMasterKeyFragment : BaseFragment() {

    companion object {
        private const val EXTRA_RECOVERY_KEY = "recoveryKey"
        private const val EXPORTED_FILE_NAME_FORMAT = "%s_Master_Recovery_Key.png"
        private const val EXPORTED_FILE_MIME = "image/png"
        /**
         * Puts the key in the arguments bundle rather than a constructor, so it is still there
         * when the system re-creates the fragment after a configuration change or process death.
         */
        fun create(recoveryKey: String): ExportMasterKeyFragment {
            val fragment = ExportMasterKeyFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_RECOVERY_KEY, recoveryKey)
            fragment.arguments = bundle
            return fragment
        }
    }

    interface Callback {
        fun onExportRecoveryKeyContinueClicked()
    }

    /**
     * Falls back to an empty string when the arguments or the key entry are missing.
     */
    private val recoveryKey: String by lazy {
        arguments?.getString(EXTRA_RECOVERY_KEY)?: ""
    }
    private var callback: Callback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_export_recovery_key, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Ties the next button's enabled state to the checkbox on every change, so unchecking it
        // disables continuing again.
        requireView().findViewById<AppCompatCheckBox>(R.id.savedMRKCheckbox).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<Button>(R.id.nextButton).isEnabled = isChecked
        }
        requireView().findViewById<Button>(R.id.saveButton).setOnClickListener {
            saveMasterRecoveryKey()
        }
        requireView().findViewById<Button>(R.id.nextButton).setOnClickListener {
            // If the host does not implement Callback, callback stays null and this click does
            // nothing.
            callback?.onExportRecoveryKeyContinueClicked()
        }
        requireView().findViewById<TextView>(R.id.recoveryKeyText).text = StringUtils.formatAsRecoveryKey(recoveryKey)
        requireView().findViewById<TextView>(R.id.recoveryKeyText).visibility = View.VISIBLE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host activity that implements Callback is kept.
        if (context is Callback) {
            callback = context
        }
    }

    /**
     * Launches a share sheet to ask user where to save or share the master recovery key
     */
    private fun saveMasterRecoveryKey() {
        val fileTitle = getString(R.string.registration_title_master_recovery_key)
        // Sends the key as a plain-text share, using the localized title both as the subject and
        // as the chooser heading.
        val shareMrkIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, fileTitle)
            putExtra(Intent.EXTRA_TEXT, recoveryKey)
        }
        // Checks first that some app can handle the send, because startActivity with no matching
        // activity throws; a missing activity also leads to the error branch.
        if (activity?.packageManager?.let { shareMrkIntent.resolveActivity(it) } != null) {
            Timber.d("Launching share MRK intent")
            startActivity(Intent.createChooser(shareMrkIntent, fileTitle))
        } else {
            Timber.e("No applications available for sharing")
            showError(getString(R.string.file_no_app_to_handle_request))
        }
    }
}
