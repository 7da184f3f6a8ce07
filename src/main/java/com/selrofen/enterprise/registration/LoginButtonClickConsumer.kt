/*
 * Reacts to the result of the password check behind the login button. A valid password either goes
 * on to server fast login or goes straight into the app. An invalid one shows an error, counts a
 * failed attempt, re-registers in the background to learn about suspension, and warns when lockout
 * is near.
 */
package com.selrofen.enterprise.registration

import androidx.appcompat.widget.AppCompatEditText

import com.lanbetro.networking.requests.RegistrationService
import com.lanbetro.registration.RegistrationDetails
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.util.LockoutUtil
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.EventObservable
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

import timber.log.Timber

class LoginButtonClickConsumer(private val activity: AuthenticationActivity) : Consumer<Boolean?> {

    override fun accept(isValidPassword: Boolean?) {
        // The dialog is dismissed on every outcome; for a null result nothing else happens.
        activity.dismissProgressDialog()

        if (isValidPassword == true) {
            // Fast login runs only when the server must also confirm the user; otherwise the local
            // check is enough.
            if (activity.needsServerAuthentication) {
                activity.fastLogin()
            } else {
                activity.routeToApp()
            }
        } else if (isValidPassword == false) {
            val errorString = activity.getString(R.string.error_invalid_password)
            activity.showError(errorString)
            // Counted before the lockout checks below, so this attempt is already included in
            // them.
            LockoutUtil.incrementFailedLoginAttempt(activity)
            val registrationDetails = getReauthenticationDetails(activity)
            // Registration runs on the io scheduler and its event is handled on the main thread,
            // because handleEvent shows dialogs.
            EventObservable(RegistrationService.Event::class.java).execute({ RegistrationService.registerUser(activity, registrationDetails) })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { handleEvent(it) },
                            { activity.handleError(it) }
                    )
            if (LockoutUtil.isMaxFailedLoginAttemptsReached(activity)) {
                SelrofenEnterpriseUtil.showAccountLockedDialog(activity)
            } else {
                val attemptsRemaining = LockoutUtil.getRemainingFailedAttempts(activity)
                // Warns only near the limit: with 3 attempts left the dialog shows, with 4 it does
                // not.
                if (attemptsRemaining <= 3) {
                    SelrofenEnterpriseUtil.showLockoutAttemptsLeftDialog(activity, attemptsRemaining)
                }
            }
        }
    }

    /**
     * Builds a synchronous registration request from the stored username and the password
     * currently typed in passwordInput.
     */
    private fun getReauthenticationDetails(activity: AuthenticationActivity): RegistrationDetails? {
        return RegistrationDetails.Builder()
                .setUsername(activity.username)
                .setPassword(activity.findViewById<AppCompatEditText>(R.id.passwordInput).text.toString())
                .setSync(true)
                .setAppVersion(5960311L)
                .useDebugTag(false)
                .build()
    }

    private fun handleEvent(event: RegistrationService.Event) {
        Timber.d("Received reauth registration event. ApiCode: ${event.apiCode.value}")
        // Successful events are ignored; only a failure can show suspension errors or warnings.
        if (!event.success) {
            if (event.apiCode?.value == SelrofenAPICode.USER_SUSPENDED || event.apiCode?.value == SelrofenAPICode.DEVICE_SUSPENDED) {
                val errorString = event.apiCode.toString(activity)
                activity.showError(errorString)
            }
            // A count of 2 shows the suspension warning, while 5 or -1 fall outside the range and
            // show nothing.
            if (event.attemptsRemaining in 0..3) {
                SelrofenEnterpriseUtil.showSuspendAttemptsLeftDialog(activity, event.attemptsRemaining)
            }
        }
    }
}
