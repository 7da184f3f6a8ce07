/*
 * Holds the state of one registration attempt in an Android ViewModel, along with the SSO,
 * registration, device, session and login services it was built with. Every mutable property logs
 * through Timber when assigned. Root keys, SSO tokens, SSO recovery data and the master recovery
 * key log only the property name, while the other properties also log the new value. reset() puts
 * the per-attempt fields back to their starting values by assigning through these same setters, so
 * each cleared field also writes a log line.
 */
package com.selrofen.enterprise.registration.refactor

import androidx.lifecycle.ViewModel
import com.selrofen.networking.model.UserState
import com.selrofen.networking.requests.ReceiveNewDeviceService
import com.selrofen.registration.LoginManager
import com.selrofen.registration.RegistrationManager
import com.selrofen.registration.SSOManager
import com.selrofen.registration.model.PasswordRequirements
import com.selrofen.session.SessionManager
import timber.log.Timber

/**
 * The five services are public vals fixed at construction; RegistrationViewModelProvider supplies
 * them from the app context.
 */
class RegistrationViewModel(val ssoManager       : SSOManager,
                            val registrationManager : RegistrationManager,
                            val receiveDeviceService       : ReceiveNewDeviceService,
                            val sessionManager: SessionManager,
                            val loginManager: LoginManager): ViewModel() {

    var isCreatingNetwork : Boolean = false
        set(value) {
            field = value
            Timber.d("Setting isCreatingNetwork to $value")
        }

    var isForgotPassword : Boolean = false
        set(value) {
            field = value
            Timber.d("Setting isForgotPassword to $value")
        }

    var isSSOMigration : Boolean = false
        set(value) {
            field = value
            Timber.d("Setting isSSOMigration to $value")
        }

    var passwordRequirements : PasswordRequirements? = null
        set(value) {
            field = value
            Timber.d("Setting passwordRequirements to $value")
        }

    /**
     * Null means no root keys are held, and reset() returns it to null.
     */
    var rootKeys : ByteArray? = null
        set(value) {
            field = value
            Timber.d("Setting rootKeys")
        }

    var ssoAccessToken :String? = null
        set(value) {
            field = value
            Timber.d("Setting ssoAccessToken")
        }

    var ssoIdToken :String? = null
        set(value) {
            field = value
            Timber.d("Setting ssoIdToken")
        }

    var ssoRecoveryData :String? = null
        set(value) {
            field = value
            Timber.d("Setting ssoRecoveryData")
        }

    var ssoRefreshToken :String? = null
        set(value) {
            field = value
            Timber.d("Setting ssoRefreshToken")
        }

    var currentUsername : String = ""
        set(value) {
            field = value
            Timber.d("Setting currentUsername to $value")
        }

    /**
     * Starts as NOT_REGISTERED, the same value reset() restores.
     */
    var userState : UserState = UserState.NOT_REGISTERED
        set(value) {
            field = value
            Timber.d("Setting userState to $value")
        }

    var transactionID : String = ""
        set(value) {
            field = value
            Timber.d("Setting transactionID to $value")
        }

    var inviteCode : String = ""
        set(value) {
            field = value
            Timber.d("Setting inviteCode to $value")
        }

    var phoneNumber : String = ""
        set(value) {
            field = value
            Timber.d("Setting phoneNumber to $value")
        }

    var ssoCompanyID : String = ""
        set(value) {
            field = value
            Timber.d("Setting ssoCompanyID to $value")
        }

    /**
     * Starts true, unlike the other flags, and reset() sets it back to true rather than false.
     */
    var canShowSSORecoveryKey : Boolean = true
        set(value) {
            field = value
            Timber.d("Setting canShowSSORecoveryKey to $value")
        }

    var masterRecoveryKey : String = ""
        set(value) {
            field = value
            Timber.d("Setting masterRecoveryKey")
        }

    init {
        Timber.d("Creating RegistrationViewModel")
    }

    /**
     * Assigns through the setters, so one call writes about fourteen Timber lines, one per field.
     * isForgotPassword, isSSOMigration and passwordRequirements are not assigned here and keep
     * whatever values they held.
     */
    fun reset() {
        currentUsername = ""
        userState = UserState.NOT_REGISTERED
        transactionID = ""
        rootKeys = null
        isCreatingNetwork = false
        inviteCode = ""
        phoneNumber = ""
        ssoCompanyID = ""

        // The four SSO strings go back to null rather than an empty string, matching their
        // starting values.
        ssoAccessToken = null
        ssoRefreshToken = null
        ssoIdToken = null
        ssoRecoveryData = null
        canShowSSORecoveryKey = true

        masterRecoveryKey = ""
    }
}
