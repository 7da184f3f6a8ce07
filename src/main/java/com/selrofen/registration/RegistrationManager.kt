/*
 * Declares the registration contract as signatures only. Four initialize overloads take a username
 * alone, or with a recovery key and data, with a password plus recovery key and data, or with raw
 * root keys, and each returns a Boolean. Two generators hand out a recovery key as a String and
 * root keys as bytes. The server calls are wrapped in RxJava Single or Completable. Each
 * registration kind comes in two shapes: one takes a username and emits a RegistrationResult, the
 * other only completes or errors.
 */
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
 * Registers accounts and devices: prepares the keys for a username, checks and provisions users
 * with the server, and registers a new user, a new device or an account reset.
 */
interface RegistrationManager {
    fun initialize(username: String): Boolean
    fun initialize(username: String, recoveryKey: String, recoveryData: String): Boolean
    fun initialize(username: String, password: String, recoveryKey: String, recoveryData: String): Boolean
    fun initialize(username: String, rootKeys: ByteArray): Boolean
    fun generateRecoveryKey(): String
    fun generateRootKeys(): ByteArray
    fun checkUserStatus(username: String): Single<CheckAccountResponse>
    fun createNewNetwork(username: String): Single<CreateProNetworkResponse>
    fun isEmailVerified(username: String, transactionID: String): Single<IsEmailVerifiedResponse>
    /**
     * Only the company ID and access token are required here; the refresh and ID tokens may be
     * null.
     */
    fun provisionSSOUser(companyID: String, accessToken: String, refreshToken: String?, idToken: String?): Single<ProvisionSSOUserResponse>
    fun provisionLegacy(provisionUserDetails: ProvisionUserDetails): Single<ProvisionUserService.Event>
    fun registerLegacy(registrationDetails: RegistrationDetails): Single<RegistrationService.Event>
    /**
     * The transaction ID is nullable for a new user only; registerNewDevice and resetAccount take
     * a non-null one.
     */
    fun registerNewUser(transactionID: String?, username: String): Single<RegistrationResult>
    fun registerNewUser(transactionID: String?): Completable
    fun registerNewDevice(transactionID: String, username: String): Single<RegistrationResult>
    fun registerNewDevice(transactionID: String): Completable
    fun resetAccount(transactionID: String, username: String): Single<RegistrationResult>
    fun resetAccount(transactionID: String): Completable
}
