/*
 * Runs client logins one at a time: login() pushes the caller's details into a request stream that
 * a single background subscription drains, runs the full login sequence for each request, and
 * answers through a shared result stream matched by timestamp. The sequence opens or checks a
 * local session and sends an encrypted login request to the server with retries. It then decrypts
 * the reply and applies it to the session, preferences, proxy and server settings, and starts
 * background services and the Switchboard connection. Connection state is published alongside:
 * CONNECTING before each attempt, then CONNECTED or DISCONNECTED. A step that fails, and any
 * exception thrown, ends in an unsuccessful LoginResult whose flags or message say why.
 */
package com.selrofen.registration

import android.content.Context

import com.google.gson.GsonBuilder
import com.lanbetro.R
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.db.MigrationHelper
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.networking.requests.GetContactBackupService
import com.lanbetro.networking.requests.GetConvoBackupService
import com.lanbetro.networking.requests.NetworkManagementService
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.util.LockoutUtil
import com.lanbetro.util.LoginUtil
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenStatus
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.files.FileManager
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.SelrofenAPIException
import com.selrofen.networking.SelrofenProxyConfig
import com.selrofen.networking.model.GetNetworkConfigRequest
import com.selrofen.networking.model.GetQuickResponsesRequest
import com.selrofen.networking.requests.ContactFinderService
import com.selrofen.networking.websockets.AtoEvent
import com.selrofen.networking.websockets.DeviceAddEvent
import com.selrofen.networking.websockets.SwitchboardConnection
import com.selrofen.repository.MessageRepository
import com.selrofen.sdk.SelrofenCipher
import com.selrofen.session.PasswordAuth
import com.selrofen.session.SessionManager
import com.selrofen.util.SelrofenAppClock
import com.selrofen.util.logNetworkError
import com.selrofen.utils.randomValue

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.processors.BehaviorProcessor
import io.reactivex.rxjava3.processors.PublishProcessor
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import kotlin.math.pow

import okhttp3.Response

import timber.log.Timber

/**
 * Logs into the server and retrieves the necessary data to bring the session to a ready state.
 */
class LoginManager(
    private val context: Context,
    private val appClock: SelrofenAppClock,
    private val cipher: SelrofenCipher,
    private val networkClient: NetworkClient,
    private val switchboardConnection: SwitchboardConnection,
    private val fileManager: FileManager,
    private val sessionManager: SessionManager,
    private val convoRepository: ConvoRepository,
    private val messageRepository: MessageRepository
) {
    /**
     * Used only to parse the decrypted login payload into DoLoginResponse.
     */
    private val gson = GsonBuilder().create()

    /**
     * Incoming login requests. The subscription built in init is their only consumer, and login()
     * waits until that subscription is attached before pushing anything here.
     */
    private val loginRequests = PublishProcessor.create<LoginDetails>()
    /**
     * Finished results, one per processed request, for every caller; login() filters them by
     * timestamp to find its own answer. A PublishProcessor keeps nothing, so a listener must be
     * attached before its request is pushed.
     */
    private val loginResults = PublishProcessor.create<LoginResult>()
    /**
     * Connection state of the manager; as a BehaviorProcessor it holds the latest state pushed.
     */
    private val stateEvents = BehaviorProcessor.create<LoginState>()

    init {
        // subscribeOn attaches this subscription on an io thread, so it may not exist yet when the
        // constructor returns; login() polls for it. observeOn hands requests over one after
        // another, so two processLogin calls never overlap, and a login queued while another runs
        // is handled after it returns. If requests arrive faster than downstream asks for them,
        // only the newest waiting one is kept.
        loginRequests.onBackpressureLatest()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map {
                Timber.i("Processing login: ${it.timestamp}")
                Timber.d("Processing login: ${it.timestamp} \n$it")
                // Catching every exception keeps the stream alive: an error escaping map would end
                // the subscription, and every later login() would then spin forever waiting for a
                // subscriber. The failure is reported and turned into an unsuccessful result for
                // the same details, so the caller still gets an answer.
                try {
                    // Published before processLogin starts, so state observers see each attempt
                    // begin.
                    stateEvents.onNext(LoginState.CONNECTING)
                    processLogin(it)
                } catch (e: Exception) {
                    Timber.e("Exception thrown during login: ${e.message}")
                    Timber.e(e)
                    SelrofenBugReporter.report(e, Severity.ERROR)
                    LoginResult(
                        success = false,
                        details = it
                    )
                }
            }
            .subscribe {
                Timber.i("Finished login: ${it.details.timestamp}")
                Timber.d("Finished login: \n$it")
                // State is updated first, then the notification manager, then the result is
                // emitted, so the Single returned by login() completes only after both have been
                // told.
                if (it.success) {
                    stateEvents.onNext(LoginState.CONNECTED)
                } else {
                    stateEvents.onNext(LoginState.DISCONNECTED)
                }
                SelrofenCore.getNotificationManager().notifyLoginCompleted(it)
                loginResults.onNext(it)
            }
    }

    /**
     * Values pushed to stateEvents: CONNECTING when processing of a request begins, then CONNECTED
     * or DISCONNECTED depending on the result's success flag.
     */
    enum class LoginState {
        CONNECTED, CONNECTING, DISCONNECTED
    }

    /**
     * Results of every login, not only the subscriber's own; share() lets several subscribers use
     * one subscription to the processor.
     */
    fun events(): Flowable<LoginResult> {
        return loginResults.share()
    }

    /**
     * State changes through one shared subscription to the state processor.
     */
    fun states(): Flowable<LoginState> {
        return stateEvents.share()
    }

    /**
     * Logs into the network and retrieves any necessary information.
     * @param details Details about the login attempt.
     */
    fun login(details: LoginDetails): Single<LoginResult> {
        // Spins in 5 ms sleeps until the init subscription exists, because a request pushed into a
        // PublishProcessor with no subscriber is lost. The calling thread is blocked meanwhile; an
        // interrupt is swallowed and the loop goes on.
        if (!loginRequests.hasSubscribers()) {
            do {
                try {
                    Timber.d("Waiting for manager init")
                    Thread.sleep(5)
                } catch (e: Exception) {
                }
            } while (!loginRequests.hasSubscribers())
        }
        Timber.i("Queueing new login: ${details.timestamp}")
        // Nothing is queued until the returned Single is subscribed. The request is pushed from
        // doOnSubscribe, that is, once the listener on the results stream is attached, so the
        // result cannot come before someone listens. The Single completes with the first result
        // whose timestamp equals this request's; two requests sharing a timestamp both take
        // whichever finishes first. Disposing the Single disposes the listener but does not
        // withdraw a request already queued.
        return Single.create { sub: SingleEmitter<LoginResult> ->
            val listener = events()
                .doOnSubscribe {
                    loginRequests.onNext(details)
                }
                .filter {
                    it.details.timestamp == details.timestamp
                }
                .subscribe {
                    sub.onSuccess(it)
                }
            sub.setDisposable(listener)
        }
    }

    /**
     * Runs on the login thread and blocks throughout (network calls, sleeps, blockingGet). Steps
     * run in a fixed order: obtain a session, migrate and tidy keys, build and send the login
     * request, then apply the decrypted reply. Each early return yields success=false with flags
     * describing the cause; only the end of the successful branch returns success=true.
     */
    private fun processLogin(details: LoginDetails): LoginResult {
        Timber.i("Processing login: ${details.timestamp}")
        // An SSO login always starts from a new session: a session that is already open is logged
        // out, so the block below must open one again from a password or the cache.
        if (details.ssoAccessToken != null && sessionManager.isLoggedIn()) {
            Timber.w("Logging out of current session before uploading SSO tokens")
            sessionManager.logout()
        }
        // Session source priority: a supplied password first, then a cached session, else failure.
        // Example: password empty and a session cached, so restoreCachedSession() is used.
        if (!sessionManager.isLoggedIn()) {
            Timber.w("Session is not logged in")
            val password = details.password
            val didLogin: Boolean
            if (!password.isNullOrEmpty()) {
                Timber.i("Logging into new session")
                didLogin = sessionManager.login(password)
            } else if (sessionManager.isSessionCached()) {
                Timber.i("Logging into cached session")
                didLogin = sessionManager.restoreCachedSession()
            } else {
                Timber.e("Unable to log in, session is not cached and password was not provided")
                didLogin = false
            }
            if (!didLogin) {
                Timber.e("Unable to create session")
                // invalidPassword is set only when a password was supplied for this attempt.
                return LoginResult(
                    success = false,
                    details = details,
                    invalidPassword = !password.isNullOrEmpty()
                )
            }
        } else {
            // Already logged in: a supplied password is only checked locally against the open
            // session; with no password the existing session is used as it is.
            val password = details.password
            if (!password.isNullOrEmpty()) {
                Timber.i("Authenticating user password")
                if (!sessionManager.authenticateUserLocal(PasswordAuth(password))) {
                    Timber.e("Password failed validation")
                    return LoginResult(
                        success = false,
                        details = details,
                        invalidPassword = true
                    )
                }
            }
        }
        // Checked after both branches: even after a login call reports success, the rest of the
        // sequence needs an active session.
        val session = sessionManager.activeSession
        if (session == null) {
            val result = LoginResult(
                success = false,
                details = details
            )
            Timber.e("Session is not logged in")
            return result
        }
        // Migrations run before any key or repository work below.
        if (MigrationHelper.needsMigration(context)) {
            Timber.i("Core needs migrations first")
            MigrationHelper.performMigrations(context)
        }
        // Old keys are expired on every login; deleting the expired ones is skipped when the
        // updated key-pair logic flag is on.
        val keyPairFactory = session.keyPairFactory
        Timber.i("Expiring old keys")
        keyPairFactory.expireOldKeys()
        if (!SelrofenCore.useUpdatedKeyPairLogic) {
            Timber.i("Deleting expired keys")
            keyPairFactory.deleteExpiredKeys()
        }

        // The bot user is set up only in compliance mode, with a device config that enables the
        // bot, and only on the first login; a failed creation aborts the login with the compliance
        // message.
        if (SelrofenCore.isInComplianceMode()) {
            val config = SelrofenCore.getDeviceConfig()
            if (config.exists() && config.isComplianceBotEnabled && details.firstLogin) {
                Timber.i("Configuring compliance bot")
                if (SelrofenUser.createNewBotUser(
                        config.complianceBotServerIDHash,
                        config.complianceBotAlias,
                        config.complianceBotPublicKey
                    ) == null
                ) {
                    Timber.e("Unable to create bot user")
                    return LoginResult(
                        success = false,
                        details = details,
                        errorMessage = context.getString(R.string.api_login_unable_to_configure_compliance_mode)
                    )
                }
            }
        }

        // The repository is loaded from the database once per process, after the user cache is
        // refreshed with getUserCacheList(true); blockingAwait keeps the login thread waiting
        // until loading finishes.
        if (!ConvoRepository.isInitialized()) {
            SelrofenUser.getUserCacheList(true)
            convoRepository.refreshFromDatabase().blockingAwait()
        }

        val sharedPreferences = SharedPreferencesHelper.getDefaultSharedPreferences(context)
        // A missing or null token both become "0", so the login string and the Switchboard connect
        // always get a non-null value.
        val pushToken = sharedPreferences.getString(PREF_GCM_TOKEN, "0") ?: "0"

        // The two calls differ only in the three SSO tokens, which a normal login passes as null.
        val loginJson = if (details.ssoAccessToken != null) {
            Timber.i("Generating login json with sso tokens")
            Timber.d("Submitting SSO access token")
            Timber.d("Submitting SSO refresh token")
            Timber.d("Submitting SSO ID token")
            SelrofenSession.activeSessionLoginString(
                SelrofenStatus(1),
                pushToken,
                session.completedServerLogin,
                details.isChangePassword,
                details.ssoAccessToken,
                details.ssoRefreshToken,
                details.ssoIDToken
            )
        } else {
            Timber.i("Generating normal login json")
            SelrofenSession.activeSessionLoginString(
                SelrofenStatus(1),
                pushToken,
                session.completedServerLogin,
                details.isChangePassword,
                null,
                null,
                null
            )
        }

        // Make sure JSON was successfully generated
        if (loginJson.isNullOrEmpty()) {
            Timber.e("Unable to generate login json")
            return LoginResult(
                success = false,
                details = details,
                errorMessage = context.getString(R.string.api_login_unable_to_encrypt_json)
            )
        }

        // The clock is started locally before the server is contacted; it is seeded from server
        // time once the reply is accepted.
        LoginUtil.startClockLocally(session)

        // Send the request to the server.
        // Unsuccessful responses are retried with an exponential delay; once the delay would exceed
        // MAX_DELAY_TIME the login fails. Network exceptions are retried without delay up to
        // MAX_RETRIES times.
        var numFailures = 0
        // retryDelay also acts as loop state: 0 means no backoff is pending, 1..MAX_DELAY_TIME
        // means the next attempt waits that long.
        var retryDelay = 0L
        var numRetries = 0
        var response: Response
        // Holds the last response; it is reset to null when an attempt throws, so after the loop
        // null means the last attempt ended in an exception.
        var loginResponse: Response? = null
        // Worked backoff: each non-2xx reply raises numRetries and sets the delay to
        // 1000·2^numRetries ms, giving waits of 2000, 4000, 8000, 16000 and 32000 ms. When the
        // sixth request also fails, the next delay would be 64000 ms, above MAX_DELAY_TIME, so the
        // login fails as a network error after about 62 s of waiting.
        do {
            try {
                Timber.i("Logging into server with $retryDelay ms delay")
                // The first attempt, and any attempt after an exception, sleeps 0 ms. An interrupt
                // here throws InterruptedException, which is not an IOException, so the login ends
                // at once.
                Thread.sleep(retryDelay)
                val lastResponse = networkClient.performRequest(
                    "doLogin.php",
                    session.appID,
                    loginJson
                )
                response = lastResponse
                loginResponse = lastResponse

                if (!response.isSuccessful && retryDelay > MAX_DELAY_TIME) {
                    Timber.e("Unable to connect to the server. Response code: ${response.code()}")
                    response.body()?.close()
                    return LoginResult(
                        success = false,
                        details = details,
                        networkError = true,
                        errorMessage = context.getString(R.string.api_error_network)
                    )
                }
                if (!response.isSuccessful && retryDelay <= MAX_DELAY_TIME) {
                    numRetries++
                    retryDelay = (1000 * 2.0.pow(numRetries)).toLong()
                    Timber.e("Unable to connect to the server. Response code: ${response.code()}, next retry delay: $retryDelay ms")
                    // The body of a failed response is closed here because it is never read; only
                    // a successful body is consumed after the loop.
                    response.body()?.close()
                    if (retryDelay > MAX_DELAY_TIME) {
                        return LoginResult(
                            success = false,
                            details = details,
                            networkError = true,
                            errorMessage = context.getString(R.string.api_error_network)
                        )
                    }
                }
                // The loop is left through this break on success, through a return, or when the
                // condition fails after an exception; so a loginResponse that is non-null after
                // the loop is always a successful one.
                if (response.isSuccessful) {
                    break
                }
            } catch (e: Exception) {
                logNetworkError(e)
                // SSLException, SocketTimeoutException and UnknownHostException are all
                // IOException subclasses, so any IOException counts here and resets the backoff,
                // making the next attempt immediate. Any other exception ends the login at once.
                if (e is SSLException || e is SocketTimeoutException ||
                    e is UnknownHostException || e is IOException
                ) {
                    // numFailures is never reset, so across one login at most MAX_RETRIES attempts
                    // may end in an exception. With 2, a second exception ends the loop with
                    // loginResponse null, even if backoff attempts came in between.
                    numFailures++
                    retryDelay = 0L
                    numRetries = 0
                    loginResponse = null
                } else {
                    return LoginResult(
                        success = false,
                        details = details,
                        networkError = e is SSLException || e is SocketTimeoutException ||
                                e is UnknownHostException || e is IOException,
                        errorMessage = context.getString(R.string.api_error_network)
                    )
                }
            }
        } while ((numFailures < MAX_RETRIES && retryDelay == 0L) || retryDelay in 1..MAX_DELAY_TIME)

        // This is null when the last attempt threw before a response was received.
        if (loginResponse == null) {
            return LoginResult(
                success = false,
                details = details,
                networkError = true,
                errorMessage = context.getString(R.string.api_error_network)
            )
        }

        // Send the response to the session so that it can update it's state
        val responseData = loginResponse.body()!!.bytes()
        // The session turns the raw reply into a receipt holding the status and login fields; the
        // same bytes are then decrypted separately for the JSON payload.
        val loginResultReceipt = SelrofenSession.activeSessionProcessLoginResult(responseData)

        // A null receipt or an error status skips to the final else branch.
        if (loginResultReceipt != null && !loginResultReceipt.statusCode.isError) {
            // This data is encrypted with the session key
            val payload = cipher.decipherSessionDataString(responseData, session.sessionKey)
            if (payload.isNullOrEmpty()) {
                Timber.e("Unable to decrypt server response")
                return LoginResult(
                    success = false,
                    details = details,
                    errorMessage = context.getString(R.string.api_error_unknown)
                )
            }

            // converting json to DoLoginResponse object
            val doLoginResponse = gson.fromJson(payload, DoLoginResponse::class.java)
            Timber.d("Parsed doLoginResponse: $doLoginResponse")

            // Set as soon as the reply is decrypted and parsed, before checks below that can still
            // fail the login; later login strings are built with this flag set.
            session.completedServerLogin = true

            // The token is stored only when the reply carries one. A changed token drops the
            // current Switchboard connection, which is connected again near the end unless an
            // update is required.
            val switchboardAuthToken = loginResultReceipt.switchboardToken
            if (!switchboardAuthToken.isNullOrEmpty()) {
                if (session.switchboardAuthToken != loginResultReceipt.switchboardToken) {
                    Timber.i("Disconnecting from switchboard because the auth token changed")
                    switchboardConnection.disconnect()
                }
                session.switchboardAuthToken = switchboardAuthToken
            }

            Timber.i("Setting user admin status to ${doLoginResponse.isAdmin}")
            session.isServerAdmin = doLoginResponse.isAdmin

            Timber.i("Setting user invite flag to ${doLoginResponse.allowNetworkInvites}")
            session.isAllowedToInvite = doLoginResponse.allowNetworkInvites

            Timber.i("Setting call api version to ${doLoginResponse.callApiVersion}")
            session.callApiVersion = doLoginResponse.callApiVersion

            Timber.i("Setting file api version to ${doLoginResponse.fileApiVersion}")
            session.fileApiVersion = doLoginResponse.fileApiVersion

            appClock.seed(loginResultReceipt.serverTime)
            LoginUtil.storeDifferentials(loginResultReceipt.serverTime)

            // Any positive flag fails the login. A value of exactly 2 also marks
            // needsReset. The admin, API versions and clock set above remain applied.
            if (loginResultReceipt.passwordChangeFlag > 0) {
                Timber.e("Login response has password change flag set to ${loginResultReceipt.passwordChangeFlag}")
                return LoginResult(
                    success = false,
                    details = details,
                    passwordChanged = true,
                    needsReset = loginResultReceipt.passwordChangeFlag == 2,
                    errorMessage = context.getString(R.string.api_login_password_changed)
                )
            }

            // Captured before permissions and network config are applied, so the proxy checks
            // further down know whether the proxy was already on when this login began.
            val wasProxyEnabled: Boolean = SelrofenProxyConfig.isProxyEnabled()
            val permissionsJson = loginResultReceipt.permissionsJson
            // A failure to apply the permissions is only logged; the login continues.
            val didUpdatePermissions = sessionManager.updateNetworkPermissions(permissionsJson, true)
            if (!didUpdatePermissions) {
                Timber.e("Unable to load new network permissions config")
            }

            val sharedPrefs = SharedPreferencesHelper.getSharedPreferences(context, "sso")
            val ssoNetworkID = sharedPrefs.getString("networkIdentifier", "")
            val loginServerID = loginResultReceipt.ssoMigrationData.companyID

            // True only when both IDs are present and differ in any way, case included. Example:
            // stored "Abc", server "abc" gives true.
            val compareIdWithNewStyle = !loginServerID.isNullOrEmpty() &&
                !ssoNetworkID.isNullOrEmpty() &&
                loginServerID != ssoNetworkID
            Timber.d("Local SSO CompanyID: $ssoNetworkID. Login response companyID: $loginServerID")

            if (loginResultReceipt.needsSSOMigration || compareIdWithNewStyle) {
                // If the loginServerID returned is the same as the ssoNetworkID we have on the device,
                // but case-sensitive differences are found instead, we should not migrate. Instead update the value locally for future use
                val needsCaseChange = loginServerID.equals(ssoNetworkID, true)
                // Example: stored "Abc", server "abc" match when case is ignored, so "abc" is
                // stored and no migration is started. If the server flags migration while the IDs
                // already match exactly, this branch also runs and rewrites the same value. Any
                // other difference returns a result carrying ssoMigrationData.
                if (needsCaseChange) {
                    Timber.w("Login response has the same companyID with a different case-style, updating it locally")
                    // commit writes synchronously, so the corrected ID is saved before the login
                    // either continues or fails.
                    sharedPrefs.edit().putString("networkIdentifier", loginServerID).commit()
                    // On the first login the corrected ID is kept and login continues. Otherwise
                    // the login fails with the fixed SelrofenAPICode(56).
                    if (!details.firstLogin) {
                        val migrationErrorCode = SelrofenAPICode(56)
                        return LoginResult(
                            success = false,
                            details = details,
                            errorMessage = migrationErrorCode.toString(context),
                            apiCode = migrationErrorCode
                        )
                    }
                } else {
                    Timber.e("Login response has migration to SSO flagged, triggering migration")
                    return LoginResult(
                        success = false,
                        details = details,
                        ssoMigrationData = loginResultReceipt.ssoMigrationData,
                        errorMessage = loginResultReceipt.statusCode.toString(context),
                        apiCode = loginResultReceipt.statusCode
                    )
                }
            }

            // SharedPreferences
            val editor = sharedPreferences.edit()

            // The forced suspension and lockout values from SelrofenConfig are copied into
            // preferences on every accepted login.
            editor.putLong(PREF_FORCE_ACCOUNT_SUSPENSION, SelrofenConfig.forceAccountSuspension)
            editor.putLong(PREF_FORCE_DEVICE_LOCKOUT, SelrofenConfig.forceDeviceLockout)

            // id_connect_required
            editor.putBoolean(PREF_ID_CONNECT_REQUIRED, doLoginResponse.isIDConnectRequired)

            // new_device_added
            editor.putBoolean(PREF_NEW_DEVICE_ADDED, loginResultReceipt.accountHasNewDevice())

            // update_available
            editor.putBoolean(PREF_UPDATE_AVAILABLE, loginResultReceipt.updateAvailable == 1)
            editor.putBoolean(PREF_UPDATE_REQUIRED, loginResultReceipt.updateRequired == 1)
            // When updateRequired is 1, the app's own current version is recorded; otherwise -1 is
            // stored.
            editor.putInt(
                PREF_UPDATE_VERSION,
                if (loginResultReceipt.updateRequired == 1)
                    SelrofenCore.getApplicationVersion().toInt()
                else -1
            )
            // The server message is only stored when no network invite is pending
            if (loginResultReceipt.networkInvitePending == 0 &&
                !loginResultReceipt.serverMessage.isNullOrEmpty()
            ) {
                // When nothing is stored, a message saved by an earlier login stays in place.
                editor.putString(
                    PREF_SERVER_MESSAGE,
                    loginResultReceipt.serverMessage
                )
            }
            // Written synchronously; PREF_UPDATE_REQUIRED is read back from these preferences near
            // the end to decide whether to connect to the Switchboard.
            editor.commit()

            // Successful login, so clear any records of failed logins.
            LockoutUtil.clearFailedLoginAttempts(context)
            // Both the online and offline failure counters are reset once the server has accepted
            // the login.
            LockoutUtil.clearFailedOfflineLoginAttempts(context)

            val selrofenS3AccessInfo = loginResultReceipt.selrofenS3AccessInfo
            // Set up from the receipt's storage access info and the payload's file server
            // settings, before unsent messages are resent at the end.
            fileManager.initialize(
                selrofenS3AccessInfo,
                doLoginResponse.usingLocalFileServer,
                doLoginResponse.fileServerRegion
            )

            // security group id
            val currentSecurityGroupId = session.settings.securityGroupID
            if (doLoginResponse.securityGroupID != currentSecurityGroupId) {
                Timber.i("Updating security group from $currentSecurityGroupId to ${doLoginResponse.securityGroupID}")
                session.settings.securityGroupID = doLoginResponse.securityGroupID
            }

            // quick responses
            if (doLoginResponse.groupLastModified != session.settings.quickResponsesTimestamp ||
                doLoginResponse.securityGroupID != currentSecurityGroupId
            ) {
                // RxJava's retry count starts at 1, so this makes at most three attempts.
                // SelrofenAPIException is never retried. On failure the stored timestamp is left
                // unchanged, so the next login tries again, and this login still succeeds.
                try {
                    Timber.i("Fetching quick responses because timestamp or security group changed")
                    val request = GetQuickResponsesRequest()
                    val quickResponsesFromRestAPI = networkClient.selrofenRestAPI
                        .getQuickResponses(request)
                        .retry { retryCount, throwable ->
                            retryCount < 3 && throwable !is SelrofenAPIException
                        }
                        .blockingGet()
                    Timber.i("Processing quick responses with timestamp: ${doLoginResponse.groupLastModified}")
                    // After the new quick responses are applied, the whole config is exported into
                    // the session settings together with the new timestamp.
                    SelrofenConfig.quickResponses = quickResponsesFromRestAPI.quickResponses
                    session.settings.quickResponsesTimestamp = doLoginResponse.groupLastModified
                    session.settings.appConfiguration = SelrofenConfig.exportConfig()
                } catch (e: Exception) {
                    Timber.e("Network error when refreshing quick responses")
                    logNetworkError(e)
                }
            }

            // security levels
            if (SelrofenConfig.isGuardEnabled()) {
                if (doLoginResponse.securityLevels != null) {
                    session.settings.setSecurityLevels(doLoginResponse.securityLevels)
                }
            } else {
                session.settings.clearSecurityLevels()
                Timber.d("Login response missing security levels, clearing security levels in db")
            }

            // Snapshot taken before the network config may be replaced; compared afterwards to
            // detect a changed proxy config.
            val oldProxyConfig = SelrofenProxyConfig.getProxyConfig()
            // Refreshes when the proxy is on outside warp mode with no config, or when the network
            // config timestamp or the security group changed.
            if ((SelrofenProxyConfig.isProxyEnabled() && !SelrofenCore.useWarpProxy && SelrofenProxyConfig.getProxyConfig().isEmpty()) ||
                loginResultReceipt.networkConfigTimestamp != session.settings.networkConfigTimestamp ||
                doLoginResponse.securityGroupID != currentSecurityGroupId
            ) {
                try {
                    Timber.i("Fetching network config because timestamp or security group changed")

                    // Only keep everything under the enterprise server host if an original
                    // service host is set.
                    var keepEnterpriseServer = false
                    if (SelrofenCore.isEnterprise()) {
                        val deviceConfig = SelrofenCore.getDeviceConfig()
                        val originalServerHost = deviceConfig.originalServiceHost
                        keepEnterpriseServer = !originalServerHost.isNullOrEmpty()
                    }
                    val request = GetNetworkConfigRequest(keepEnterpriseServer)

                    val newNetworkConfig = networkClient.selrofenRestAPI
                        .getNetworkConfig(request)
                        .retry { retryCount, throwable ->
                            val shouldRetry = retryCount < 3 && throwable !is SelrofenAPIException
                            if (shouldRetry) {
                                Timber.i("Retrying fetching network config")
                            }
                            shouldRetry
                        }
                        .blockingGet()
                    Timber.i("Processing network config with timestamp: ${loginResultReceipt.networkConfigTimestamp}")

                    // The timestamp is stored before the proxy config and server list are applied.
                    session.settings.networkConfigTimestamp = loginResultReceipt.networkConfigTimestamp

                    SelrofenProxyConfig.setProxyConfig(newNetworkConfig.proxyConfig)

                    if (SelrofenCore.isEnterprise()) {
                        val deviceConfig = SelrofenCore.getDeviceConfig()

                        Timber.d("Updating server list")
                        val oldHost = deviceConfig.activeServer.replace("https://", "")
                        val oldSslCerts = deviceConfig.sslKeys ?: arrayOf()
                        val serverList = newNetworkConfig.servers

                        // Need to update the list before determining whether or not
                        // we should rotate the host.
                        deviceConfig.setAvailableServers(
                            serverList,
                            newNetworkConfig.callingServers,
                            newNetworkConfig.certificates
                        )

                        // Pick a random server host if random servers are enabled or the current
                        // host is not in the server list.
                        val isCurrentHostValid = !SelrofenConfig.isRandomServersEnabled() &&
                            serverList.contains(deviceConfig.activeServer)
                        // Example: with random servers off and the active server in the list, it
                        // is kept; otherwise, with a non-empty list, a new value comes from
                        // randomValue, which is given the current server. An empty list keeps the
                        // current host.
                        if (serverList.isNotEmpty() && !isCurrentHostValid) {
                            Timber.i("Updating default server host to random value")
                            deviceConfig.activeServer = serverList.randomValue(deviceConfig.activeServer)!!
                        }
                        // The device config is saved whether or not the host changed.
                        deviceConfig.save(context)

                        val newHost = deviceConfig.activeServer.replace("https://", "")
                        // Only the part before ":" is compared, so a port change alone does not
                        // count: "host:443" and "host:8443" both give "host". Certificates are
                        // compared by content, and a null new key array differs from the empty
                        // array used for a missing old one.
                        val hostHasChanged = oldHost.substringBefore(":") != newHost.substringBefore(":")
                        val sslCertsHaveChanged = !oldSslCerts.contentEquals(deviceConfig.sslKeys)
                        if (hostHasChanged || sslCertsHaveChanged) {
                            Timber.i("Restarting networking and logging in again because the host changed: $hostHasChanged or certs changed: $sslCertsHaveChanged")
                            // Networking is restarted and a new login with default details is
                            // queued through login(). This code runs on the login thread, so that
                            // request is processed only after the current login returns; the
                            // current login continues meanwhile with its own result.
                            SelrofenCore.restartNetworking(true)
                            login(LoginDetails())
                                .subscribe({
                                    Timber.i("Finished logging in after server switch")
                                }, {
                                    Timber.e(it)
                                })
                        }
                    }
                } catch (e: Exception) {
                    Timber.e("Network error when refreshing network config")
                    logNetworkError(e)

                    // An API error from the server becomes a result carrying its code; any other
                    // failure in the block, including one while updating the server list, is
                    // reported as a network error.
                    if (e is SelrofenAPIException) {
                        val apiErrorCode = SelrofenAPICode(e.apiCode)
                        return LoginResult(
                            success = false,
                            details = details,
                            errorMessage = apiErrorCode.toString(context),
                            apiCode = apiErrorCode
                        )
                    }

                    return LoginResult(
                        success = false,
                        details = details,
                        networkError = true,
                        errorMessage = context.getString(R.string.api_error_network)
                    )
                }
            }

            // Four conditions are derived: forced but unsupported; config changed (outside warp
            // mode); forced now though off when the login began; on at the start but with no
            // config (outside warp mode). Example: wasProxyEnabled false and isForceEnabled() true
            // gives proxyForceEnabled.
            val proxyIsEnabled = SelrofenProxyConfig.isProxyEnabled()
            val proxyIsForced = SelrofenProxyConfig.isForceEnabled()
            val forcedIsUnSupported: Boolean = proxyIsForced && !SelrofenProxyConfig.isSupported()
            val proxyConfigChanged: Boolean =
                (
                    !SelrofenCore.useWarpProxy &&
                        proxyIsEnabled &&
                        !oldProxyConfig.contentEquals(SelrofenProxyConfig.getProxyConfig())
                    )
            val proxyForceEnabled = !wasProxyEnabled && proxyIsForced
            val proxyEnabledMissingConfig = wasProxyEnabled &&
                !SelrofenCore.useWarpProxy &&
                SelrofenProxyConfig.getProxyConfig().isEmpty()

            // Any one of them stops the login unless this is the first login and the proxy is
            // supported, in which case networking is restarted and the login goes on; a forced but
            // unsupported proxy therefore takes the failing branch. Before returning, the
            // Switchboard is disconnected, outstanding requests are cancelled and the four
            // conditions are passed back as woa flags.
            if (forcedIsUnSupported || proxyConfigChanged || proxyForceEnabled || proxyEnabledMissingConfig) {
                // Just restart for first time env setup
                if (details.firstLogin && SelrofenProxyConfig.isSupported()) {
                    SelrofenCore.restartNetworking(false)
                } else {
                    switchboardConnection.disconnect()
                    networkClient.cancelRequests()
                    return LoginResult(
                        success = false,
                        details = details,
                        woaForceEnabled = proxyForceEnabled,
                        woaDisabled = proxyEnabledMissingConfig,
                        woaUpdated = proxyConfigChanged,
                        woaUnsupported = forcedIsUnSupported
                    )
                }
            }

            // Check to see if the settings info needs to be updated.
            val previousNetworkName = session.settings.networkName
            val previousNetworkCode = session.settings.networkID
            val previousNetworkTimestamp = session.settings.networkInfoTimestamp
            val updatedNetworkCode = loginResultReceipt.selrofenLoginEnvInfo.network
            val updatedNetworkTimestamp = loginResultReceipt.networkInfoTimestamp
            Timber.i("Current network name: $previousNetworkName")
            Timber.i("Current network code: $previousNetworkCode")
            Timber.i("Current network timestamp: $previousNetworkTimestamp")
            Timber.i("Remote network code: $updatedNetworkCode")
            Timber.i("Remote network timestamp: $updatedNetworkTimestamp")

            // Directly update the network code if it hasn't been set yet
            if (previousNetworkCode.isNullOrEmpty()) {
                Timber.i("Updating initial network ID to $updatedNetworkCode")
                session.settings.networkID = updatedNetworkCode
                session.settings.save()
                session.user.networkID = updatedNetworkCode
                session.user.save()
            }
            // Perform a new network request if the network code mismatched or the timestamp on the
            // server is updated, or if the security group has changed
            if (previousNetworkName.isNullOrEmpty() ||
                previousNetworkCode != updatedNetworkCode ||
                updatedNetworkTimestamp > previousNetworkTimestamp ||
                doLoginResponse.securityGroupID != currentSecurityGroupId
            ) {
                Timber.d(
                    "Fetching network information. networkName: $previousNetworkName networkCode: " +
                            "$previousNetworkCode updatedNetworkCode: $updatedNetworkCode " +
                            "networkTimestamp: $previousNetworkTimestamp updatedNetworkTimestamp: $updatedNetworkTimestamp" +
                            "security group: $currentSecurityGroupId updatedSecurityGroup: ${doLoginResponse.securityGroupID}"
                )
                NetworkManagementService.handleGetNetworkInfo(updatedNetworkCode)
            }

            // pending network invite
            if (loginResultReceipt.networkInvitePending == 1 && !details.firstLogin) {
                Timber.i("Fetching pending network invites")
                NetworkManagementService.fetchInvites(context)
            }

            // check for an available contact backup
            if (!details.firstLogin || !details.didSyncContactBackup) {
                Timber.d("Checking for available contact backup")
                GetContactBackupService.getContactBackup(context, loginResultReceipt.backupTimestamp, !details.firstLogin, false)
            }

            // start contact finder
            if (session.settings.isFriendFinderEnabled) {
                Timber.i("Starting Contact Finder")
                // A failure to start the contact finder is logged and does not affect the login.
                try {
                    ContactFinderService.start(context, maxUploadSize = loginResultReceipt.maxScan)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }

            // An ID of 0 or less disables the check. Example: server ID 7 with active local IDs
            // [3, 5] counts as missing; breadcrumbs for active and inactive keys are added and a
            // report is sent, yet the login still succeeds with invalidFallbackKey set.
            val activeFallbackKeys = session.keyPairFactory.getActiveFallbackKeys()
            val activeFallbackKeyIDs = activeFallbackKeys.map { it.identifier }
            val isFallbackKeyMissing = doLoginResponse.lastKnownFallbackKeyID > 0 &&
                !activeFallbackKeyIDs.contains(doLoginResponse.lastKnownFallbackKeyID)
            if (isFallbackKeyMissing) {
                Timber.e("User's fallback key is broken on the server")
                val fallbackKey = session.keyPairRepository.getFallbackKey()
                val inactiveKeys = session.keyPairRepository.getAllFallbackKeys().filter { !activeFallbackKeyIDs.contains(it.identifier) }

                if (activeFallbackKeys.isNotEmpty()) {
                    SelrofenBugReporter.addBreadcrumb("Active fallback keys: ")
                    activeFallbackKeys.forEach {
                        SelrofenBugReporter.addBreadcrumb("$it")
                    }
                }

                if (inactiveKeys.isNotEmpty()) {
                    SelrofenBugReporter.addBreadcrumb("Inactive fallback keys: ")
                    inactiveKeys.forEach {
                        SelrofenBugReporter.addBreadcrumb("$it")
                    }
                }

                val msg = "User ${session.usernameHash} fallback key does not match the " +
                    "server for app ${session.appID}. Server fallback: ${doLoginResponse.lastKnownFallbackKeyID}, " +
                    "local fallback: $fallbackKey"
                SelrofenBugReporter.report(Exception(msg), Severity.ERROR)
            }

            // generate new key pairs
            if (!SelrofenCore.useUpdatedKeyPairLogic) {
                // Rotation happens only with the older key-pair logic, like the delete step
                // earlier.
                Timber.i("Rotating KeyPairs")
                session.keyPairFactory.rotateKeyPairs(0)
            }

            // user-status-refresh-interval
            Timber.i("Updating user status refresh interval to ${doLoginResponse.userStatusRefreshInterval} seconds")
            // The payload value is taken as seconds.
            session.userStatusManager.setRefreshInterval(TimeUnit.SECONDS, doLoginResponse.userStatusRefreshInterval)

            // Now that everything is in a ready state, we can connect to the Switchboard
            if (!sharedPreferences.getBoolean(PREF_UPDATE_REQUIRED, false)) {
                Timber.i("Connecting to Switchboard")
                switchboardConnection.connect(pushToken)
            }

            // Handle pending actions
            Timber.d("Pending actions: ${doLoginResponse.pendingActions}")
            // Pending actions are optional; each one present is forwarded to the notification
            // manager as an event. supportsMessageBackup counts only when it is exactly 1.
            doLoginResponse.pendingActions?.deviceSyncAction?.let {
                val supportsMessageBackup = it.supportsMessageBackup == 1
                val event = DeviceAddEvent(true, supportsMessageBackup)
                SelrofenCore.getNotificationManager().notify(event)
            }
            doLoginResponse.pendingActions?.atoAction?.let {
                val code = it.code
                val hideRequest = it.hideRequest
                val event = AtoEvent(code, hideRequest, 0)
                SelrofenCore.getNotificationManager().notify(event)
            }

            // Convo backups are fetched only on a first login that has not synced them yet.
            if (details.firstLogin && !details.didSyncConvoBackup) {
                Timber.i("Fetching convo backup")
                GetConvoBackupService.fetchConvoBackups(context)
            }

            // Cleanup and start uploading messages
            SelrofenMessage.cleanAllMessagePendingActions()
            messageRepository.getUnsentScreenshotMessages()
                .toList()
                .blockingGet()
                .forEach {
                    UploadMessageService.resendMessage(context, it.getVGroupId(), it.getID())
                }

            // Finished refreshing, update the users
            session.userStatusManager.refreshOutdatedUsers {
                Timber.i("Finished refreshing outdated users")
            }

            Timber.i("Successfully finished logging in")

            // needsIDConnect carries the same payload value written to PREF_ID_CONNECT_REQUIRED.
            return LoginResult(
                success = true,
                details = details,
                needsIDConnect = doLoginResponse.isIDConnectRequired,
                invalidFallbackKey = isFallbackKeyMissing
            )
        } else {
            // A null receipt means the session could not process the reply; otherwise the error
            // status is returned with its API code and message.
            if (loginResultReceipt == null) {
                Timber.e("Unable to process server response")
                return LoginResult(
                    success = false,
                    details = details,
                    errorMessage = context.getString(R.string.api_error_unknown)
                )
            }
            Timber.e("Unable to process server response, error code: ${loginResultReceipt.statusCode.value}")
            return LoginResult(
                success = false,
                details = details,
                errorMessage = loginResultReceipt.statusCode.toString(context),
                apiCode = loginResultReceipt.statusCode
            )
        }
    }

    /**
     * Preference keys written or read during login, plus the limits of the request retry loop.
     */
    companion object {
        const val PREF_DEVICE_IS_NEW = "device_is_new"
        const val PREF_FORCE_ACCOUNT_SUSPENSION = "forceAccountSuspensionValue"
        const val PREF_FORCE_DEVICE_LOCKOUT = "forceDeviceLockoutValue"
        const val PREF_GCM_TOKEN = "pref_GCMToken"
        const val PREF_ID_CONNECT_REQUIRED = "idConnectRequired"
        const val PREF_NEW_DEVICE_ADDED = "new_device_added"
        const val PREF_SERVER_MESSAGE = "server_message"
        const val PREF_UPDATE_AVAILABLE = "update_available"
        const val PREF_UPDATE_REQUIRED = "update_required"
        const val PREF_UPDATE_VERSION = "update_version"

        /**
         * Number of attempts that may end in an exception within one login before it fails.
         */
        private const val MAX_RETRIES = 2
        /**
         * Largest backoff delay still waited for; doubling from 2000 ms, the last wait allowed is
         * 32000 ms.
         */
        private const val MAX_DELAY_TIME = 32000 // Milliseconds
    }
}
