/*
 * Lets the user enter an invite code, pre-filled from the arguments, and hands it to the host's
 * Callback when submit is clicked. Each edit clears the field error and re-validates the code: a
 * non-empty value shows a checkmark and enables submit, while an empty one removes the icon and
 * disables it. On first creation with a pre-filled code, validation and submit run at once, so the
 * code is sent without user input. The help menu opens InviteCodeHelpDialog. Its register action
 * opens ClaimFreeProNetworkDialog, and a claim there asks the host to generate a new code.
 */
package com.selrofen.enterprise.registration.refactor.ui.pro

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.customviews.CenteredTitleToolbar
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.views.SecureTextInputLayout

class InviteCodeInputFragment : BaseFragment(), InviteCodeHelpDialog.Callback,
    ClaimFreeProNetworkDialog.Callback {

    /**
     * Built on first use, which happens only inside validateInviteCode after the view exists;
     * context!! requires the fragment to be attached at that moment.
     */
    private val validCheckmark: Drawable by lazy {
        ViewUtil.getDrawable(this.context!!, R.drawable.ic_check_mark, R.color.registration_color_accent)
    }

    /**
     * Set only when the host context implements Callback; while it is null, submit and generate
     * requests are dropped.
     */
    private var callback: Callback? = null

    companion object {
        private const val EXTRA_USERNAME = "username"
        private const val EXTRA_INVITE_CODE = "inviteCode"

        /**
         * With the default empty code, the field starts blank and the auto-submit in onViewCreated
         * is skipped.
         */
        fun create(username: String, inviteCode: String = ""): InviteCodeInputFragment {
            return InviteCodeInputFragment().also {
                val bundle = Bundle()
                bundle.putString(EXTRA_USERNAME, username)
                bundle.putString(EXTRA_INVITE_CODE, inviteCode)
                it.arguments = bundle
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu is never called and the help item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_invite_code_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setActivityToolbar can return null, in which case the title and home-button setup is
        // skipped.
        setActivityToolbar(requireView().findViewById<CenteredTitleToolbar>(R.id.toolbar))?.apply {
            this.title = getString(R.string.registration_title_join_network)
            this.setHomeButtonEnabled(true)
            this.setDisplayShowHomeEnabled(true)
            this.setDisplayHomeAsUpEnabled(true)
        }

        requireView().findViewById<TextView>(R.id.subheader).apply {
            this.text =
                getString(R.string.registration_title_welcome_user, arguments?.getString(EXTRA_USERNAME, ""))
        }

        requireView().findViewById<AppCompatEditText>(R.id.inviteCodeInput).apply {
            // The text is set before the watcher below is added, so this pre-fill does not trigger
            // validation through the watcher.
            this.setText(arguments?.getString(EXTRA_INVITE_CODE, "") ?: "")
        }
        requireView().findViewById<AppCompatEditText>(R.id.inviteCodeInput).apply {
            addTextChangedListener(
                KTextWatcher().apply {
                    afterTextChanged {
                        clearError()
                        // Clearing first means an error from showError disappears as soon as the
                        // user edits the code.
                        validateInviteCode(it!!.toString())
                    }
                }
            )
        }

        requireView().findViewById<AppCompatEditText>(R.id.inviteCodeInput).apply {
            // Returns true only when Done is pressed while submit is enabled; otherwise false
            // leaves the action to default handling.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (requireView().findViewById<Button>(R.id.submitButton).isEnabled) {
                        // Just trigger the submit button if it's enabled.
                        requireView().findViewById<Button>(R.id.submitButton).performClick()
                        return@setOnEditorActionListener true
                    }
                }
                return@setOnEditorActionListener false
            }
        }

        requireView().findViewById<Button>(R.id.submitButton).apply {
            setOnClickListener {
                SelrofenAnalytics.logEvent(getString(R.string.countly_pro_invite_code_manually_entered))
                dismissKeyboard()

                // The code is read from the field at click time, not from the arguments.
                callback?.onSubmitInviteCodeClicked(requireView().findViewById<AppCompatEditText>(R.id.inviteCodeInput).text.toString())
            }
        }

        requireView().findViewById<TextView>(R.id.generateInviteCodeButton).apply {
            setOnClickListener {
                // Shown through childFragmentManager, so this fragment is the dialog's parent.
                ClaimFreeProNetworkDialog.create().show(childFragmentManager, null)
            }
        }

        if (savedInstanceState == null) { // True only when initially created. In order to handle screen orientation changes.
            val invite = requireView().findViewById<AppCompatEditText>(R.id.inviteCodeInput).text
            if (invite.isNullOrEmpty()) {
                return
            }

            // Needed because the pre-filled text never passed through the watcher; this sets the
            // checkmark and the submit state.
            validateInviteCode(requireView().findViewById<AppCompatEditText>(R.id.inviteCodeInput).text.toString())

            // Example: create("user", "ABC") fills in "ABC", which is valid, so performClick logs
            // the event and calls onSubmitInviteCodeClicked("ABC").
            if (requireView().findViewById<Button>(R.id.submitButton).isEnabled) {
                requireView().findViewById<Button>(R.id.submitButton).performClick()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_registration_help_invite_code, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.help_inviteCode -> {
                // With childFragmentManager, the dialog's parentFragment is this fragment, so its
                // onCreate picks this fragment as its Callback.
                InviteCodeHelpDialog.create().show(childFragmentManager, null)
            }
            else -> {
                // Returning false lets other handlers process items that are not the help item.
                return false
            }
        }
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is Callback) {
            callback = context
        }
    }

    override fun showError(errorMessage: String) {
        requireView().findViewById<SecureTextInputLayout>(R.id.inviteCodeInputLayout)
            .apply {
                // The message stays until the next edit, because the watcher calls clearError.
                error = errorMessage
            }
    }

    override fun clearError() {
        requireView().findViewById<SecureTextInputLayout>(R.id.inviteCodeInputLayout)
            .apply {
                error = null
            }
    }

    private fun validateInviteCode(inviteCode: String) {
        // Non-emptiness is the only check, so even a single space enables submit.
        val isValid = inviteCode.isNotEmpty()
        requireView().findViewById<AppCompatEditText>(R.id.inviteCodeInput)
            .apply {
                if (isValid) {
                    this.setCompoundDrawablesWithIntrinsicBounds(null, null, validCheckmark, null)
                } else {
                    // Zero resource ids remove every compound drawable, including the checkmark.
                    this.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
        requireView().findViewById<Button>(R.id.submitButton)
            .apply {
                this.isEnabled = isValid
            }
    }

    override fun onRegisterFreeProNetworkClicked(inviteCodeHelpDialog: InviteCodeHelpDialog) {
        ClaimFreeProNetworkDialog.create().show(childFragmentManager, null)
        // The claim dialog is shown first, and the help dialog is dismissed 100 ms later through a
        // runnable posted on the input layout.
        requireView().findViewById<SecureTextInputLayout>(R.id.inviteCodeInputLayout).postDelayed({
            inviteCodeHelpDialog.dismiss()
        }, 100)
    }

    override fun onClaimFreeProNetworkClicked(
        claimFreeProNetworkDialog: ClaimFreeProNetworkDialog
    ) {
        // The dialog is closed before the host is asked to generate a code.
        claimFreeProNetworkDialog.dismiss()

        callback?.onGenerateNewInviteCodeClicked()
    }

    /**
     * Implemented by the host context; the fragment reports a submitted code and requests to
     * generate a new one through it.
     */
    interface Callback {
        fun onSubmitInviteCodeClicked(inviteCode: String)
        fun onGenerateNewInviteCodeClicked()
    }
}
