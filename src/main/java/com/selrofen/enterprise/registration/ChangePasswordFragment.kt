/*
 * Lets the signed-in user change their password. All three fields are rechecked on every edit, and
 * the submit button is enabled only when every check passes. The new password must match a regex
 * compiled from SelrofenConfig when the view is created and again whenever a config event arrives.
 * Submitting sends a change-password request through RegistrationService, and the result comes
 * back as an event handled on the UI thread. Events are delivered between the subscribe in onStart
 * and the unsubscribe in onStop.
 */
package com.selrofen.enterprise.registration

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.networking.requests.RegistrationService
import com.lanbetro.registration.RegistrationDetails
import com.lanbetro.util.LockoutUtil
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import java.util.regex.Pattern

class ChangePasswordFragment : BaseFragment() {

    /**
     * Stays null before onViewCreated or when the configured regex fails to compile. validate
     * treats null as "no match", so the submit button stays disabled until a valid regex arrives.
     */
    private var passwordRegex: Pattern? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Compile password regex
        passwordRegex = try {
            // A bad pattern throws here and is turned into an error alert plus a null pattern, so
            // it never crashes the screen.
            Pattern.compile(SelrofenConfig.getPasswordRegex())
        } catch (e: Exception) {
            showAlert(getString(R.string.dialog_title_error), getString(R.string.dialog_message_change_password_regex_error))
            null
        }

        // One shared watcher serves all three fields, so editing any field revalidates the whole
        // form. For example, retyping the new password also rechecks the confirmation.
        view.findViewById<AppCompatEditText>(R.id.oldPasswordEditText).addTextChangedListener(allPasswordValidator)
        view.findViewById<AppCompatEditText>(R.id.newPasswordEditText).addTextChangedListener(allPasswordValidator)
        view.findViewById<AppCompatEditText>(R.id.passwordConfirmEditText).addTextChangedListener(allPasswordValidator)

        view.findViewById<Button>(R.id.submitButton).setOnClickListener {
            // Hides the error left from any earlier attempt before the new request starts.
            requireView().findViewById<TextView>(R.id.errorText).visibility = View.INVISIBLE

            showProgressDialog(getString(R.string.dialog_title_change_password))

            // The username comes from the current user's alias, not from an input field.
            val username = SelrofenUser.getSelfUser().getUserAlias()

            val details =
                RegistrationDetails.Builder()
                    .setUsername(username)
                    .setPassword(requireView().findViewById<AppCompatEditText>(R.id.oldPasswordEditText).text.toString())
                    .setNewPassword(requireView().findViewById<AppCompatEditText>(R.id.newPasswordEditText).text.toString())
                    .setSync(true)
                    .setChangePassword(true)
                    .useDebugTag(false)
                    .build()

            // No result is returned here. The progress dialog shown above stays open until
            // onRegistrationEvent dismisses it.
            RegistrationService.registerUser(context, details)
        }

        // Runs once for the initial empty fields, so the submit button starts disabled and no
        // check marks show.
        validate()
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unsubscribe in onStop so the two @Subscribe handlers are registered only
        // while the fragment is started.
        App.subscribe(this)
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
    }

    /**
     * Only afterTextChanged does any work. The other two callbacks are required by TextWatcher and
     * are left empty.
     */
    private val allPasswordValidator = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(oldPassEdit: Editable) {
            validate()
        }
    }

    /**
     * Checks the fields in this order: old password non-empty; new password non-empty, matching
     * passwordRegex and different from the old one; confirmation non-empty, equal to the new
     * password, and the new password valid. For example, old "abc" and new "abc" fails, and
     * confirmation never gets a check mark while the new password is invalid.
     */
    private fun validate() {
        val oldPassword = requireView().findViewById<AppCompatEditText>(R.id.oldPasswordEditText).text.toString()
        val newPassword = requireView().findViewById<AppCompatEditText>(R.id.newPasswordEditText).text.toString()
        val newPasswordConfirm = requireView().findViewById<AppCompatEditText>(R.id.passwordConfirmEditText).text.toString()

        // Validate old password
        val isOldPasswordValid = !TextUtils.isEmpty(oldPassword)

        // Validate new password
        val isNewPasswordValid = !TextUtils.isEmpty(newPassword) && passwordRegex?.matcher(newPassword)?.matches() == true && newPassword != oldPassword

        // Validate confirmation password
        val isPasswordConfirmationValid = !TextUtils.isEmpty(newPasswordConfirm) && newPasswordConfirm == newPassword && isNewPasswordValid

        // Show validation icon
        showValidationIcon(context!!, requireView().findViewById<AppCompatEditText>(R.id.oldPasswordEditText), isOldPasswordValid)
        showValidationIcon(context!!, requireView().findViewById<AppCompatEditText>(R.id.newPasswordEditText), isNewPasswordValid)
        showValidationIcon(context!!, requireView().findViewById<AppCompatEditText>(R.id.passwordConfirmEditText), isPasswordConfirmationValid)

        // The requirements hint is shown only while the new password is invalid.
        showPasswordRequirements(isNewPasswordValid)

        // Enabled only when all three checks pass, so a click always sends fields that passed
        // them.
        requireView().findViewById<Button>(R.id.submitButton).isEnabled = isOldPasswordValid && isNewPasswordValid && isPasswordConfirmationValid
    }

    /**
     * Always starts with the minimum-length text. Each of uppercase, lowercase, numbers and
     * symbols is added only when its configured count is above zero, on a new line after a comma,
     * indented two spaces, with "s" appended when the count exceeds 1. A final period ends the
     * text. For example, uppercase 1 and numbers 2 give: length text, then the uppercase line,
     * then the numbers line plus "s", then ".".
     */
    private fun showPasswordRequirements(newValid: Boolean) {
        if (newValid) {
            requireView().findViewById<TextView>(R.id.password_requirements).visibility = View.GONE
        } else {
            val sb = StringBuilder()

            sb.append(getContext()?.getString(R.string.password_requirements_length, SelrofenConfig.getPasswordMinLength()))

            if (SelrofenConfig.getPasswordUppercase() > 0) {
                sb.append(',').appendln()
                sb.append("  ")
                sb.append(getContext()?.getString(R.string.password_requirements_uppercase, SelrofenConfig.getPasswordUppercase()))
                if (SelrofenConfig.getPasswordUppercase() > 1) {
                    sb.append('s')
                }
            }

            if (SelrofenConfig.getPasswordLowercase() > 0) {
                sb.append(',').appendln()
                sb.append("  ")
                sb.append(getContext()?.getString(R.string.password_requirements_lowercase, SelrofenConfig.getPasswordLowercase()))
                if (SelrofenConfig.getPasswordLowercase() > 1) {
                    sb.append('s')
                }
            }

            if (SelrofenConfig.getPasswordNumbers() > 0) {
                sb.append(',').appendln()
                sb.append("  ")
                sb.append(getContext()?.getString(R.string.password_requirements_numbers, SelrofenConfig.getPasswordNumbers()))
                if (SelrofenConfig.getPasswordNumbers() > 1) {
                    sb.append('s')
                }
            }

            if (SelrofenConfig.getPasswordSymbols() > 0) {
                sb.append(',').appendln()
                sb.append("  ")
                sb.append(getContext()?.getString(R.string.password_requirements_symbols, SelrofenConfig.getPasswordSymbols()))
                if (SelrofenConfig.getPasswordSymbols() > 1) {
                    sb.append('s')
                }
            }

            sb.append('.')

            requireView().findViewById<TextView>(R.id.password_requirements).text = sb.toString()
            requireView().findViewById<TextView>(R.id.password_requirements).visibility = View.VISIBLE
        }

        // Runs in both branches, whether the hint was hidden or refilled.
        requireView().findViewById<TextView>(R.id.password_requirements).invalidate()
    }

    /**
     * A valid field gets a check mark tinted with the theme's colorAccent in the right-hand
     * drawable slot. An invalid field has all compound drawables cleared by passing zero resource
     * ids.
     */
    private fun showValidationIcon(context: Context, widget: EditText, valid: Boolean) {
        when {
            valid ->
                widget.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewUtil.getDrawable(context, R.drawable.ic_check_mark, ViewUtil.getAttributeResID(context, R.attr.colorAccent)), null)
            !valid ->
                widget.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    @Subscribe
    @Suppress("unused")
    internal fun onSelrofenConfigEvent(event: SelrofenConfig.Event) {
        // May run off the main thread. Only the alert and validation below are moved to the UI
        // thread.
        val regex = SelrofenConfig.getPasswordRegex()
        Timber.i("SelrofenConfig event received with updated regex: %s", regex)
        // A pattern that fails to compile becomes null, which blocks submission until a later
        // config event brings a valid one.
        passwordRegex = try {
            Pattern.compile(regex)
        } catch (e: Exception) {
            null
        }

        requireActivity().runOnUiThread {
            if (passwordRegex == null) {
                showAlert(getString(R.string.dialog_title_error), getString(R.string.dialog_message_change_password_regex_error))
            }
            // Revalidates so the text already typed is judged against the new pattern.
            validate()
        }
    }

    @Subscribe
    @Suppress("unused")
    fun onRegistrationEvent(event: RegistrationService.Event) {
        // The view and dialogs are touched here, so everything runs on the UI thread.
        requireActivity().runOnUiThread {
            dismissProgressDialog()

            if (event.success) {
                Toast.makeText(context, getString(R.string.msg_your_password_has_been_updated), Toast.LENGTH_SHORT).show()
                // On success the hosting activity is closed after the toast.
                activity!!.finish()
            } else {
                requireView().findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE

                // Only a bad username/password result counts toward the local lockout. Once the
                // maximum is reached, the locked dialog is shown. Otherwise up to two warnings may
                // appear: one when the server's attemptsRemaining is between 0 and 3, and one when
                // the local remaining count is 3 or less. For example, 2 and 3 show both. The
                // casts require the host to be ChangePasswordActivity.
                if (event.apiCode != null &&  event.apiCode!!.value === SelrofenAPICode.BAD_USERNAME_PASSWORD) {
                    LockoutUtil.incrementFailedLoginAttempt(context!!)
                    if (LockoutUtil.isMaxFailedLoginAttemptsReached(context!!)) {
                        SelrofenEnterpriseUtil.showAccountLockedDialog(activity as ChangePasswordActivity)
                    } else {
                        if (event.attemptsRemaining in 0..3) {
                            SelrofenEnterpriseUtil.showSuspendAttemptsLeftDialog(activity as ChangePasswordActivity, event.attemptsRemaining)
                        }
                        val attemptesLeft = LockoutUtil.getRemainingFailedAttempts(context!!)
                        if (attemptesLeft <= 3) {
                            SelrofenEnterpriseUtil.showLockoutAttemptsLeftDialog(activity as ChangePasswordActivity, attemptesLeft)
                        }
                    }
                }

                // Shows the API code's localized text when one is present, otherwise the event's
                // raw error message.
                requireView().findViewById<TextView>(R.id.errorText).text = if (event.apiCode != null) event.apiCode!!.toString(context!!) else event.errorMessage
            }

            // Logs every result, success or failure, writing "null" when there is no API code.
            Timber.i("RegistrationEvent success: %s, apiCode: %s", event.success, if (event.apiCode != null) event.apiCode!!.value else "null")
        }
    }
}
