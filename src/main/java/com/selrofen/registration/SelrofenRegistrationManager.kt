/*
 * Registers users and devices in two phases. First, one of four initialize overloads builds a
 * crypto context from a new username, a Base32 recovery key, password-protected recovery data or
 * cached root keys, and derives user and device payloads from it. Then the register, add-device
 * and reset calls send those payloads to the REST API, and on success initializeLocalDevice
 * encrypts local secrets, saves the username and opens a session. The three lateinit fields are
 * the state these calls share, so a successful initialize must come first. Register, add-device
 * and reset each come as a Single that reports a RegistrationResult and as a Completable that
 * errors instead.
 */
package com.selrofen.registration

import android.content.Context

import com.lanbetro.R
import com.lanbetro.SelrofenCore
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.networking.requests.ProvisionUserService
import com.lanbetro.networking.requests.RegistrationService
import com.lanbetro.registration.ProvisionUserDetails
import com.lanbetro.registration.RegistrationDetails
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenAccount
import com.lanbetro.selrofen.SelrofenKeyPair
import com.selrofen.crypto.ContextGenResult
import com.selrofen.crypto.RootKeys
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.SelrofenAPIException
import com.selrofen.networking.model.AddDeviceRequest
import com.selrofen.networking.model.CheckAccountRequest
import com.selrofen.networking.model.CheckAccountResponse
import com.selrofen.networking.model.CreateAccountRequest
import com.selrofen.networking.model.CreateProNetworkRequest
import com.selrofen.networking.model.CreateProNetworkResponse
import com.selrofen.networking.model.IsEmailVerifiedRequest
import com.selrofen.networking.model.IsEmailVerifiedResponse
import com.selrofen.networking.model.ProvisionSSOUserRequest
import com.selrofen.networking.model.ProvisionSSOUserResponse
import com.selrofen.networking.model.ResetAccountRequest
import com.selrofen.registration.model.DeviceData
import com.selrofen.registration.model.ECKeyData
import com.selrofen.registration.model.UserData
import com.selrofen.sdk.SelrofenCipher
import com.selrofen.sdk.SelrofenContextFactory
import com.selrofen.sdk.SelrofenDevice
import com.selrofen.sdk.SelrofenKeyGenerator
import com.selrofen.sdk.SelrofenProduct
import com.selrofen.session.SessionManager
import com.selrofen.util.logNetworkError
import com.selrofen.util.toSelrofenAPICode
import com.selrofen.utils.Base32Utils
import com.selrofen.utils.Base64Utils
import com.selrofen.utils.HexUtils

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.security.SecureRandom
import java.util.Locale

import timber.log.Timber

/**
 * Holds the crypto context and the payloads derived from it between initialize and the network
 * calls. Because the fields are mutable and not synchronized, one instance serves one registration
 * flow.
 */
class SelrofenRegistrationManager(
    private val context: Context,
    private val product: SelrofenProduct,
    private val device: SelrofenDevice,
    private val cipher: SelrofenCipher,
    private val keyGenerator: SelrofenKeyGenerator,
    private val cryptoContextFactory: SelrofenContextFactory,
    private val networkClient: NetworkClient,
    private val sessionManager: SessionManager
) : RegistrationManager {

    /**
     * Built by init from cryptoContext. It is assigned only after cryptoContext has been set, so
     * when userData is initialized, cryptoContext is too.
     */
    private lateinit var userData: UserData
    /**
     * Assigned only when generateDeviceData succeeds. If user generation succeeds but device
     * generation fails, userData can be initialized while this is not.
     */
    private lateinit var deviceData: DeviceData
    /**
     * Set by whichever initialize overload ran last. generateRecoveryKey, generateRootKeys and
     * initializeLocalDevice all read it.
     */
    private lateinit var cryptoContext: ContextGenResult


    /**
     * Creates a brand-new context for a fresh account. Every overload lowercases the username with
     * Locale.ROOT so the same input yields the same context whatever the device locale is (for
     * example, "Alice" becomes "alice" even under a Turkish locale).
     */
    override fun initialize(username: String): Boolean {
        Timber.i("Generating crypto context using username")

        // A null context returns false at once, and init is skipped.
        cryptoContext =
            cryptoContextFactory.generateNewUserContext(username.toLowerCase(Locale.ROOT))
                ?: return false

        // The original casing is passed on, but init lowercases it again before hashing, so the
        // stored username is always lowercase.
        return init(username)

    }


    /**
     * Generate a crypto context from recovery key and data
     *
     * @param username the username of the user
     * @param recoveryKey in Base32 encoding
     * @param recoveryData in Base64 encoding
     * @return true if initialized was successful
     */
    override fun initialize(
        username: String,
        recoveryKey: String,
        recoveryData: String
    ): Boolean {
        Timber.i("Generating crypto context using recovery data")


        // The recovery key is decoded as Base32 here, matching what generateRecoveryKey produces,
        // while the recovery data is Base64.
        cryptoContext = cryptoContextFactory.generateContextFromAccountRecoveryData(
            username.toLowerCase(Locale.ROOT),
            Base32Utils.fromBase32(recoveryKey),
            Base64Utils.fromBase64(recoveryData)
        ) ?: return false


        return init(username)

    }


    /**
     * Generate a crypto context from password protected recovery data
     *
     * @param username the username of the user
     * @param password a password for encrypting the recovery data
     * @param recoveryKey in Base64 encoding
     * @param recoveryData in Base64 encoding
     * @return true if initialized was successful
     */
    override fun initialize(
        username: String,
        password: String,
        recoveryKey: String,
        recoveryData: String
    ): Boolean {
        Timber.i("Generating crypto context using password protected recovery data")

        // Unlike the overload above, both the recovery key and the recovery data are Base64 here.
        cryptoContext = cryptoContextFactory.generateContextFromPassword(
            username.toLowerCase(Locale.ROOT),
            password,
            Base64Utils.fromBase64(recoveryKey),
            Base64Utils.fromBase64(recoveryData)
        ) ?: return false

        return init(username)

    }


    /**
     * Generate a crypto context from root keys
     *
     * @param username the username of the user
     * @param rootKeys root encoded root keys blob
     * @return true if initialized was successful
     */
    override fun initialize(
        username: String,
        rootKeys: ByteArray
    ): Boolean {
        Timber.i("Generating crypto context using root keys")

        // The blob is expected in the form generateRootKeys serializes.
        cryptoContext =
            cryptoContextFactory.generateContextFromCachedRootKeys(
                username.toLowerCase(Locale.ROOT), rootKeys
            ) ?: return false

        return init(username)

    }

    /**
     * Generate a recovery key for cloud storage
     * Must be initialized using #initialize
     *
     * @return the Base32 encoded recovery key, or an empty string if not initialized
     */
    override fun generateRecoveryKey(): String {
        // The guard lets a caller ask for the key before a successful initialize without an
        // UninitializedPropertyAccessException.
        if (!this::cryptoContext.isInitialized) {
            return ""
        }

        // Serializes the context's recovery key and Base32-encodes it, which is the form the
        // recovery-data initialize overload decodes.
        return Base32Utils.toBase32String(cryptoContext.recoveryKey.serialize())
    }


    /**
     * Generate an encoded root key blob for local storage
     * Must be initialized using #initialize
     *
     * @return the serialized root keys, or an empty array if not initialized
     */
    override fun generateRootKeys(): ByteArray {
        if (!this::cryptoContext.isInitialized) {
            return ByteArray(0)
        }

        // The same bytes are also stored inside UserData and inside the SelrofenAccount built by
        // generateLegacyAccount.
        return cryptoContext.rootKeys.serialize()
    }


    /**
     * A plain pass-through that needs no initialize call. Any error reaches the subscriber
     * unchanged.
     */
    override fun checkUserStatus(username: String): Single<CheckAccountResponse> {
        return networkClient.selrofenRestAPI
            .checkAccount(CheckAccountRequest(username))
    }


    override fun createNewNetwork(username: String): Single<CreateProNetworkResponse> {
        return networkClient.selrofenRestAPI
            .createProNetwork(CreateProNetworkRequest(username))
    }


    /**
     * The request takes the transaction ID first and the username second, the reverse of this
     * method's parameters.
     */
    override fun isEmailVerified(username: String, transactionID: String): Single<IsEmailVerifiedResponse> {
        return networkClient.selrofenRestAPI
            .isEmailVerified(IsEmailVerifiedRequest(transactionID, username))
    }


    override fun provisionSSOUser(
        companyID: String,
        accessToken: String,
        refreshToken: String?,
        idToken: String?
    ): Single<ProvisionSSOUserResponse> {

        // The registration token is sent only when a device config is already stored. Otherwise
        // the request carries null in that slot.
        val regToken = when (SelrofenCore.getDeviceConfig().exists()) {
            true -> SelrofenCore.getDeviceConfig().registrationToken
            false -> null
        }

        val request = ProvisionSSOUserRequest(
            companyID,
            accessToken,
            refreshToken,
            idToken,
            regToken
        )

        return networkClient.selrofenRestAPI
            .provisionSSOUser(request)
    }


    /**
     * Single.create runs the synchronous legacy service only at subscription, on the subscriber's
     * scheduler. A throw inside it is delivered as onError.
     */
    override fun provisionLegacy(provisionUserDetails: ProvisionUserDetails): Single<ProvisionUserService.Event> =
        Single.create { it.onSuccess(ProvisionUserService.provisionUser(context, provisionUserDetails, networkClient)) }


    override fun registerLegacy(registrationDetails: RegistrationDetails): Single<RegistrationService.Event> =
        Single.create { it.onSuccess(RegistrationService.registerUser(context, registrationDetails, networkClient)) }


    /**
     * Creates the account with the full user payload. This variant never errors: every outcome,
     * including network failures, arrives as a RegistrationResult through onSuccess.
     */
    override fun registerNewUser(
        transactionID: String?,
        username: String
    ): Single<RegistrationResult> {
        // The inner subscription is not linked to the outer emitter, so disposing the returned
        // Single does not cancel the request.
        return Single.create { sub ->


            Timber.i("Registering new user")
            Timber.d("username: $username, transactionID: $transactionID")

            // This reads userData and deviceData directly, so calling it before a successful
            // initialize throws inside Single.create, and the subscriber gets onError.
            val request = CreateAccountRequest(
                userData.toUser(),
                deviceData.toDevice(),
                transactionID
            )

            networkClient.selrofenRestAPI
                .createAccount(request)
                .observeOn(Schedulers.io())
                .subscribe({
                    Timber.d("Generating local information")
                    // The server call has succeeded at this point, so a false here means the
                    // account exists remotely but no local session was created.
                    val result = when (initializeLocalDevice(cryptoContext, userData, deviceData)) {
                        true -> RegistrationResult(true)
                        false -> RegistrationResult(
                            false,
                            context.getString(R.string.api_registration_unable_to_generate_account)
                        )
                    }

                    sub.onSuccess(result)
                }, {
                    // The error is logged before it is classified, so it is logged whether or not
                    // it is a SelrofenAPIException.
                    logNetworkError(it)
                    when (it) {
                        is SelrofenAPIException -> {
                            // A SelrofenAPIException carries a server code, so the result includes
                            // both the code and its localized text. Other errors only get the
                            // generic network message.
                            SelrofenAPICode(it.apiCode).apply {
                                sub.onSuccess(RegistrationResult(false, toString(context), this))
                            }
                        }
                        else -> {
                            sub.onSuccess(
                                RegistrationResult(
                                    false,
                                    context.getString(R.string.api_error_network)
                                )
                            )
                        }
                    }

                })
        }
    }


    /**
     * The Completable form reports failures as errors. RegistrationException is thrown for a
     * missing context or failed local setup, and network errors pass through flatMap.
     */
    override fun registerNewUser(transactionID: String?): Completable {

        return Single.just(transactionID)
            .doOnSuccess {
                // Throwing inside doOnSuccess turns the Single into an error before any request is
                // built, so nothing is sent without both payloads.
                if (!this::userData.isInitialized || !this::deviceData.isInitialized) {
                    throw RegistrationException(context.getString(R.string.api_registration_context_not_initialized))
                }
            }
            .map { CreateAccountRequest(userData.toUser(), deviceData.toDevice(), transactionID) }
            .flatMap { networkClient.selrofenRestAPI.createAccount(it) }
            .doOnSuccess {
                // Success here is the createAccount Single emitting, and the response body is not
                // inspected.
                if (!initializeLocalDevice(cryptoContext, userData, deviceData))
                    throw RegistrationException(context.getString(R.string.api_registration_unable_to_generate_account))
            }
            .ignoreElement()

    }


    /**
     * Only the username hash is sent because the account already exists. An apiCode of 0 means
     * success, and any other code is mapped by toSelrofenAPICode into a failed result.
     */
    override fun registerNewDevice(transactionID: String, username: String): Single<RegistrationResult> {

        // Success is decided by the response's apiCode, not only by the absence of a stream error,
        // unlike registerNewUser.
        return Single.create { sub ->
            Timber.i("Registration new device")
            Timber.d("username: $username, transactionID: $transactionID")

            // Only the account identifier and the new device payload are sent. The root signing
            // keys and the recovery material in userData stay local.
            val request = AddDeviceRequest(
                userData.usernameHash,
                deviceData.toDevice(),
                transactionID
            )

            networkClient.selrofenRestAPI
                .addNewDevice(request)
                .observeOn(Schedulers.io())
                .subscribe({
                    Timber.i("Received API code response: ${it.apiCode}")
                    when (it.apiCode) {
                        // Only code 0 goes on to local setup. The same local setup as account
                        // creation follows, so the new device gets its own session.
                        0 -> {

                            Timber.d("Generating local information")
                            val result =
                                when (initializeLocalDevice(cryptoContext, userData, deviceData)) {
                                    true -> RegistrationResult(true)
                                    false -> RegistrationResult(
                                        false,
                                        context.getString(R.string.api_registration_unable_to_generate_account)
                                    )
                                }

                            sub.onSuccess(result)
                        }
                        else -> it.toSelrofenAPICode().apply {
                            sub.onSuccess(
                                RegistrationResult(
                                    false,
                                    toString(context),
                                    this
                                )
                            )
                        }
                    }
                }, {
                    logNetworkError(it)
                    // Unlike registerNewUser, every stream error here, including API exceptions,
                    // collapses to the generic network message with no code.
                    sub.onSuccess(RegistrationResult(false, context.getString(R.string.api_error_network)))
                })
        }

    }


    /**
     * Mirrors the Completable registerNewUser. The addNewDevice response's apiCode is not checked
     * here, so a non-zero code still goes on to local setup.
     */
    override fun registerNewDevice(transactionID: String): Completable {

        return Single.just(transactionID)
            .doOnSuccess {
                if (!this::userData.isInitialized || !this::deviceData.isInitialized) {
                    throw RegistrationException(context.getString(R.string.api_registration_context_not_initialized))
                }
            }
            .map { AddDeviceRequest(userData.usernameHash, deviceData.toDevice(), transactionID) }
            .flatMap { networkClient.selrofenRestAPI.addNewDevice(it) }
            .doOnSuccess {
                if (!initializeLocalDevice(cryptoContext, userData, deviceData))
                    throw RegistrationException(context.getString(R.string.api_registration_unable_to_generate_account))
            }
            .ignoreElement()
    }

    /**
     * Sends the full user and device payloads, like account creation, and handles the reply with
     * the same apiCode 0 check as registerNewDevice.
     */
    override fun resetAccount(transactionID: String, username: String): Single<RegistrationResult> {

        return Single.create { sub ->

            Timber.i("Resetting user")
            Timber.d("username: $username, transactionID: $transactionID")

            // Like the other Single variants, this uses the lateinit fields without a guard, so an
            // uninitialized manager surfaces as onError.
            val request = ResetAccountRequest(
                userData.toUser(),
                deviceData.toDevice(),
                transactionID
            )

            networkClient.selrofenRestAPI
                .resetAccount(request)
                .observeOn(Schedulers.io())
                .subscribe({
                    Timber.i("Received API code response: ${it.apiCode}")
                    when (it.apiCode) {
                        0 -> {

                            Timber.d("Generating local information")
                            // A reset that succeeds remotely but fails here leaves the server
                            // holding the new keys without a local session.
                            val result =
                                when (initializeLocalDevice(cryptoContext, userData, deviceData)) {
                                    true -> RegistrationResult(true)
                                    false -> RegistrationResult(
                                        false,
                                        context.getString(R.string.api_registration_unable_to_generate_account)
                                    )
                                }

                            sub.onSuccess(result)
                        }
                        else -> it.toSelrofenAPICode().apply {
                            sub.onSuccess(
                                RegistrationResult(
                                    false,
                                    toString(context),
                                    this
                                )
                            )
                        }
                    }
                }, {
                    logNetworkError(it)
                    // Every failure of the reset request is reported with the generic network text
                    // and no API code.
                    sub.onSuccess(RegistrationResult(false, context.getString(R.string.api_error_network)))
                })
        }
    }


    /**
     * Follows the same guard, request and local-setup sequence as the other Completable variants,
     * using resetAccount.
     */
    override fun resetAccount(transactionID: String): Completable {

        return Single.just(transactionID)
            .doOnSuccess {
                if (!this::userData.isInitialized || !this::deviceData.isInitialized) {
                    throw RegistrationException(context.getString(R.string.api_registration_context_not_initialized))
                }
            }
            .map { ResetAccountRequest(userData.toUser(), deviceData.toDevice(), transactionID) }
            .flatMap { networkClient.selrofenRestAPI.resetAccount(it) }
            .doOnSuccess {
                // Local setup failure becomes an error only after the server has accepted the
                // reset.
                if (!initializeLocalDevice(cryptoContext, userData, deviceData))
                    throw RegistrationException(context.getString(R.string.api_registration_unable_to_generate_account))
            }
            .ignoreElement()

    }


    /**
     * Returns true only when both payloads were built. Each is assigned as soon as it exists, so
     * on a later failure earlier fields can keep values from a previous run.
     */
    private fun init(username: String): Boolean {
        generateUserData(cryptoContext, username.toLowerCase(Locale.ROOT))?.apply {
            userData = this
            generateDeviceData(cryptoContext)?.also {
                deviceData = it
                // This non-local return exits init from inside the also lambda, so the false below
                // runs only when either generator returned null.
                return true
            }
        }

        return false

    }


    /**
     * The parameter named context is the ContextGenResult and shadows the Android Context field
     * throughout this method.
     */
    private fun generateUserData(context: ContextGenResult, username: String): UserData? {
        Timber.i("Generating new user")
        val hash =
            cipher.generateUsernameHash(username) ?: return null.also { Timber.e("Unable to generate username hash") }

        // Carries the root signing key pair, the serialized recovery key, the recovery blob from
        // makeRecovery and the serialized root keys. registerNewUser and resetAccount send this
        // through toUser.
        return UserData(
            product.type.id,
            username,
            hash,
            context.ctx.idChain.root.sigKey.pubData,
            context.ctx.idChain.root.sigKey.priData,
            context.recoveryKey.serialize(),
            context.makeRecovery(),
            context.rootKeys.serialize()
        )

    }


    /**
     * Runs four fallible steps in a fixed order: encrypt the description, hash it, create a
     * refresh key and create the first ephemeral key pair. The first null logs and returns null,
     * so no partial DeviceData is ever built.
     */
    private fun generateDeviceData(context: ContextGenResult): DeviceData? {
        Timber.i("Generating new device")

        // cipherRemote is applied to the description bytes, while the hash below is computed from
        // the plain string.
        val encrypedDeviceDescription = context.ctx.cipherRemote(device.description.toByteArray())?.serialize()
        if(encrypedDeviceDescription == null) {
            Timber.e("Unable to encrypt device description")
            return null
        }


        val deviceHash = cipher.generateExternalHash(device.description)
        if(deviceHash == null) {
            Timber.e("Unable to generate device description hash. Description: ${device.description}")
            return null
        }

        val refreshKey = keyGenerator.generateRandomCipherKey()
        if(refreshKey == null) {
            Timber.e("Unable to generate random device refresh key")
            return null
        }

        // The log below gives 100000 as the identifier for this key pair.
        val initialKeyPair = keyGenerator.generateEphemeralKeyPair(context.ctx, 100000)
        if(initialKeyPair == null) {
            Timber.e("Unable to generate initial keypair with ID: 100000")
            return null
        }

        // The identifier, both key halves and the signature are kept so that
        // generateInitialKeyPair can later encrypt this same pair for local storage.
        val fallbackKey =
            ECKeyData(
                initialKeyPair.identifier.toLong(),
                initialKeyPair.ecKey.pubData,
                initialKeyPair.ecKey.priData,
                initialKeyPair.signature.serialize()
            )

        // The node (device) signing key and its signature come from the context's identity chain,
        // not from the root key pair used in UserData.
        return DeviceData(
            context.ctx.devInfo.srvCommId,
            context.ctx.devInfo.msgProtoId,
            context.ctx.idChain.node.identifier,
            context.ctx.idChain.node.sigKey.pubData,
            context.ctx.idChain.node.sigKey.priData,
            context.ctx.idChain.node.signature.serialize(),
            refreshKey.serialize(),
            fallbackKey,
            encrypedDeviceDescription,
            deviceHash
        )

    }


    /**
     * Internal rather than private so it can be reached within the module. All three register,
     * add-device and reset paths call it after a successful server response.
     */
    internal fun initializeLocalDevice(
        contextResult: ContextGenResult,
        user: UserData,
        device: DeviceData
    ): Boolean {
        Timber.i("Generating encrypted storage keys")

        // The serialized storage keys become the session's key blob. dbKey is the hex form of only
        // the local storage key.
        val cryptoKeyBlob = contextResult.ctx.storageKeys.serialize()
        val dbKey = HexUtils.toHexString(contextResult.ctx.storageKeys.local.serialize())
        val rootKeys = contextResult.rootKeys
        // Both derivations run before anything is written, so a null from either returns false
        // with preferences and session untouched.
        val legacyAccount = generateLegacyAccount(contextResult, user, device, rootKeys) ?: return false
        val initialKeyPair = generateInitialKeyPair(contextResult, device.initialFallbackKey) ?: return false


        Timber.i("Saving account username")
        // commit writes synchronously and its boolean result is ignored. The username stored is
        // the lowercased one from generateUserData.
        SharedPreferencesHelper.getDefaultSharedPreferences(context)
            .edit()
            .putString("accountUsername", user.username).commit()

        Timber.i("Creating SelrofenSession")
        // The method's result is whatever createSession returns, so true means a session now
        // exists for this account.
        return sessionManager.createSession(
            dbKey,
            cryptoKeyBlob,
            legacyAccount,
            initialKeyPair
        )


    }


    /**
     * Encrypts four secrets with cipherLocal: the username bytes, the hex form of the device
     * appID, the node private signing key and the root private signing key. Any serialize
     * returning null aborts with null.
     */
    private fun generateLegacyAccount(
        contextResult: ContextGenResult,
        user: UserData,
        device: DeviceData,
        rootKeys: RootKeys
    ): SelrofenAccount? {

        Timber.d("Generating usernameSecure")
        val usernameSecure = contextResult.ctx.cipherLocal(user.username.toByteArray()).serialize() ?: return null

        Timber.d("Generating appIDSecure")
        val appIdSecure =
            contextResult.ctx.cipherLocal(HexUtils.toHex(device.appID)).serialize() ?: return null

        Timber.d("Generating ePrivateKey")
        val ePrivateKey =
            contextResult.ctx.cipherLocal(contextResult.ctx.idChain.node.sigKey.priData)
                .serialize() ?: return null

        Timber.d("Generating userSigningKey")
        val userSigningKey =
            contextResult.ctx.cipherLocal(contextResult.ctx.idChain.root.sigKey.priData)
                .serialize() ?: return null

        // nextInt(900000) returns 0 to 899999, so the value lies between 100000 and 999999. For
        // example, a draw of 42 gives 100042. It is therefore always six digits.
        val fakeUserID = 100000L + SecureRandom().nextInt(900000) // must start with 1

        Timber.d("Generating SelrofenAccount")
        // The refresh key is taken from DeviceData already serialized and is not wrapped again
        // with cipherLocal. The seventh argument is always null.
        return SelrofenAccount(
            usernameSecure,
            appIdSecure,
            device.refreshKey,
            ePrivateKey,
            fakeUserID,
            userSigningKey,
            null,
            rootKeys.serialize()
        )
    }

    /**
     * Encrypts both halves of the fallback key produced in generateDeviceData. If either
     * encryption yields null, there is no key pair and local setup fails.
     */
    private fun generateInitialKeyPair(
        contextResult: ContextGenResult,
        fallackKey: ECKeyData
    ): SelrofenKeyPair? {
        Timber.d("Encrypting initial fallback public key")
        val publicKey = contextResult.ctx.cipherLocal(fallackKey.publicKey) ?: return null

        Timber.d("Encrypting initial fallback private key")
        val privateKey = contextResult.ctx.cipherLocal(fallackKey.privateKey) ?: return null

        // The stored identifier is the one from ECKeyData, so it matches the key pair ID used when
        // the device data was generated.
        return SelrofenKeyPair(true, fallackKey.id, privateKey.serialize(), publicKey.serialize())
    }


}
