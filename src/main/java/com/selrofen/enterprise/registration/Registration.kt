package com.selrofen.enterprise.registration

import com.lanbetro.registration.ProvisionUserDetails
import com.lanbetro.registration.RegistrationDetails
import com.selrofen.networking.requests.ReceiveNewDeviceService
import com.selrofen.registration.LoginDetails
import com.selrofen.registration.RegistrationManager
import com.selrofen.registration.oidc.SelrofenOIDCProvider

/**
 * Implemented by the activity hosting the registration fragments. It keeps the registration
 * state of the flow and runs the requests, so the state outlives the single screens.
 */
interface Registration {

    /** Details collected while provisioning the user (legacy flow). */
    var provisionUserDetails: ProvisionUserDetails

    /** Data collected along the registration flow. */
    val registrationData: BaseRegistrationFragment.RegistrationData

    val ssoManager: SelrofenOIDCProvider

    val registrationManager: RegistrationManager

    val receiveNewDeviceService: ReceiveNewDeviceService

    /** Sends the current provisioning step to the server. */
    fun provisionUserLegacy(provisionUserDetails: ProvisionUserDetails, showProgress: Boolean = true)

    /** Registers the user and device with a password, then logs in. */
    fun registerUserLegacy(registrationDetails: RegistrationDetails, showProgress: Boolean = true)

    /** Registers a new user from the initialized registration context, then logs in. */
    fun registerUser(showProgress: Boolean = true)

    /** Adds this device to the existing account, then logs in. */
    fun registerDevice(showProgress: Boolean = true)

    fun login(loginDetails: LoginDetails, showProgress: Boolean = true)

    /** Resets the existing account onto this device. */
    fun resetAccount(showProgress: Boolean = true)
}
