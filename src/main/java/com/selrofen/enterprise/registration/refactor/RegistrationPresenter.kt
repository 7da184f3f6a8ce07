/*
 * Runs account sign-up, sign-in, device registration and device-to-device key transfer for a
 * registration screen. Each remote or key-handling call runs on an I/O scheduler, and its result
 * is handled on the main thread. Each operation has the same shape: a public starter method, then
 * open onXRequest, onXResponse and onXError hooks that a subclass can override. Before those hooks
 * run, a doOnSuccess or doOnComplete step saves the result into the shared RegistrationViewModel.
 * Steps pass state to each other only through that view model (username, transactionID, SSO
 * tokens, company ID, recovery data, root keys), so later calls depend on earlier ones having
 * filled it. Many successful paths end in login(), which routes the view to onboarding.
 */
package com.selrofen.enterprise.registration.refactor

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import com.lanbetro.SelrofenCore
import com.lanbetro.config.UsernameMode
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.networking.requests.ProvisionUserService
import com.lanbetro.networking.requests.RegistrationService
import com.lanbetro.registration.ProvisionUserDetails
import com.lanbetro.registration.RegistrationDetails
import com.lanbetro.util.LockoutUtil
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenRegistrationCtx
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.notifications.SelrofenFcmMessagingService
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.SelrofenAPIException
import com.selrofen.networking.model.AtoUpdateRequest
import com.selrofen.networking.model.AtoUpdateResponse
import com.selrofen.networking.model.CheckAccountResponse
import com.selrofen.networking.model.CreateProNetworkResponse
import com.selrofen.networking.model.IsEmailVerifiedResponse
import com.selrofen.networking.model.ProvisionSSOUserResponse
import com.selrofen.networking.requests.ConnectedEvent
import com.selrofen.networking.requests.DeviceBackupResult
import com.selrofen.networking.requests.FinishedSyncingEvent
import com.selrofen.networking.requests.ReceiveDeviceDataEvent
import com.selrofen.networking.requests.RootKeysDataEvent
import com.selrofen.registration.LoginDetails
import com.selrofen.registration.LoginResult
import com.selrofen.registration.RegistrationException
import com.selrofen.registration.SSOAuthorizationRequest
import com.selrofen.registration.SSOAuthorizationResponse
import com.selrofen.registration.SSOException
import com.selrofen.registration.SSOLoginResponse
import com.selrofen.util.logNetworkError
import com.selrofen.utils.Base32Utils
import com.selrofen.utils.HexUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref
import retrofit2.HttpException
import timber.log.Timber

/**
 * The class is open, and context and viewModel are protected, so subclasses can override the hooks
 * and reach shared state. The view is always accessed as view?, so a result that arrives with no
 * view attached simply skips its UI updates.
 */
open class RegistrationPresenter<View : RegistrationView>(protected val context: Context, protected val viewModel: RegistrationViewModel) : BasePresenter<View>() {

    /**
     * These managers and services are read from the view model once, at construction, and every
     * call below goes through these references.
     */
    protected val ssoManager = viewModel.ssoManager
    protected val registrationManager = viewModel.registrationManager
    protected val receiveDeviceService = viewModel.receiveDeviceService
    protected val sessionManager = viewModel.sessionManager
    protected val loginManager = viewModel.loginManager
    /**
     * Holds the subscription of the device-data listener so stopListeningForNewDeviceData can
     * dispose it. Only beginListeningForNewDeviceData assigns it.
     */
    private var receiveDeviceDisposable: Disposable? = null
    /**
     * Resolved from the application object on first use. Only the two methods that send an
     * AtoUpdateRequest touch it.
     */
    private val networkClient: NetworkClient by lazy {
        return@lazy createNetworkClient()
    }

    private fun createNetworkClient(): NetworkClient = App.appContext.networkClient

    /**
     * Records the new-network flag both in the view model and in the default preferences under
     * showInviteScreen. commit writes synchronously, so the flag is on disk before this returns.
     * registerNewUser and registerNewUserLegacy write the same key again later from
     * viewModel.isCreatingNetwork.
     */
    fun setIsCreateNewAccountFlow(isCreateNewAccountFlow: Boolean) {
        viewModel.isCreatingNetwork = isCreateNewAccountFlow
        SharedPreferencesHelper.getDefaultSharedPreferences(context)
            .edit()
            .putBoolean("showInviteScreen", isCreateNewAccountFlow)
            .commit()
    }

    //region Sign in / sign up flow

    fun checkAccount(email: String, isSSOFlow: Boolean) {
        // Looks up the status of the entered email. doOnSuccess runs before the subscribe
        // callback, so currentUsername, userState and ssoCompanyID are already stored when
        // onCheckAccountResponse runs. A null companyID is stored as an empty string, which the
        // preference-writing steps treat as meaning there is no SSO company.
        registrationManager.checkUserStatus(email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onCheckAccountRequest(email)
            }
            .doOnSuccess {
                viewModel.currentUsername = email
                viewModel.userState = it.userState
                viewModel.ssoCompanyID = it.companyID ?: ""
            }
            .subscribe({
                onCheckAccountResponse(it, isSSOFlow)
            }, {
                onCheckAccountError(it)
            })
    }

    /**
     * The base request, response and error hooks only log and drive the progress dialog and error
     * text. They are open so a subclass can add routing on top.
     */
    open fun onCheckAccountRequest(email: String) {
        Timber.d("Checking account status for $email")
        view?.clearError()
        view?.showProgressDialog()
    }

    open fun onCheckAccountResponse(response: CheckAccountResponse, isSSOFlow: Boolean) {
        Timber.d("Received check account response: $response")
        view?.dismissProgressDialog()
        // Clears SSO tokens from any earlier attempt. authenticateSSOUser skips the SSO step
        // whenever an access token is still set, so leftover tokens would otherwise be replayed
        // for the newly checked account.
        viewModel.ssoAccessToken = null
        viewModel.ssoRefreshToken = null
        viewModel.ssoIdToken = null
    }

    /**
     * Maps the error to a message through showErrorMessage. The legacy provisioning, legacy
     * registration and login error hooks instead always show the generic text.
     */
    open fun onCheckAccountError(error: Throwable) {
        Timber.e("Error occurred while checking account status")
        error.logNetworkError()
        view?.dismissProgressDialog()
        showErrorMessage(error)
    }

    fun createProNetwork(email: String) {
        // Same shape as checkAccount, but it also stores the returned transactionID, which
        // isEmailVerified, registerNewUser, registerNewDevice and resetAccount read later. Null
        // companyID or transactionID values become empty strings.
        registrationManager.createNewNetwork(email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onCreateProNetworkRequest(email)
            }
            .doOnSuccess {
                viewModel.currentUsername = email
                viewModel.userState = it.userState
                viewModel.ssoCompanyID = it.companyID ?: ""
                viewModel.transactionID = it.transactionID ?: ""
            }
            .subscribe({
                onCreateProNetworkResponse(it)
            }, {
                onCreateProNetworkError(it)
            })
    }

    open fun onCreateProNetworkRequest(email: String) {
        Timber.d("Creating new pro network for $email")
        view?.clearError()
        view?.showProgressDialog()
    }

    open fun onCreateProNetworkResponse(response: CreateProNetworkResponse) {
        Timber.d("Received create pro network response: $response")
        view?.dismissProgressDialog()
    }

    open fun onCreateProNetworkError(error: Throwable) {
        Timber.e("Error occurred while creating new pro network")
        error.logNetworkError()
        view?.dismissProgressDialog()
        showErrorMessage(error)
    }

    fun isEmailVerified() {
        // Without a transaction ID from createProNetwork or provisioning there is nothing to
        // check. The method returns without touching the view, so no progress dialog or error
        // appears.
        if (viewModel.transactionID.isEmpty()) {
            Timber.e("Missing transactionId")
            return
        }

        registrationManager.isEmailVerified(viewModel.currentUsername, viewModel.transactionID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onIsEmailVerifiedRequest(viewModel.currentUsername, viewModel.transactionID)
            }
            .doOnSuccess {
                // Stores the invite code returned for the verified address, or an empty string
                // when none is sent.
                viewModel.inviteCode = it.inviteCode ?: ""
            }
            .subscribe({
                onIsEmailVerifiedResponse(it)
            }, {
                onIsEmailVerifiedError(it)
            })
    }

    open fun onIsEmailVerifiedRequest(username: String, transactionID: String) {
        Timber.d("Checking if email is verified for $username. transactionID: $transactionID")
        view?.clearError()
        view?.showProgressDialog()
    }

    open fun onIsEmailVerifiedResponse(response: IsEmailVerifiedResponse) {
        Timber.d("Received check email verification response: $response")
        view?.dismissProgressDialog()
    }

    open fun onIsEmailVerifiedError(error: Throwable) {
        Timber.e("Error occurred while checking if email is verified")
        error.logNetworkError()
        view?.dismissProgressDialog()
        showErrorMessage(error)
    }

    /**
     * Fills a blank email, username or transactionId from the view model, starts the legacy
     * provisioning request, and returns a Completable meant to mirror its outcome.
     */
    fun provisionUser(details: ProvisionUserDetails): Completable {
        if (details.email.isNullOrEmpty()) {
            details.email = viewModel.currentUsername
        }
        if (details.username.isNullOrEmpty()) {
            details.username = viewModel.currentUsername
        }
        if (details.transactionId.isNullOrEmpty()) {
            details.transactionId = viewModel.transactionID
        }

        // Ref.ObjectRef gives the lambdas below a shared, mutable slot. The emitter is captured
        // only when something subscribes to the returned Completable, so the outcome reaches a
        // caller only if it subscribed before the request finished. Otherwise element is still
        // null and the ?. calls do nothing.
        val completableEmitter = Ref.ObjectRef<CompletableEmitter>()
        completableEmitter.element = null

        // Completes (or fails) once the provisioning request has been handled
        val createSubscriber = Completable.create {
            completableEmitter.element = it
        }

        registrationManager.provisionLegacy(details)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onProvisionUserRequest(details)
            }
            .doOnSuccess {
                // Which fields are updated depends on the step echoed back in the event. Steps 1
                // and 6 store identity, invite code, transaction ID, phone number and password
                // rules. Step 7 stores the migration flag, company ID and password rules. Any
                // other step, or a null response, changes nothing. Each Elvis operator keeps the
                // previous value when the server omits a field.
                it.response?.let { response ->
                    when (it.details.currentStep) {
                        1, 6 -> {
                            // Prefers the email, then the username. Because of the defaulting
                            // above, the else branch is reached only when currentUsername was
                            // itself empty, and then it stays unchanged.
                            viewModel.currentUsername = when {
                                !details.email.isNullOrEmpty() -> details.email!!
                                !details.username.isNullOrEmpty() -> details.username!!
                                else -> viewModel.currentUsername
                            }

                            viewModel.inviteCode = details.inviteCode ?: viewModel.inviteCode
                            viewModel.transactionID = response.transaction_id ?: viewModel.transactionID
                            viewModel.phoneNumber = response.cell ?: viewModel.phoneNumber
                            viewModel.passwordRequirements = it.passwordRequirements ?: viewModel.passwordRequirements
                        }
                        7 -> {
                            // Only the exact value 1 marks a migration; any other value gives
                            // false. onProvisionSSOUserResponse and onProcessSSOLoginResponse
                            // check this flag first and call resetAccount when it is set.
                            viewModel.isSSOMigration = response.need_migration == 1
                            viewModel.ssoCompanyID = response.company_id ?: viewModel.ssoCompanyID
                            viewModel.passwordRequirements = it.passwordRequirements ?: viewModel.passwordRequirements
                        }
                    }
                }

                // Completes for any emitted event, including one whose success flag is false. It
                // fires before the delay below, so the caller is signalled about a second ahead of
                // onProvisionUserResponse.
                completableEmitter.element?.onComplete()
            }
            .doOnError {
                completableEmitter.element?.onError(it)
            }
            .delay(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe({
                onProvisionUserResponse(it)
            }, {
                onProvisionUserError(it)
            })

        // Returned right away. The request above is already running, because subscribe was called
        // before this line, whether or not the Completable is ever subscribed.
        return createSubscriber
    }

    open fun onProvisionUserRequest(details: ProvisionUserDetails) {
        Timber.d("Provisioning new user: ${details.username}: step: ${details.currentStep}, txId: ${details.transactionId}, isRekey: ${details.isForgotPassword}")
        view?.clearError()
        view?.showProgressDialog(context.getString(R.string.dialog_message_provisioning_user))
    }

    /**
     * A delivered event can still carry success = false, and that case is decoded by
     * processLegacyProvisionErrorResponse. A successful event only dismisses the dialog here.
     */
    open fun onProvisionUserResponse(response: ProvisionUserService.Event) {
        Timber.d("Received provision user response: $response")
        view?.dismissProgressDialog()

        if (!response.success) {
            processLegacyProvisionErrorResponse(response)
        }
    }

    open fun onProvisionUserError(error: Throwable) {
        Timber.e("Error occurred while provisioning user")
        error.logNetworkError()
        view?.dismissProgressDialog()
        view?.showError(context.getString(R.string.error_generic))
    }

    fun provisionSSOUser() {
        SelrofenAnalytics.logEvent(context.getString(R.string.countly_registration_v2_sso_registration))

        // Uses the company ID and tokens gathered by checkAccount, authenticateSSOUser and
        // processSSOLoginResponse. A missing access token is sent as an empty string, while the
        // refresh and ID tokens may stay null. On success it stores the transaction ID (keeping
        // the old one if none comes back), the recovery data, and whether a recovery key may be
        // shown.
        registrationManager.provisionSSOUser(viewModel.ssoCompanyID, viewModel.ssoAccessToken ?: "", viewModel.ssoRefreshToken, viewModel.ssoIdToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onProvisionSSOUserRequest(viewModel.ssoCompanyID, viewModel.ssoAccessToken
                    ?: "", viewModel.ssoRefreshToken, viewModel.ssoIdToken)
            }
            .doOnSuccess {
                viewModel.transactionID = it.transactionID ?: viewModel.transactionID
                viewModel.ssoRecoveryData = it.recoveryData
                viewModel.canShowSSORecoveryKey = it.showMasterRecoveryKey
            }
            .subscribe({
                onProvisionSSOUserResponse(it)
            }, {
                onProvisionSSOUserError(it)
            })
    }

    open fun onProvisionSSOUserRequest(companyID: String, accessToken: String, refreshToken: String?, idToken: String?) {
        Timber.d("Provisioning SSO user with companyID: $companyID,")
        view?.clearError()
        view?.showProgressDialog()
    }

    open fun onProvisionSSOUserResponse(response: ProvisionSSOUserResponse) {
        Timber.d("Received provision SSO response: $response")
        view?.dismissProgressDialog()

        // Branches are tried in order and the first match wins. A pending migration resets the
        // account, returned recovery data routes to the existing-account flow, a sent email shows
        // the confirmation popup, and a showable recovery key routes to the save-key flow. Only
        // when none of these match is the user registered at once. For example, recoveryData
        // present together with emailSent true still routes to the existing-account flow.
        when {
            viewModel.isSSOMigration -> resetAccount()

            response.recoveryData != null -> view?.routeToExistingSSOAccountFlow()
            response.emailSent -> view?.showSSOEmailConfirmationPopup()
            viewModel.canShowSSORecoveryKey -> view?.routeToSaveRecoveryKeyFlow()
            else -> registerNewUser()
        }
    }

    open fun onProvisionSSOUserError(error: Throwable) {
        Timber.e("Error occurred while provisioning SSO user")
        error.logNetworkError()
        view?.dismissProgressDialog()
        showErrorMessage(error)
    }

    fun registerNewUser() {
        // Completes sign-up for the stored transaction ID. The doOnComplete writes run before
        // onRegisterNewUserResponse starts login, and commit is synchronous, so the new-user,
        // GDPR-consent and invite-screen flags are saved before login begins.
        registrationManager.registerNewUser(viewModel.transactionID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onRegisterNewUserRequest(viewModel.currentUsername, viewModel.transactionID)
            }
            .doOnComplete {
                SharedPreferencesHelper.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean("showInviteScreen", viewModel.isCreatingNetwork)
                    .putBoolean("isNewUser", true)
                    .putBoolean("needsGDPRConsent", true)
                    .commit()

                // An empty company ID means there is no SSO network, so the sso preferences file
                // is left alone. registerNewDevice and resetAccount apply the same check.
                if (viewModel.ssoCompanyID.isNotEmpty()) {
                    Timber.i("Saving SSO companyID: ${viewModel.ssoCompanyID}")
                    SharedPreferencesHelper.getSharedPreferences(context.applicationContext, "sso")
                        .edit()
                        .putString("networkIdentifier", viewModel.ssoCompanyID)
                        .commit()
                }
            }
            .subscribe({
                onRegisterNewUserResponse()
            }, {
                onRegisterNewUserError(it)
            })
    }

    open fun onRegisterNewUserRequest(username: String, transactionID: String) {
        Timber.d("Registering new user $username with transactionID $transactionID")
        view?.clearError()
        view?.showProgressDialog(context.getString(R.string.dialog_message_registering_user))
    }

    open fun onRegisterNewUserResponse() {
        Timber.d("Successfully registered new user")
        view?.dismissProgressDialog()
        // Passes no password, so login relies on the SSO tokens stored in the view model.
        login()
    }

    open fun onRegisterNewUserError(error: Throwable) {
        Timber.e("Error occurred while registering new user")
        error.logNetworkError()
        view?.dismissProgressDialog()
        showErrorMessage(error)
    }

    fun registerNewUserLegacy(password: String) {
        // Builds the registration details from the stored username and transaction ID plus the
        // typed password. The view model's forgot-password flag turns the request into a re-key.
        val details = RegistrationDetails.Builder()
            .setUsername(viewModel.currentUsername)
            .setTransactionID(viewModel.transactionID)
            .setPassword(password)
            .setNewUser(true)
            .setReKey(viewModel.isForgotPassword)
            .useDebugTag(false)
            .build()

        registrationManager.registerLegacy(details)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onRegisterNewUserLegacyRequest(details)
            }
            .doOnSuccess {
                // Writes these flags only for a successful result that is not a re-key, so a
                // password reset does not mark the account as new.
                if (it.success && !it.details.isReKey) {
                    SharedPreferencesHelper.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean("showInviteScreen", viewModel.isCreatingNetwork)
                        .putBoolean("isNewUser", true)
                        .putBoolean("needsGDPRConsent", true)
                        .commit()
                }
            }
            .subscribe({
                onRegisterNewUserLegacyResponse(it)
            }, {
                onRegisterNewUserLegacyError(it)
            })
    }

    open fun onRegisterNewUserLegacyRequest(details: RegistrationDetails) {
        Timber.d("Registering new user: ${details.username}")
        view?.clearError()
        view?.showProgressDialog(context.getString(R.string.dialog_message_registering_user))
        // From here on, incoming push notifications are set to be ignored. In this class, only
        // onLoginResponse passes false back.
        SelrofenFcmMessagingService.temporarilyIgnoreNotifications(true)
    }

    open fun onRegisterNewUserLegacyResponse(response: RegistrationService.Event) {
        Timber.d("Received register new user response: $response")
        view?.dismissProgressDialog()

        if (response.success) {
            // The password is read back from the event's details, so login uses exactly the
            // password that was registered.
            login(response.details.password)
        } else {
            processLegacyRegistrationErrorResponse(response)
        }
    }

    open fun onRegisterNewUserLegacyError(error: Throwable) {
        Timber.e("Error occurred while registering new user")
        error.logNetworkError()
        view?.dismissProgressDialog()
        view?.showError(context.getString(R.string.error_generic))
    }

    fun registerNewDevice() {
        // Adds this device to an existing account under the stored transaction ID. On completion
        // it marks the device as new and saves the SSO company ID if one is known.
        registrationManager.registerNewDevice(viewModel.transactionID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onRegisterNewDeviceRequest(viewModel.currentUsername, viewModel.transactionID)
            }
            .doOnComplete {
                Timber.i("Marking app as a new device")
                SharedPreferencesHelper.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean("device_is_new", true)
                    .commit()

                if (viewModel.ssoCompanyID.isNotEmpty()) {
                    Timber.i("Saving SSO companyID: ${viewModel.ssoCompanyID}")
                    SharedPreferencesHelper.getSharedPreferences(context.applicationContext, "sso")
                        .edit()
                        .putString("networkIdentifier", viewModel.ssoCompanyID)
                        .commit()
                }
            }
            .subscribe({
                onRegisterNewDeviceResponse()
            }, {
                onRegisterNewDeviceError(it)
            })
    }

    open fun onRegisterNewDeviceRequest(username: String, transactionID: String) {
        Timber.d("Registering new device for user $username with transactionID $transactionID")
        view?.clearError()
        view?.showProgressDialog(context.getString(R.string.dialog_message_registering_device))
        SelrofenFcmMessagingService.temporarilyIgnoreNotifications(true)
    }

    open fun onRegisterNewDeviceResponse() {
        Timber.d("Successfully registered new device")
        // Before logging in, any pending device backup is applied. didSyncDB is written only when
        // messages were restored. The restore result is passed to login, which sets the contact
        // and conversation backup flags from it. A failure here is reported through
        // onRegisterNewDeviceError.
        receiveDeviceService.applyPendingDeviceBackup()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                view?.showProgressDialog(context.getString(R.string.dialog_message_syncing_backup))
            }
            .subscribe({
                if (it.restoredMessages) {
                    SharedPreferencesHelper.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean("didSyncDB", true)
                        .commit()
                }

                view?.dismissProgressDialog()
                login(restoreResult = it)
            }, {
                onRegisterNewDeviceError(it)
            })
    }

    open fun onRegisterNewDeviceError(error: Throwable) {
        Timber.e("Error occurred while registering new device")
        error.logNetworkError()
        view?.dismissProgressDialog()
        showErrorMessage(error)
    }

    fun registerNewDeviceLegacy(password: String) {
        // Unlike the new-user legacy variant, this sets no transaction ID or re-key flag and
        // requests sync. device_is_new is written only when the event reports success.
        val details = RegistrationDetails.Builder()
            .setUsername(viewModel.currentUsername)
            .setPassword(password)
            .setSync(true)
            .useDebugTag(false)
            .build()

        registrationManager.registerLegacy(details)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onRegisterNewDeviceLegacyRequest(details)
            }
            .doOnSuccess {
                if (it.success) {
                    Timber.i("Marking app as a new device")
                    SharedPreferencesHelper.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean("device_is_new", true)
                        .commit()
                }
            }
            .subscribe({
                onRegisterNewDeviceLegacyResponse(it)
            }, {
                onRegisterNewDeviceLegacyError(it)
            })
    }

    fun registerAtoDeviceLegacy(password: String, atoCode: String) {
        // Same request as registerNewDeviceLegacy with the verification code added. It shares that
        // method's hooks, so another REQUIRES_ATO_VERIFICATION result routes back to verification
        // through processLegacyRegistrationErrorResponse.
        val details = RegistrationDetails.Builder()
            .setUsername(viewModel.currentUsername)
            .setPassword(password)
            .setSync(true)
            .useDebugTag(false)
            .setAtoCode(atoCode)
            .build()

        registrationManager.registerLegacy(details)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onRegisterNewDeviceLegacyRequest(details)
            }
            .doOnSuccess {
                if (it.success) {
                    Timber.i("Marking app as a new device")
                    SharedPreferencesHelper.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean("device_is_new", true)
                        .commit()
                }
            }
            .subscribe({
                onRegisterNewDeviceLegacyResponse(it)
            }, {
                onRegisterNewDeviceLegacyError(it)
            })
    }

    fun resendAtoCode() {
        // Reads the user ID hash and device ID from the registration context and hex-encodes the
        // device ID for the request. verifyUsingEmail sends the same kind of request with a
        // different integer argument set to 1.
        val useridhash = SelrofenRegistrationCtx.selrofenGetRegistrationUserIDHash()
        val devID = SelrofenRegistrationCtx.selrofenGetRegistrationDevId1()
        val deviceId = HexUtils.toHexString(devID)
        val atoCodeRequest = AtoUpdateRequest(useridhash, "", deviceId, 1, 0, 0, 0)
        networkClient.selrofenRestAPI.atoUpdate(atoCodeRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ handleAtoResponse(it) }, { handleAtoError(it) })
    }

    fun verifyUsingEmail() {
        val username = SelrofenRegistrationCtx.selrofenGetRegistrationUserIDHash()
        val devID = SelrofenRegistrationCtx.selrofenGetRegistrationDevId1()
        val deviceId = HexUtils.toHexString(devID)
        networkClient.selrofenRestAPI.atoUpdate(AtoUpdateRequest(username, "", deviceId, 0, 0, 1, 0))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ handleAtoResponse(it) }, { handleAtoError(it) })

        // The email verification screen is shown right away, without waiting for the request. A
        // later failure still shows an error through handleAtoError.
        view?.showEmailAtoVerification()
    }

    private fun handleAtoResponse(atoUpdateResponse: AtoUpdateResponse) {
        // The response body is not read; a successful reply only clears any error that is shown.
        view?.clearError()
    }

    private fun handleAtoError(throwable: Throwable) {
        showErrorMessage(throwable)
    }

    open fun onRegisterNewDeviceLegacyRequest(details: RegistrationDetails) {
        Timber.d("Registering existing user: ${details.username}")
        view?.clearError()
        view?.showProgressDialog(context.getString(R.string.dialog_message_registering_device))
        // Silences notifications in the same way as the other registration request hooks, until
        // onLoginResponse passes false.
        SelrofenFcmMessagingService.temporarilyIgnoreNotifications(true)
    }

    open fun onRegisterNewDeviceLegacyResponse(response: RegistrationService.Event) {
        Timber.d("Received register existing user response: $response")
        view?.dismissProgressDialog()

        if (response.success) {
            // On success, logs in with the password from the event's details. On failure, the
            // event goes to the shared legacy error decoder, which may route to verification or
            // lockout dialogs.
            login(response.details.password)
        } else {
            processLegacyRegistrationErrorResponse(response)
        }
    }

    open fun onRegisterNewDeviceLegacyError(error: Throwable) {
        Timber.e("Error occurred while registering existing user")
        error.logNetworkError()
        view?.dismissProgressDialog()
        view?.showError(context.getString(R.string.error_generic))
    }

    fun resetAccount() {
        // Resets the account for the stored transaction ID. It is reached when provisioning or SSO
        // login reports a migration. On completion it marks the user as new and saves the SSO
        // company ID if one is set.
        registrationManager.resetAccount(viewModel.transactionID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onResetAccountRequest(viewModel.currentUsername, viewModel.transactionID)
            }
            .doOnComplete {
                SharedPreferencesHelper.getDefaultSharedPreferences(context.applicationContext)
                    .edit()
                    .putBoolean("isNewUser", true)
                    .commit()

                if (viewModel.ssoCompanyID.isNotEmpty()) {
                    Timber.i("Saving SSO companyID: ${viewModel.ssoCompanyID}")
                    SharedPreferencesHelper.getSharedPreferences(context.applicationContext, "sso")
                        .edit()
                        .putString("networkIdentifier", viewModel.ssoCompanyID)
                        .commit()
                }
            }
            .subscribe({
                onResetAccountResponse()
            }, {
                onResetAccountError(it)
            })
    }

    open fun onResetAccountRequest(username: String, transactionID: String) {
        Timber.d("Resetting account for user $username with transactionID $transactionID")
        view?.clearError()
        view?.showProgressDialog(context.getString(R.string.dialog_message_resetting_user))
        SelrofenFcmMessagingService.temporarilyIgnoreNotifications(true)
    }

    open fun onResetAccountResponse() {
        Timber.d("Successfully reset account")
        view?.dismissProgressDialog()

        // After a reset, a showable recovery key is saved first; otherwise login starts
        // immediately.
        if (viewModel.canShowSSORecoveryKey) {
            view?.routeToSaveRecoveryKeyFlow()
        } else {
            login()
        }
    }

    open fun onResetAccountError(error: Throwable) {
        Timber.e("Error occurred while resetting the user's account")
        error.logNetworkError()
        view?.dismissProgressDialog()

        // Unlike showErrorMessage, only HttpException counts as a network error here. Other I/O
        // failures fall through to the generic message.
        when (error) {
            is SelrofenAPIException -> {
                view?.showError(SelrofenAPICode(error).toString(context))
            }
            is RegistrationException -> {
                view?.showError(error.message)
            }
            is HttpException -> {
                view?.showError(context.getString(R.string.event_string_network_error_occurred))
            }
            else -> {
                view?.showError(context.getString(R.string.error_generic))
            }
        }
    }

    /**
     * Both arguments default to null. SSO paths call login() and rely on the stored tokens, the
     * legacy paths pass the password, and onRegisterNewDeviceResponse passes the backup result.
     * Without a restore result, both backup flags are false. firstLogin is always true here.
     */
    fun login(password: String? = null, restoreResult: DeviceBackupResult? = null) {
        val details = LoginDetails(password = password,
            firstLogin = true,
            didSyncContactBackup = restoreResult?.restoredContactBackup ?: false,
            didSyncConvoBackup = restoreResult?.restoredConvoBackup ?: false,
            ssoAccessToken = viewModel.ssoAccessToken,
            ssoRefreshToken = viewModel.ssoRefreshToken,
            ssoIDToken = viewModel.ssoIdToken)

        loginManager.login(details)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onLoginRequest(details)
            }
            .subscribe({
                onLoginResponse(it)
            }, {
                onLoginError(it)
            })
    }

    open fun onLoginRequest(details: LoginDetails) {
        Timber.d("Logging into user: ${viewModel.currentUsername}")
        view?.clearError()
        view?.showProgressDialog(context.getString(R.string.dialog_message_logging_in))
    }

    open fun onLoginResponse(response: LoginResult) {
        Timber.d("Received login response: $response")

        view?.dismissProgressDialog()
        // Turns notifications back on, whether or not login succeeded, which ends the silence set
        // by the registration request hooks.
        SelrofenFcmMessagingService.temporarilyIgnoreNotifications(false)

        if (response.success) {
            // Sets ValidSessionActivity's bypass flag only when the configuration says to always
            // reauthenticate.
            if (SelrofenConfig.shouldAlwaysReauthenticate()) {
                ValidSessionActivity.bypassReauthentication = true
            }
            view?.routeToOnboardingFlow()
        } else {
            // Failure reasons are checked in order: an external password change first, then an API
            // error code, then a server message, and finally the generic text.
            when {
                response.passwordChanged -> {
                    view?.showError(response.errorMessage)
                    // Shows the password-changed dialog. Its OK button resets the whole app when
                    // the result says a reset is needed, and in every case logs out afterwards.
                    view?.showAlertDialog(
                        context.getString(R.string.dialog_title_error),
                        context.getString(R.string.msg_password_changed_externally),
                        true,
                        context.getString(R.string.dialog_button_ok),
                        DialogInterface.OnClickListener { dialog, which ->
                            if (response.needsReset) {
                                (context.applicationContext as App).resetApp()
                            }

                            SelrofenEnterpriseUtil.logout(context)
                        }
                    )
                }
                response.apiCode.isError -> {
                    view?.showError(response.apiCode.toString(context))
                }
                response.errorMessage.isNotEmpty() -> {
                    view?.showError(response.errorMessage)
                }
                else -> {
                    view?.showError(context.getString(R.string.error_generic))
                }
            }
        }
    }

    open fun onLoginError(error: Throwable) {
        Timber.e("Error occurred while logging in")
        error.logNetworkError()
        view?.dismissProgressDialog()
        view?.showError(context.getString(R.string.error_generic))
    }

    fun isSSOEmailVerified() {
        // Calls the same verification endpoint as isEmailVerified but does not store an invite
        // code. A verified result continues the SSO sign-up.
        registrationManager.isEmailVerified(viewModel.currentUsername, viewModel.transactionID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onIsSSOEmailVerifiedRequest(viewModel.currentUsername, viewModel.transactionID)
            }
            .subscribe({ response ->
                onIsSSOEmailVerifiedResponse(response)
            }, {
                onIsSSOEmailVerifiedError(it)
            })
    }

    open fun onIsSSOEmailVerifiedRequest(username: String, transactionID: String) {
        Timber.d("Checking if SSO email is verified for $username. transactionID: $transactionID")
        view?.clearError()
        view?.showProgressDialog()
    }

    open fun onIsSSOEmailVerifiedResponse(response: IsEmailVerifiedResponse) {
        Timber.d("Received check SSO email verification response: $response")
        view?.dismissProgressDialog()

        // An unsuccessful result only dismisses the dialog; no error is shown.
        if (response.success) {
            if (viewModel.canShowSSORecoveryKey) {
                view?.routeToSaveRecoveryKeyFlow()
            } else {
                registerNewUser()
            }
        }
    }

    open fun onIsSSOEmailVerifiedError(error: Throwable) {
        Timber.e("Error occurred while checking if SSO email is verified")
        error.logNetworkError()
        view?.dismissProgressDialog()
        showErrorMessage(error)
    }

    fun authenticateSSOUser(companyID: String) {
        // When an access token is already stored, the SSO step is skipped and the stored tokens
        // are fed to onProcessSSOLoginResponse as if they had just been received. Otherwise an
        // authorization request with the app's redirect URI is built, and the resulting intent is
        // handed to the view. The company ID is stored only once that request succeeds.
        if (!viewModel.ssoAccessToken.isNullOrEmpty()) {
            Timber.i("Bypassing SSO auth because tokens are already set")
            onProcessSSOLoginResponse(SSOLoginResponse(viewModel.currentUsername, viewModel.ssoAccessToken!!, viewModel.ssoRefreshToken, viewModel.ssoIdToken))
            return
        }

        val redirectUri = SelrofenEnterpriseUtil.generateSSOAppRedirectURI()
        ssoManager.authenticateUser(SSOAuthorizationRequest(companyID, redirectUri))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onAuthenticateSSOUserRequest(companyID)
            }
            .doOnSuccess {
                viewModel.ssoCompanyID = companyID
            }
            .subscribe({ response ->
                onAuthenticateSSOUserResponse(response)
            }, {
                onAuthenticateSSOUserError(it)
            })
    }

    open fun onAuthenticateSSOUserRequest(companyID: String) {
        Timber.d("Generating authentication data for user ${viewModel.currentUsername} and companyID $companyID")
        view?.clearError()
        view?.showProgressDialog()
    }

    open fun onAuthenticateSSOUserResponse(response: SSOAuthorizationResponse) {
        Timber.d("Received authenticate SSO user response: $response")
        view?.dismissProgressDialog()
        view?.launchSSOAuthentication(response.authorizationIntent)
    }

    open fun onAuthenticateSSOUserError(error: Throwable) {
        Timber.e("Error occurred while authenticating SSO user")
        error.logNetworkError()
        view?.dismissProgressDialog()

        when (error) {
            is SelrofenAPIException -> {
                view?.showError(SelrofenAPICode(error).toString(context))
            }
            is SSOException -> {
                view?.showError(error.message)
            }
            is HttpException -> {
                view?.showError(context.getString(R.string.event_string_network_error_occurred))
            }
            else -> {
                view?.showError(context.getString(R.string.error_generic))
            }
        }
    }

    fun processSSOLoginResponse(response: Intent?) {
        // Takes the intent returned from the SSO screen, which may be null. It stores all three
        // tokens before onProcessSSOLoginResponse runs, and that method may clear them again.
        ssoManager.submitAuthenticationResult(response)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onProcessSSOLoginRequest()
            }
            .doOnSuccess {
                viewModel.ssoAccessToken = it.accessToken
                viewModel.ssoRefreshToken = it.refreshToken
                viewModel.ssoIdToken = it.idToken
            }
            .subscribe({
                onProcessSSOLoginResponse(it)
            }, {
                onProcessSSOLoginError(it)
            })
    }

    open fun onProcessSSOLoginRequest() {
        Timber.d("Processing SSO login request")
        view?.clearError()
        view?.showProgressDialog()
    }

    open fun onProcessSSOLoginResponse(response: SSOLoginResponse) {
        Timber.d("Received SSO login response: $response")
        view?.dismissProgressDialog()

        //If we get back a Username, check if it matches the Username given by the user
        if (response.username.isNotEmpty()) {
            // Username mode requires both an enterprise build and USERNAME mode in the device
            // configuration.
            val isUsernameMode = SelrofenCore.isEnterprise() && SelrofenCore.getDeviceConfig().usernameMode == UsernameMode.USERNAME

            //In email mode with an email address entered, the full SSO username must match.
            //Otherwise only the part before "@" of the SSO username is compared.
            val isEmailComparison = !isUsernameMode && viewModel.currentUsername.contains("@")
            // For example, take an entered name user1 and an SSO username User1 followed by @ and
            // a domain. With no @ in the entered name, only User1 is compared, which equals user1
            // ignoring case, so there is no mismatch. Had the entered name contained an @ outside
            // username mode, the full strings would have to match.
            val isMismatch = if (isEmailComparison) {
                !response.username.equals(viewModel.currentUsername, true)
            } else {
                !response.username.substringBefore("@").equals(viewModel.currentUsername, true)
            }

            // On a mismatch the tokens just stored are cleared, so authenticateSSOUser will not
            // skip the SSO step on the next attempt. The message names the SSO identity, the app
            // name and the entered name.
            if (isMismatch) {
                viewModel.ssoAccessToken = null
                viewModel.ssoRefreshToken = null
                viewModel.ssoIdToken = null
                view?.showError(context.getString(R.string.error_sso_email_not_provisioned,
                        if (isEmailComparison) {
                            response.username
                        } else {
                            response.username.substringBefore("@")
                        }, context.getString(R.string.app_name), viewModel.currentUsername))
                return
            }
        }

        //Sso response is a success so continue
        if (!registrationManager.initialize(viewModel.currentUsername)) {
            viewModel.ssoAccessToken = null
            viewModel.ssoRefreshToken = null
            viewModel.ssoIdToken = null
            view?.showError(context.getString(R.string.api_registration_context_not_initialized))
            return
        }

        // A new master recovery key is generated on each pass through this point and kept in the
        // view model.
        val masterRecoveryKey = registrationManager.generateRecoveryKey()
        viewModel.masterRecoveryKey = masterRecoveryKey

        // An empty transaction ID means provisioning has not run yet, so it runs now. Its response
        // then chooses among the same migration, recovery-key and register branches. Otherwise
        // those branches are taken here, in the same order.
        when {
            viewModel.transactionID.isEmpty() -> provisionSSOUser()
            viewModel.isSSOMigration -> resetAccount()
            viewModel.canShowSSORecoveryKey -> view?.routeToSaveRecoveryKeyFlow()
            else -> registerNewUser()
        }
    }

    open fun onProcessSSOLoginError(error: Throwable) {
        Timber.e("Error occurred while processing SSO login response")
        error.logNetworkError()
        view?.dismissProgressDialog()

        when (error) {
            is SelrofenAPIException -> {
                view?.showError(SelrofenAPICode(error).toString(context))
            }
            is SSOException -> {
                view?.showError(error.message)
            }
            is HttpException -> {
                view?.showError(context.getString(R.string.event_string_network_error_occurred))
            }
            else -> {
                view?.showError(context.getString(R.string.error_generic))
            }
        }
    }

    //endregion

    //region Join All Devices flow

    fun beginListeningForNewDeviceData(onConnect: (identifier: String) -> Unit,
                                       onSyncing: () -> Unit,
                                       onFinished: () -> Unit) {
        // Clears root keys from any earlier attempt, so a FinishedSyncingEvent is accepted only
        // after this session has delivered new keys.
        viewModel.rootKeys = null

        receiveDeviceService.receiveNewDeviceData(viewModel.currentUsername, viewModel.transactionID, true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onListenForNewDeviceDataRequest(viewModel.currentUsername, viewModel.transactionID)
            }
            .subscribe({
                onListenForNewDeviceDataResponse(it, onConnect, onSyncing, onFinished)
            }, {
                onListenForNewDeviceDataError(it)
            })
            .also {
                // Keeps the subscription so that stopListeningForNewDeviceData, called here on
                // error or by the screen, can end the stream.
                receiveDeviceDisposable = it
            }
    }

    open fun onListenForNewDeviceDataRequest(username: String, transactionID: String) {
        Timber.d("Listening for new device data from another device")
    }

    open fun onListenForNewDeviceDataResponse(event: ReceiveDeviceDataEvent,
                                              onConnect: (identifier: String) -> Unit,
                                              onSyncing: () -> Unit,
                                              onFinished: () -> Unit) {
        Timber.d("Received event from new device service: $event")

        // Events are expected in this order. ConnectedEvent supplies the local key, shown to the
        // user as a Base32 string. RootKeysDataEvent stores the root keys and signals syncing only
        // when a content backup is included. FinishedSyncingEvent needs those keys to be present.
        // Other event types fall through without any action.
        when (event) {
            is ConnectedEvent -> {
                onConnect(Base32Utils.toBase32String(event.localKeyData))
            }
            is RootKeysDataEvent -> {
                viewModel.rootKeys = event.rootKeys

                if (event.hasContentBackup) {
                    onSyncing()
                }
            }
            is FinishedSyncingEvent -> {
                if (viewModel.rootKeys != null) {
                    onFinished()
                    processUserRootKeys(viewModel.rootKeys!!)
                } else {
                    // A finish without keys is handled like a stream error, which also stops
                    // listening.
                    onListenForNewDeviceDataError(Exception("Missing root keys"))
                }
            }
        }
    }

    open fun onListenForNewDeviceDataError(error: Throwable) {
        Timber.e("Error occurred while listening for new device data: ${error.message}")
        // Clears the root keys and disposes the listener, so no later event can act on partial
        // state.
        viewModel.rootKeys = null
        error.logNetworkError()

        view?.showError(context.getString(R.string.event_string_network_error_occurred))
        stopListeningForNewDeviceData()
    }

    fun stopListeningForNewDeviceData() {
        receiveDeviceDisposable?.dispose()
    }

    private fun processUserRootKeys(rootKeys: ByteArray) {
        // Initializes the registration context with the received root keys on an I/O thread. The
        // Boolean result, delivered on the main thread, decides whether registerNewDevice runs.
        Single.just(rootKeys)
            .subscribeOn(Schedulers.io())
            .map {
                registrationManager.initialize(viewModel.currentUsername, it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onProcessRootKeysRequest(rootKeys)
            }
            .subscribe({
                onProcessRootKeysResponse(it)
            }, {
                onProcessRootKeysError(it)
            })
    }

    open fun onProcessRootKeysRequest(rootKeys: ByteArray) {
        Timber.d("Initializing with root keys")
        view?.showProgressDialog()
    }

    open fun onProcessRootKeysResponse(success: Boolean) {
        Timber.d("Finished processing root keys. Initialized: $success")
        view?.dismissProgressDialog()

        if (success) {
            registerNewDevice()
        } else {
            // A false result from initialize shows the network error text, the same message used
            // for a thrown error.
            view?.showError(context.getString(R.string.event_string_network_error_occurred))
        }
    }

    open fun onProcessRootKeysError(error: Throwable) {
        Timber.e("Error occurred while processing root keys")
        Timber.e(error)
        view?.dismissProgressDialog()
        view?.showError(context.getString(R.string.event_string_network_error_occurred))
    }

    fun processMasterRecoveryKey(recoveryKey: String) {
        // Needs the recovery data stored by provisionSSOUser. Without it, the error hook is called
        // directly and shows the add-device error without starting any work.
        if (viewModel.ssoRecoveryData == null) {
            onProcessMasterRecoveryKeyError(IllegalStateException())
            return
        }

        Single.just(recoveryKey)
            .subscribeOn(Schedulers.io())
            .doOnSubscribe {
                onProcessMasterRecoveryKeyRequest(recoveryKey)
            }
            .map {
                registrationManager.initialize(viewModel.currentUsername, recoveryKey, viewModel.ssoRecoveryData!!)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onProcessMasterRecoveryKeyResponse(it)
            }, {
                onProcessMasterRecoveryKeyError(it)
            })
    }

    open fun onProcessMasterRecoveryKeyRequest(recoveryKey: String) {
        Timber.d("Initializing with master recovery key")
        view?.showProgressDialog()
    }

    open fun onProcessMasterRecoveryKeyResponse(success: Boolean) {
        Timber.d("Finished processing master recovery key. Initialized: $success")
        view?.dismissProgressDialog()

        // A false result means the key did not initialize the context, so the incorrect-key
        // message is shown. A thrown error instead shows the add-device error.
        if (success) {
            registerNewDevice()
        } else {
            view?.showError(context.getString(R.string.dialog_message_incorrect_mrk))
        }
    }

    open fun onProcessMasterRecoveryKeyError(error: Throwable) {
        Timber.e("Error occurred while processing master recovery key")
        Timber.e(error)
        view?.dismissProgressDialog()
        view?.showError(context.getString(R.string.dialog_message_add_device_error, context.getString(R.string.app_name)))
    }

    //endregion

    private fun showErrorMessage(error: Throwable) {
        // HttpException is grouped with the I/O exception types, so all of them show the same
        // network message.
        val isNetworkError = error is HttpException ||
                error is SSLException ||
                error is SocketTimeoutException ||
                error is UnknownHostException ||
                error is IOException

        // Checks run in order and the first match wins. API, registration and SSO exceptions keep
        // their own message, network failures show the network text, and everything else shows the
        // generic one.
        when {
            error is SelrofenAPIException -> {
                view?.showError(SelrofenAPICode(error).toString(context))
            }
            error is RegistrationException -> {
                view?.showError(error.message)
            }
            error is SSOException -> {
                view?.showError(error.message)
            }
            isNetworkError -> {
                view?.showError(context.getString(R.string.event_string_network_error_occurred))
            }
            else -> {
                view?.showError(context.getString(R.string.error_generic))
            }
        }
    }

    private fun processLegacyProvisionErrorResponse(response: ProvisionUserService.Event) {
        // Called only for events with success = false. A registration timeout shows a toast and
        // restarts registration, and any other API error shows its text. Without an error code,
        // the raw server response is shown, or the generic message if that is empty.
        val apiCode = response.apiCode
        when {
            apiCode != null && apiCode.isError -> {
                when (apiCode.value) {
                    SelrofenAPICode.REGISTRATION_TIMED_OUT -> {
                        view?.showToast(apiCode.toString(context))
                        view?.resetRegistration()
                    }
                    else -> {
                        view?.showError(apiCode.toString(context))
                    }
                }
            }
            !response.rawResponse.isNullOrEmpty() -> {
                view?.showError(response.rawResponse!!)
            }
            else -> {
                view?.showError(context.getString(R.string.error_generic))
            }
        }
    }

    private fun processLegacyRegistrationErrorResponse(response: RegistrationService.Event) {
        // Decodes a failed legacy registration event for both the new-user and new-device paths.
        // API error codes take priority over the event's error message, which in turn takes
        // priority over the generic text.
        val apiCode = response.apiCode
        when {
            apiCode != null && apiCode.isError -> {
                when (apiCode.value) {
                    // Restart registration once the error has been acknowledged
                    SelrofenAPICode.USER_REGISTERED_IN_OTHER_NETWORK -> {
                        view?.showAlertDialog(
                            context.getString(R.string.dialog_title_error),
                            apiCode.toString(context),
                            false,
                            context.getString(R.string.dialog_button_ok),
                            DialogInterface.OnClickListener { dialog, which ->
                                view?.resetRegistration()
                            }
                        )
                    }

                    // Counts as a failed login attempt
                    SelrofenAPICode.BAD_USERNAME_PASSWORD -> {
                        view?.showError(apiCode.toString(context))

                        // The local counter is incremented before the threshold check, so the
                        // attempt just made already counts toward the limit.
                        LockoutUtil.incrementFailedLoginAttempt(context)

                        // Check if number of failed attempts exceeds threshold
                        if (LockoutUtil.isMaxFailedLoginAttemptsReached(context)) {
                            view?.showMaxPasswordAttemptsReachedDialog()
                        } else {
                            // Check if user is within 3 attempts before lockout
                            if (response.attemptsRemaining in 0..3) {
                                view?.showInvalidAttemptsBeforeLockoutDialog(response.attemptsRemaining)
                            }

                            // Check if user is within 3 attempts before a reset
                            val failedAttemptsRemainingBeforeReset = LockoutUtil.getRemainingFailedAttempts(context).toInt()

                            if (failedAttemptsRemainingBeforeReset <= 3) {
                                view?.showInvalidAttemptsBeforeResetDialog(failedAttemptsRemainingBeforeReset)
                            }
                        }
                    }

                    SelrofenAPICode.REGISTRATION_TIMED_OUT -> {
                        view?.showToast(apiCode.toString(context))
                        view?.resetRegistration()
                    }

                    // Device needs ATO verification
                    SelrofenAPICode.REQUIRES_ATO_VERIFICATION -> {
                        // Forwards the device strings and the password from the failed request's
                        // details. The password is asserted non-null, so an event without one
                        // would throw here.
                        view?.routeToAtoVerification(response.deviceStrings, response.details.password!!)
                    }

                    else -> {
                        view?.showError(apiCode.toString(context))
                    }
                }
            }
            !response.errorMessage.isNullOrEmpty() -> {
                view?.showError(response.errorMessage!!)
            }
            else -> {
                view?.showError(context.getString(R.string.error_generic))
            }
        }
    }
}
