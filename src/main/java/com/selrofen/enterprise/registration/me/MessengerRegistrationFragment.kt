/*
 * Runs the messenger account sign-up form: it checks username, password and confirmation as the
 * user types or changes focus, and asks the server whether a username is taken. Text, focus and
 * IME listeners all go through validateInputs, which updates inline errors and the create button,
 * and starts a username lookup once the username field loses focus. The lookup result is stored in
 * usernameState and validation runs again. Submitting marks the name as CHECKING, so a
 * registration error matching apicode_6 can mark it TAKEN through showError.
 */
package com.selrofen.enterprise.registration.me

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.lanbetro.registration.RegistrationDetails
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.BaseRegistrationFragment
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.views.SecureTextInputLayout
import com.selrofen.networking.model.CheckAccountResponse
import com.selrofen.networking.model.UserState
import com.selrofen.util.logNetworkError
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import timber.log.Timber

class MessengerRegistrationFragment : BaseRegistrationFragment() {

    /**
     * Handle for the username lookup in flight, kept so clearUsernameChecking can dispose it when
     * a newer check, a submit or onPause replaces it.
     */
    private var usernameJob: Disposable? = null

    enum class UsernameState {
        CHECKING,
        TAKEN,
        AVAILABLE
    }

    /**
     * Maps each lowercased username to its lookup result. A name with no entry has not been
     * checked yet, which is what lets validateInputs start a lookup for it. CHECKING entries are
     * removed by clearUsernameChecking and not kept as results.
     */
    private val usernameState: MutableMap<String, UsernameState> = ConcurrentHashMap()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_registration_messenger_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Spaces are rejected and input is cut at MAX_USERNAME_LENGTH while typing, so
        // validateUsername never sees text longer than that.
        requireView().findViewById<AppCompatEditText>(R.id.usernameInput).filters = arrayOf(
            SelrofenEnterpriseUtil.getNoSpacesInputFilter(),
            InputFilter.LengthFilter(MAX_USERNAME_LENGTH)
        )
        requireView().findViewById<AppCompatEditText>(R.id.usernameInput).addTextChangedListener(KTextWatcher().apply {
            afterTextChanged { validateInputs() }
        })
        requireView().findViewById<AppCompatEditText>(R.id.choosePasswordInput).addTextChangedListener(KTextWatcher().apply {
            afterTextChanged { validateInputs() }
        })
        requireView().findViewById<AppCompatEditText>(R.id.confirmPasswordInput).addTextChangedListener(KTextWatcher().apply {
            afterTextChanged { validateInputs() }
        })
        // Focus changes also revalidate, because the lookup and the password-length message depend
        // on whether a field is focused.
        requireView().findViewById<AppCompatEditText>(R.id.usernameInput).setOnFocusChangeListener { _, _ ->
            validateInputs()
        }
        requireView().findViewById<AppCompatEditText>(R.id.choosePasswordInput).setOnFocusChangeListener { _, _ ->
            validateInputs()
        }
        requireView().findViewById<AppCompatEditText>(R.id.confirmPasswordInput).setOnFocusChangeListener { _, _ ->
            validateInputs()
        }
        // Pressing Done on the last field submits only when the button is enabled; returning false
        // otherwise leaves the key to the default IME handling.
        requireView().findViewById<AppCompatEditText>(R.id.confirmPasswordInput).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (requireView().findViewById<Button>(R.id.createAccountButton).isEnabled) {
                    requireView().findViewById<Button>(R.id.createAccountButton).performClick()
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }
        requireView().findViewById<Button>(R.id.createAccountButton).setOnClickListener {
            handleCreateAccountClicked()
        }
    }

    /**
     * Returns the first username marked CHECKING, or null when no lookup or submit is pending.
     */
    private fun getCurrentlyChecking(): String? = usernameState.entries.firstOrNull { it.value == UsernameState.CHECKING }?.key

    override fun showError(errorMessage: String) {
        // When the message matches apicode_6, the name being checked or submitted is recorded as
        // TAKEN. The inline username error then replaces the general error text.
        if (errorMessage == getString(R.string.apicode_6)) {
            getCurrentlyChecking()?.let {
                usernameState[it] = UsernameState.TAKEN
            }
            clearUsernameChecking()
            validateInputs()
            //Don't show text error since we have an inline error message displaying
            requireView().findViewById<TextView>(R.id.errorText).text = null
        } else {
            requireView().findViewById<TextView>(R.id.errorText).text = errorMessage
        }
    }

    override fun clearError() {
        requireView().findViewById<TextView>(R.id.errorText).text = null
    }

    /**
     * Recomputes every field's checkmark and error, and whether the create button is enabled; it
     * may also start or cancel a username lookup.
     */
    private fun validateInputs() {
        clearError()

        //validate username
        val currentUsername = requireView().findViewById<AppCompatEditText>(R.id.usernameInput).text.toString().lowercase(Locale.ENGLISH)
        val usernameIsValid = validateUsername(currentUsername)
        val usernameHasFocus = requireView().findViewById<AppCompatEditText>(R.id.usernameInput).isFocused
        val usernameIsFound = usernameState[currentUsername] == UsernameState.TAKEN
        val currenCheck = getCurrentlyChecking()
        // A lookup starts only when the field is unfocused, the name is valid, has no result yet
        // and is not already being checked. This means each name is looked up at most once per
        // stored result. If the user refocuses while a different name is pending, that lookup is
        // cancelled.
        if (!usernameHasFocus && usernameIsValid && (!usernameState.containsKey(currentUsername)) && currenCheck != currentUsername) {
            checkUsernameExist(currentUsername)
        } else if (usernameHasFocus && currenCheck != currentUsername && currenCheck != null) {
            clearUsernameChecking()
        }

        // Only TAKEN blocks the username. A name that is still CHECKING or not yet looked up is
        // shown as valid.
        if (usernameIsValid && !usernameIsFound) {
            requireView().findViewById<AppCompatEditText>(R.id.usernameInput)
                .setCompoundDrawablesWithIntrinsicBounds(null, null, validCheckmark, null)
            requireView().findViewById<SecureTextInputLayout>(R.id.usernameLayout).error = null
        } else {
            requireView().findViewById<AppCompatEditText>(R.id.usernameInput)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            // Branches are tried in order, so the first failing rule wins. For example, "9abc"
            // gets the bad-prefix message even if it is also too short, and an empty field shows
            // no error.
            val errorTextError = when {
                currentUsername.isEmpty() -> {
                    null
                }

                usernameIsFound -> {
                    getString(R.string.registration_error_username_taken)
                }

                !currentUsername.first().isLetter() -> {
                    getString(R.string.registration_error_username_bad_prefix)
                }

                currentUsername.length < getMinimalUsernameLength() -> {
                    getString(R.string.registration_error_username_length_too_short, getMinimalUsernameLength())
                }

                else -> {
                    getString(R.string.registration_error_username_has_special_characters)
                }
            }
            requireView().findViewById<SecureTextInputLayout>(R.id.usernameLayout).error = errorTextError
        }

        //validate password
        val currentPassword = requireView().findViewById<AppCompatEditText>(R.id.choosePasswordInput).text.toString()
        val choosePasswordIsValid = validatePassword(currentPassword, true)
        val choosePasswordHasFocus = requireView().findViewById<AppCompatEditText>(R.id.choosePasswordInput).isFocused
        if (choosePasswordIsValid) {
            requireView().findViewById<AppCompatEditText>(R.id.choosePasswordInput)
                .setCompoundDrawablesWithIntrinsicBounds(null, null, validCheckmark, null)
            requireView().findViewById<SecureTextInputLayout>(R.id.choosePasswordLayout).error = null
        } else {
            requireView().findViewById<AppCompatEditText>(R.id.choosePasswordInput)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            // An unfocused, non-empty, invalid password gets the too-short message. While it is
            // focused, the current error is kept, so it neither appears nor disappears mid-typing.
            // An empty field clears the error.
            requireView().findViewById<SecureTextInputLayout>(R.id.choosePasswordLayout).error =
                when {
                    currentPassword.isNotEmpty() && !choosePasswordHasFocus -> {
                        getString(R.string.registration_error_password_length_too_short, MIN_PASSWORD_LENGTH)
                    }

                    currentPassword.isNotEmpty() -> {
                        requireView().findViewById<SecureTextInputLayout>(R.id.choosePasswordLayout).error
                    }

                    else -> {
                        null
                    }
                }
        }

        //validate confirm password
        val updatedConfirmPassword = requireView().findViewById<AppCompatEditText>(R.id.confirmPasswordInput).text.toString()
        // The confirmation counts only if the first password is valid too, so a matching but
        // invalid pair still shows the mismatch error.
        val confirmPasswordIsValid = choosePasswordIsValid && validatePassword(updatedConfirmPassword) && currentPassword == updatedConfirmPassword
        if (confirmPasswordIsValid) {
            requireView().findViewById<AppCompatEditText>(R.id.confirmPasswordInput)
                .setCompoundDrawablesWithIntrinsicBounds(null, null, validCheckmark, null)
            requireView().findViewById<SecureTextInputLayout>(R.id.confirmPasswordLayout).error = null
        } else {
            requireView().findViewById<AppCompatEditText>(R.id.confirmPasswordInput)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            requireView().findViewById<SecureTextInputLayout>(R.id.confirmPasswordLayout).error =
                if (updatedConfirmPassword.isNotEmpty()) {
                    getString(R.string.registration_error_confirm_password_does_not_match)
                } else {
                    null
                }
        }

        requireView().findViewById<Button>(R.id.createAccountButton).isEnabled =
            usernameIsValid && !usernameIsFound && choosePasswordIsValid && confirmPasswordIsValid
    }

    /**
     * Pending lookups are cancelled first. The submitted name is then marked CHECKING, so
     * showError can mark it TAKEN if registration fails because the name is taken.
     */
    private fun handleCreateAccountClicked() {
        Timber.i("Create account button clicked")
        clearUsernameChecking()
        clearError()
        val currentUsername =
            requireView().findViewById<AppCompatEditText>(R.id.usernameInput).text.toString().lowercase(Locale.ENGLISH)
        val currentPassword =
            requireView().findViewById<AppCompatEditText>(R.id.choosePasswordInput).text.toString()

        // The username is lowercased the same way as in validateInputs, so its usernameState key
        // matches the one validation reads.
        val details = RegistrationDetails
            .Builder()
            .setNewUser(true)
            .setUsername(currentUsername)
            .setPassword(currentPassword)
            .useDebugTag(false)
            .build()
        usernameState[details.username] = UsernameState.CHECKING
        registration.registerUserLegacy(details)
    }

    /**
     * Removal goes through the map's iterator, which ConcurrentHashMap allows during iteration.
     * Names that already have TAKEN or AVAILABLE results are kept.
     */
    private fun clearUsernameChecking() {
        val iter = usernameState.iterator()
        while (iter.hasNext()) {
            val v = iter.next()
            if (v.value == UsernameState.CHECKING) {
                iter.remove()
            }
        }

        usernameJob?.let {
            if (!it.isDisposed) {
                Timber.i("Canceling previous username check request")
                it.dispose()
            }
        }
        usernameJob = null
    }

    private fun checkUsernameExist(username: String) {
        clearUsernameChecking()
        Timber.i("Checking if username exists")

        // If no hash can be made, the method returns before marking CHECKING, so the name stays
        // unchecked and a later validation can try again.
        val usernameHash = App.appContext.cipher.generateUsernameHash(username) ?: return
        usernameState[username] = UsernameState.CHECKING
        val request = registration
            .registrationManager
            .checkUserStatus(usernameHash)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onCheckAccountSuccess(username, it)
            }, {
                onCheckAccountError(username, it)
            })
        // Added to activeUIBag as well as usernameJob, so the subscription is also held with the
        // fragment's other UI subscriptions.
        activeUIBag.add(request)
        usernameJob = request
    }

    private fun onCheckAccountSuccess(username: String, response: CheckAccountResponse) {
        clearUsernameChecking()
        Timber.i("Got username exist response: ${response.userState != UserState.NOT_REGISTERED}")
        // Any state other than NOT_REGISTERED counts as taken and disables the create button.
        usernameState[username] = when (response.userState) {
            UserState.NOT_REGISTERED -> UsernameState.AVAILABLE
            else -> UsernameState.TAKEN
        }
        validateInputs()
    }

    private fun onCheckAccountError(username: String, error: Throwable) {
        Timber.e("Error occurred while checking if a username exists")
        error.logNetworkError()
        clearUsernameChecking()
        // A failed lookup is stored as AVAILABLE, so the user is not blocked and the same name is
        // not looked up again in a loop. A taken name can still be caught by the apicode_6 error
        // on submit.
        usernameState[username] = UsernameState.AVAILABLE
        validateInputs()
    }

    override fun onPause() {
        super.onPause()
        // Cancels any lookup and drops CHECKING entries, so the unanswered name has no stored
        // result after resume.
        clearUsernameChecking()
    }

    override fun onResume() {
        super.onResume()
        // Revalidating on resume restores the field states and restarts the lookup for a name
        // whose check onPause cancelled.
        validateInputs()
    }
}
