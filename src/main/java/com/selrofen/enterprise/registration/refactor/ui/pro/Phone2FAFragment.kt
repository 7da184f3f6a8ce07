/*
 * Shows the phone number a confirmation code was sent to and collects a six-character code from
 * the user. The number comes from the arguments bundle filled by create and is formatted for
 * display. Input filters limit the code field, and a text watcher enables the submit button only
 * when the code is full length. Submit and resend clicks go to a Callback, which is the host
 * context when it implements the interface; otherwise clicks reach no one. On first creation the
 * fragment triggers the resend path itself, so a code is requested straight away.
 */
package com.selrofen.enterprise.registration.refactor.ui.pro

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import java.util.Locale

class Phone2FAFragment : BaseFragment() {

    /**
     * Set in onAttach only when the host context implements Callback; it stays null otherwise, and
     * both callback?. calls then do nothing.
     */
    private var callback: Callback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_phone_2fa_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup UI
        val phone = arguments?.getString(EXTRA_PHONE) ?: ""
        // On API 21 and newer the number is formatted for the default locale's country, and older
        // versions use the one-argument overload. A missing argument gives an empty string here.
        val formattedPhone = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PhoneNumberUtils.formatNumber(phone, Locale.getDefault().country)
        } else {
            @Suppress("DEPRECATION")
            PhoneNumberUtils.formatNumber(phone)
        }
        requireView().findViewById<TextView>(R.id.phoneInput).text = formattedPhone

        // Confirmation code input
        requireView().findViewById<EditText>(R.id.phoneConfirmationInput).hint = StringBuilder().apply {
            for (i in 0 until CONFIRMATION_CODE_LENGTH) {
                append("X")
            }
        }.toString()
        // The length filter stops input past 6 characters, so the watcher and the submit handler
        // never see a longer code.
        requireView().findViewById<EditText>(R.id.phoneConfirmationInput).filters = arrayOf(
            SelrofenEnterpriseUtil.getNoSpacesInputFilter(),
            InputFilter.LengthFilter(CONFIRMATION_CODE_LENGTH)
        )
        requireView().findViewById<EditText>(R.id.phoneConfirmationInput).addTextChangedListener(
            KTextWatcher().apply {
                // Every edit clears any earlier error and decides again whether submit is allowed.
                afterTextChanged { text ->
                    clearError()
                    validateConfirmationCode(text!!.toString())
                }
            }
        )
        // The keyboard's Done action submits only while submit is enabled, which means the code is
        // complete; returning false otherwise lets the default editor action run.
        requireView().findViewById<EditText>(R.id.phoneConfirmationInput).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && requireView().findViewById<Button>(R.id.submitButton).isEnabled) {
                requireView().findViewById<Button>(R.id.submitButton).performClick()
                true
            } else {
                false
            }
        }

        // Next
        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener {
            // The keyboard is dismissed before the entered text is handed to the callback
            // unchanged.
            dismissKeyboard()
            callback?.onSubmitPhoneConfirmationClicked(requireView().findViewById<EditText>(R.id.phoneConfirmationInput).text.toString())
        }
        requireView().findViewById<Button>(R.id.resendButton).setOnClickListener{
            callback?.onResendPhoneConfirmationClicked()
        }

        // Request a code on first show
        if (savedInstanceState == null) {
            // savedInstanceState is null only on first creation, so a restore does not request
            // another code; this click runs the same listener as a manual resend.
            requireView().findViewById<Button>(R.id.resendButton).performClick()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Callback) {
            callback = context
        }
    }

    override fun showError(errorMessage: String) {
        requireView().findViewById<EditText>(R.id.phoneConfirmationInput).error = errorMessage
    }

    override fun clearError() {
        requireView().findViewById<EditText>(R.id.phoneConfirmationInput).error = null
    }

    private fun validateConfirmationCode(confirmationCode: String) {
        // Submit is enabled only at exactly 6 characters; for example, 5 characters disables it.
        // Which characters were typed is not checked here.
        val valid = confirmationCode.length == CONFIRMATION_CODE_LENGTH
        requireView().findViewById<Button>(R.id.submitButton).isEnabled = valid
    }

    interface Callback{
        fun onSubmitPhoneConfirmationClicked(confirmationCode: String)

        fun onResendPhoneConfirmationClicked()
    }

    companion object {
        private const val EXTRA_PHONE = "phone"
        private const val CONFIRMATION_CODE_LENGTH = 6

        /**
         * Stores the phone under EXTRA_PHONE, where onViewCreated reads it back.
         */
        fun create(phone: String): Phone2FAFragment {
            return Phone2FAFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_PHONE, phone)
                }
            }
        }
    }
}
