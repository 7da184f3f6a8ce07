package com.selrofen.registration

import com.lanbetro.networking.requests.ProvisionUserService
import com.lanbetro.networking.requests.RegistrationService
import com.lanbetro.registration.ProvisionUserDetails
import com.lanbetro.registration.RegistrationDetails
import com.selrofen.networking.model.CheckAccountResponse
import com.selrofen.networking.model.CreateProNetworkResponse
import com.selrofen.networking.model.IsEmailVerifiedResponse
import com.selrofen.networking.model.ProvisionSSOUserResponse

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * Creates the crypto context of a new account or device and registers it with the server.
 * One of the initialize overloads must succeed before keys are generated or anything is
 * registered.
 */
interface RegistrationManager {

    /**
     * Generate a new crypto context for a new user
     *
     * @return true if initialized was successful
     */
    fun initialize(username: String): Boolean

    /**
     * Generate a crypto context from recovery key (Base32) and data (Base64)
     */
    fun initialize(username: String, recoveryKey: String, recoveryData: String): Boolean

    /**
     * Generate a crypto context from password protected recovery data (key and data in Base64)
     */
    fun initialize(username: String, password: String, recoveryKey: String, recoveryData: String): Boolean

    /**
     * Generate a crypto context from root keys
     */
    fun initialize(username: String, rootKeys: ByteArray): Boolean

    /**
     * @return the Base32 encoded recovery key, or an empty string if not initialized
     */
    fun generateRecoveryKey(): String

    /**
     * @return the serialized root keys, or an empty array if not initialized
     */
    fun generateRootKeys(): ByteArray

    fun checkUserStatus(username: String): Single<CheckAccountResponse>

    fun createNewNetwork(username: String): Single<CreateProNetworkResponse>

    fun isEmailVerified(username: String, transactionID: String): Single<IsEmailVerifiedResponse>

    fun provisionSSOUser(
        companyID: String,
        accessToken: String,
        refreshToken: String?,
        idToken: String?
    ): Single<ProvisionSSOUserResponse>

    fun provisionLegacy(provisionUserDetails: ProvisionUserDetails): Single<ProvisionUserService.Event>

    fun registerLegacy(registrationDetails: RegistrationDetails): Single<RegistrationService.Event>

    fun registerNewUser(transactionID: String?, username: String): Single<RegistrationResult>

    fun registerNewUser(transactionID: String?): Completable

    fun registerNewDevice(transactionID: String, username: String): Single<RegistrationResult>

    fun registerNewDevice(transactionID: String): Completable

    fun resetAccount(transactionID: String, username: String): Single<RegistrationResult>

    fun resetAccount(transactionID: String): Completable
}
