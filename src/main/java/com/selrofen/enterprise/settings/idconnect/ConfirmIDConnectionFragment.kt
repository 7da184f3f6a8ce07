/*
 * Collects an ID connect confirmation code, enables the submit button while the field is
 * non-empty, and passes submit and resend taps to the hosting context through Callback after
 * logging an analytics event. The callback is captured in onAttach, and every other method reads
 * widgets through requireView, so they must run only while the fragment's view exists. Codes can
 * come from typing or from setConfirmationCode; both go through the same text watcher and
 * validation before submit.
 */
package com.selrofen.enterprise.settings.idconnect

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.util.KTextWatcher

import kotlinx.android.synthetic.main.fragment_confirm_id_connect.view.*

class ConfirmIDConnectionFragment : BaseFragment() {

    // Stays null unless the attaching context implements Callback; then submit and resend still
    // log analytics and dismiss the keyboard, but nothing is forwarded.
    private var callback: Callback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_confirm_id_connect, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup the toolbar
        setActivityToolbar(this.requireView().toolbar)?.apply {
            title = getString(R.string.registration_title_complete_confirmation)
            setHomeButtonEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        // Setup the confirm code input
        this.requireView().codeInput.hint = with(StringBuilder()) {
            // With CONFIRMATION_CODE_LENGTH of 7 this builds the hint "XXXXXXX", so the hint
            // always matches the input's maximum length.
            for (i in 0 until CONFIRMATION_CODE_LENGTH) {
                append("X")
            }
            toString()
        }
        // The same limit applies to setText, so a longer code passed to setConfirmationCode is cut
        // to its first 7 characters.
        this.requireView().codeInput.filters = arrayOf(InputFilter.LengthFilter(CONFIRMATION_CODE_LENGTH))

        // Add text change listener to validate input before submitting
        this.requireView().codeInput.addTextChangedListener(KTextWatcher().apply {
            afterTextChanged {
                clearError()
                // Clearing first means an error from showError disappears as soon as the user
                // edits the code.
                validateConfirmationCode(it!!.toString())
            }
        })

        // Add input listener for keyboard done button
        this.requireView().codeInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Returns true only when the enabled button was clicked; false lets the keyboard
                // handle Done itself.
                EditorInfo.IME_ACTION_DONE -> {
                    with(this.requireView().submitButton) {
                        if (isEnabled) {
                            this@ConfirmIDConnectionFragment.requireView().submitButton.performClick()
                            true
                        } else {
                            false
                        }
                    }
                }
                else -> false
            }
        }

        // Setup the submit code button
        this.requireView().submitButton.setOnClickListener {

            // Log action to analytics
            val countlyID = getString(R.string.countly_pro_id_connect_code_submit)
            SelrofenAnalytics.logEvent(countlyID)

            // Dismiss keyboard
            dismissKeyboard()

            // Callback
            callback?.onSubmitIDConnectConfirmationCode(this@ConfirmIDConnectionFragment.requireView().codeInput.text.toString())
        }

        // Setup the resend code button
        this.requireView().resendButton.setOnClickListener {

            // Log action to analytics
            val countlyID = getString(R.string.countly_pro_id_connect_code_resend)
            SelrofenAnalytics.logEvent(countlyID)

            // Callback
            callback?.onResendIDConnectConfirmationCode()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is Callback) {
            callback = context
        }
    }

    override fun showError(errorMessage: String) {
        this.requireView().codeInput.error = errorMessage
    }

    override fun clearError() {
        this.requireView().codeInput.error = null
    }

    /**
     * Validate confirmation code on keystroke, and updates submit button state.
     *
     * @param confirmationCode confirmation code string.
     */
    private fun validateConfirmationCode(confirmationCode: String) {
        // Only emptiness is checked, so a 1-character code already enables submit even though the
        // field allows 7.
        val isValidConfirmationCode = confirmationCode.isNotEmpty()
        this.requireView().submitButton.isEnabled = isValidConfirmationCode
    }

    // setText fires the watcher from onViewCreated, which validates before the enabled check
    // below, so any non-empty code is submitted at once, while an empty one just leaves submit
    // disabled.
    fun setConfirmationCode(code: String) {
        this.requireView().codeInput.setText(code)
        if (this.requireView().submitButton.isEnabled) {
            this.requireView().submitButton.performClick()
        }
    }

    // Implemented by the context this fragment attaches to; see onAttach.
    interface Callback {
        fun onSubmitIDConnectConfirmationCode(code: String)
        fun onResendIDConnectConfirmationCode()
    }

    companion object {
        // Constants
        private const val CONFIRMATION_CODE_LENGTH = 7

        fun create(): ConfirmIDConnectionFragment {
            return ConfirmIDConnectionFragment()
        }
    }
}
