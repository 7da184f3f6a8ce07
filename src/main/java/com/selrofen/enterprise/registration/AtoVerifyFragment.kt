/*
 * Shows the device-verification screen, where the user types a code and submits it together with
 * the password passed in at creation. Events go to a host that implements Callback, found in
 * onAttach; any click is ignored when there is none. A text watcher re-checks the code on each
 * edit, clearing the error, toggling a checkmark and enabling the submit button. showDefaultUI and
 * showVerifyByEmailUI switch the same views between app-code and email modes, rewriting texts and
 * rebinding the resend button, and they need the view to exist, since requireView throws before
 * onCreateView returns one.
 */
package com.selrofen.enterprise.registration

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.customviews.CenteredTitleToolbar
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.views.SecureTextInputLayout

class AtoVerifyFragment : BaseFragment() {

    interface Callback {
        fun onSubmitVerificationCodeClicked(password: String, atoCode: String)
        fun onResendCodeClicked()
        fun onVerifyUsingEmailClicked()
    }

    companion object {
        private const val EXTRA_USERNAME = "username"
        private const val EXTRA_PASSWORD = "password"
        private const val EXTRA_SINGLE_DEVICE = "singleDevice"

        /**
         * Username, password and device count go into the arguments, which the submit handler and
         * the email-mode text read back later. password defaults to an empty string, so the later
         * non-null read on submit holds even when none is given.
         */
        fun create(
                username: String,
                password: String = "",
                singleDevice: Boolean
        ): AtoVerifyFragment {
            return AtoVerifyFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_USERNAME, username)
                    putString(EXTRA_PASSWORD, password)
                    putBoolean(EXTRA_SINGLE_DEVICE, singleDevice)
                }
            }
        }
    }

    /**
     * Set only when the attached context implements Callback; otherwise it stays null and each
     * safe call drops the event.
     */
    private var callback: Callback? = null

    /**
     * Changed only by the two show methods and read through isVerifyByEmailMode; it starts in
     * app-code mode.
     */
    private var verifyByEmailMode: Boolean = false
    /**
     * Built on the first non-empty code and reused afterwards; context!! needs the fragment to be
     * attached by then.
     */
    private val validCheckmark by lazy {
        ViewUtil.getDrawable(context!!, R.drawable.ic_check_mark, R.color.registration_color_accent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_registration_verify_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setActivityToolbar(requireView().findViewById<CenteredTitleToolbar>(R.id.toolbar))?.apply {
            title = getString(R.string.registration_title_verify_device)
            setHomeButtonEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        requireView().findViewById<TextView>(R.id.header).text =
                getString(R.string.registration_title_check_app, getString(R.string.selrofen_app_name))

        // A missing key reads as false, so the multiple-device text is the default.
        if (arguments != null && arguments!!.getBoolean(EXTRA_SINGLE_DEVICE)) {
            requireView().findViewById<TextView>(R.id.verifyDevicesText).text =
                    getString(R.string.registration_ato_verify_text_single, getString(R.string.selrofen_app_name))
        } else {
            requireView().findViewById<TextView>(R.id.verifyDevicesText).text =
                    getString(R.string.registration_ato_verify_text_multiple, getString(R.string.selrofen_app_name))
        }

        requireView().findViewById<AppCompatEditText>(R.id.verificationCodeInput).addTextChangedListener(KTextWatcher().apply {
            // Each edit clears any earlier server error before validating, so a stale message
            // never stays beside new input.
            afterTextChanged { editable ->
                clearError()
                validateVerificationCode(editable!!.toString())
            }
        })

        // Done submits only while the button is enabled; returning true consumes the action, false
        // leaves it to default handling.
        requireView().findViewById<AppCompatEditText>(R.id.verificationCodeInput).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && requireView().findViewById<Button>(R.id.submitButton).isEnabled) {
                requireView().findViewById<Button>(R.id.submitButton).performClick()
                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        // The keyboard is hidden before the callback, and the password comes from the arguments,
        // not from any field on this screen.
        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener {
            dismissKeyboard()
            callback?.apply {
                val password = arguments?.getString(EXTRA_PASSWORD)!!
                val atoCode = requireView().findViewById<AppCompatEditText>(R.id.verificationCodeInput).text.toString()
                onSubmitVerificationCodeClicked(password, atoCode)
            }
        }

        requireView().findViewById<Button>(R.id.resendCodeButton).setOnClickListener { callback?.onResendCodeClicked() }
        requireView().findViewById<Button>(R.id.verifyUsingEmailButton).setOnClickListener { callback?.onVerifyUsingEmailClicked() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Callback) {
            callback = context
        }
    }

    override fun showError(errorMessage: String) {
        requireView().findViewById<SecureTextInputLayout>(R.id.verificationCodeInputLayout).error = errorMessage
    }

    override fun clearError() {
        requireView().findViewById<SecureTextInputLayout>(R.id.verificationCodeInputLayout).error = null
    }

    /**
     * Validity means only non-empty: "" removes the checkmark and disables submit, while "1" shows
     * the checkmark and enables it, with no length or format check.
     */
    private fun validateVerificationCode(verificationCode: String) {
        val isValid = verificationCode.isNotEmpty()

        if (isValid) requireView().findViewById<AppCompatEditText>(R.id.verificationCodeInput).setCompoundDrawablesWithIntrinsicBounds(null, null, validCheckmark, null)
        else if (!isValid) requireView().findViewById<AppCompatEditText>(R.id.verificationCodeInput).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

        requireView().findViewById<Button>(R.id.submitButton).isEnabled = isValid
    }

    /**
     * Reports which mode the most recent show method set.
     */
    fun isVerifyByEmailMode(): Boolean = verifyByEmailMode

    /**
     * Undoes showVerifyByEmailUI: header and device text go back to the onViewCreated values, and
     * the resend button is rebound to onResendCodeClicked because email mode had replaced its
     * listener.
     */
    fun showDefaultUI() {
        verifyByEmailMode = false

        requireView().findViewById<TextView>(R.id.header).text = getString(R.string.registration_title_check_app, getString(R.string.selrofen_app_name))

        if (arguments != null && arguments!!.getBoolean(EXTRA_SINGLE_DEVICE)) {
            requireView().findViewById<TextView>(R.id.verifyDevicesText).text =
                    getString(R.string.registration_ato_verify_text_single, getString(R.string.selrofen_app_name))
        } else {
            requireView().findViewById<TextView>(R.id.verifyDevicesText).text =
                    getString(R.string.registration_ato_verify_text_multiple, getString(R.string.selrofen_app_name))
        }

        requireView().findViewById<Button>(R.id.resendCodeButton).text = getString(R.string.registration_button_resend_code)
        requireView().findViewById<Button>(R.id.resendCodeButton).setOnClickListener { callback?.onResendCodeClicked() }
        requireView().findViewById<Button>(R.id.verifyUsingEmailButton).setVisible(true)
    }

    /**
     * Reuses the resend button to call onVerifyUsingEmailClicked, so a tap in this mode asks for
     * another email, and hides the button that opened this mode.
     */
    fun showVerifyByEmailUI() {
        verifyByEmailMode = true
        requireView().findViewById<TextView>(R.id.header).text = getString(R.string.registration_title_verify_using_email)
        requireView().findViewById<TextView>(R.id.verifyDevicesText).text =
                getString(R.string.registration_ato_verify_email, arguments?.getString(EXTRA_USERNAME))
        requireView().findViewById<Button>(R.id.resendCodeButton).text = getString(R.string.registration_button_resend_email)
        requireView().findViewById<Button>(R.id.resendCodeButton).setOnClickListener { callback?.onVerifyUsingEmailClicked() }
        requireView().findViewById<Button>(R.id.verifyUsingEmailButton).setVisible(false)
    }
}
