/*
 * create puts the username into the fragment arguments, and onViewCreated shows it above the
 * password field. The field's contents turn the submit button on or off. Both the button and the
 * keyboard's Done action end in the host's Callback. The callback is set in onAttach only when the
 * host implements Callback. Each edit of the password clears an error shown by showError.
 */
package com.selrofen.enterprise.registration.refactor.ui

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
import com.selrofen.enterprise.util.KTextWatcher

/**
 * Sign-in of an existing account on this device: shows the account's email and takes its
 * password. Submit is enabled for any non-empty password; the server decides if it is right.
 */
class PasswordInputFragment : BaseFragment() {

    /**
     * Stays null when the host does not implement Callback; every use goes through ?., so clicks
     * are then dropped.
     */
    private var callback: Callback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pro_password_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments or a missing key show an empty label.
        requireView().findViewById<TextView>(R.id.usernameText).text = arguments?.getString(EXTRA_USERNAME) ?: ""

        requireView().findViewById<AppCompatEditText>(R.id.passwordInput).addTextChangedListener(
            KTextWatcher().apply {
                afterTextChanged { text ->
                    clearError()
                    // For example, typing "a" enables the button, and deleting back to "" disables
                    // it again.
                    requireView().findViewById<Button>(R.id.submitButton).isEnabled = !text.isNullOrEmpty()
                }
            }
        )
        requireView().findViewById<AppCompatEditText>(R.id.passwordInput).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && requireView().findViewById<Button>(R.id.submitButton).isEnabled) {
                requireView().findViewById<Button>(R.id.submitButton).performClick()
                true
            } else {
                false
            }
        }

        requireView().findViewById<Button>(R.id.submitButton).apply {
            // Disabled until the text watcher sees a non-empty password.
            isEnabled = false
            setOnClickListener {
                dismissKeyboard()
                // The password is sent exactly as typed, without trimming.
                callback?.onSubmitNewDevicePasswordClicked(
                    requireView().findViewById<AppCompatEditText>(R.id.passwordInput).text.toString()
                )
            }
        }

        requireView().findViewById<TextView>(R.id.forgotPasswordButton).setOnClickListener {
            callback?.onForgotPasswordClicked()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any other host leaves callback null.
        if (context is Callback) {
            callback = context
        }
    }

    override fun showError(errorMessage: String) {
        requireView().findViewById<TextView>(R.id.errorText).text = errorMessage
    }

    override fun clearError() {
        requireView().findViewById<TextView>(R.id.errorText).text = null
    }

    interface Callback {
        fun onSubmitNewDevicePasswordClicked(password: String)

        fun onForgotPasswordClicked()
    }

    companion object {
        private const val EXTRA_USERNAME = "username"

        fun create(username: String): PasswordInputFragment {
            return PasswordInputFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_USERNAME, username)
                }
            }
        }
    }
}
