/*
 * Takes a typed recovery key and passes it to the host activity through Callback. It also offers a
 * scan path and a reset path. Spaces are filtered out as the user types, and the recover button is
 * enabled only at an exact length. The "no key" link opens ResetAccountDialog as a child. This
 * fragment implements that dialog's Callback, so a reset choice leads to a confirmation alert and
 * only then to the host's onResetAccountClicked. If the host does not implement Callback, none of
 * the buttons reach it.
 */
package com.selrofen.enterprise.registration.refactor.ui.sso

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.customviews.CenteredTitleToolbar
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil

/**
 *  Fragment used to restore device for sso users
 */
class InputMasterKeyFragment : BaseFragment(), ResetAccountDialog.Callback {
    companion object {
        /**
         * Exact length needed to enable recovering: with 52 or 54 characters the button is
         * disabled, and only at 53 is it enabled.
         */
        private const val RECOVERY_KEY_LENGTH = 53

        fun create(): InputMasterKeyFragment {
            return InputMasterKeyFragment()
        }
    }

    interface Callback {
        fun onSubmitMasterRecoveryKey(recoveryKey: String)
        fun onScanRecoveryKeyClicked()
        fun onResetAccountClicked()
    }

    private var callback: Callback? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sso_input_mrk, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Colours the toolbar before making it the activity's toolbar; the title and up-navigation
        // settings apply only if setActivityToolbar returns an action bar.
        requireView().findViewById<CenteredTitleToolbar>(R.id.toolbar).setBackgroundResource(R.color.registration_c5)
        setActivityToolbar(requireView().findViewById<CenteredTitleToolbar>(R.id.toolbar))?.apply {
            title = getString(R.string.registration_title_recover_your_account)
            setHomeButtonEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        requireView().findViewById<TextView>(R.id.subtitleText).text = getString(R.string.registration_input_mrk, getString(R.string.app_name))
        // Assigning filters replaces any input filters set in the layout, so only the no-spaces
        // filter stays active.
        requireView().findViewById<AppCompatEditText>(R.id.mrkInput).filters = arrayOf(SelrofenEnterpriseUtil.getNoSpacesInputFilter())
        requireView().findViewById<AppCompatEditText>(R.id.mrkInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null) return
                // Re-evaluated after every edit, so deleting a character from a 53-character key
                // disables the button again.
                requireView().findViewById<Button>(R.id.recoverButton).isEnabled = s.length == RECOVERY_KEY_LENGTH
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        requireView().findViewById<Button>(R.id.recoverButton).setOnClickListener {
            // Submits the raw field text; the length check in the watcher above is the only gate
            // before this.
            callback?.onSubmitMasterRecoveryKey(requireView().findViewById<AppCompatEditText>(R.id.mrkInput).text.toString())
        }
        requireView().findViewById<Button>(R.id.scanButton).setOnClickListener {
            callback?.onScanRecoveryKeyClicked()
        }
        val noMasterKeyText: TextView = requireView().findViewById(R.id.noRecoveryKeyButton)
        // Wraps the whole existing text, from index 0 to its length, in an underline span so the
        // link looks like a link.
        val content = SpannableString(noMasterKeyText.text.toString())
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        noMasterKeyText.text = content
        requireView().findViewById<TextView>(R.id.noRecoveryKeyButton).setOnClickListener {
            // Shown with the child fragment manager and no tag.
            ResetAccountDialog.create().show(childFragmentManager, null)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is Callback) {
            callback = context
        }
    }

    /**
     * Shows errors in an alert titled for add-device errors rather than in the base handling.
     */
    override fun showError(errorMessage: String) {
        val title = getString(R.string.dialog_title_add_device_error)
        showAlertDialog(title, errorMessage, true)
    }

    override fun clearError() {
        dismissAlertDialog()
    }

    override fun onResetAccountClicked(resetAccountDialog: ResetAccountDialog) {
        // One listener serves both alert buttons; only the positive button forwards to the host,
        // and cancel just closes the alert.
        val dialogListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> callback?.onResetAccountClicked()
                else -> Unit
            }
        }

        val title = getString(R.string.dialog_title_reset_your_account)
        val message = getString(R.string.registration_master_key_reset_warning)
        showAlert(title, message, false, getString(R.string.dialog_button_reset), dialogListener, getString(R.string.dialog_button_cancel), dialogListener)
    }

    override fun onRecoveryKeyHelpClicked(resetAccountDialog: ResetAccountDialog) {
        // Shows the example key dialog as another child dialog of this fragment.
        ExampleMasterKeyDialog.create().show(childFragmentManager, null)
    }
}
