/*
 * Builds RegistrationViewModel instances for a ViewModelProvider, wiring them from a shared app
 * context. Each create call builds a fresh SSO manager, registration manager and new-device
 * service. The session and login managers are read from the context as they are, so each model
 * uses whatever instances the context returns.
 */
package com.selrofen.enterprise.registration.refactor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selrofen.enterprise.di.SelrofenAppContext
import com.selrofen.networking.requests.SelrofenReceiveNewDeviceService
import com.selrofen.registration.SelrofenRegistrationManager
import com.selrofen.registration.SelrofenSSOManager

/**
 * Extends NewInstanceFactory but overrides create, so only the construction below is used.
 */
class RegistrationViewModelProvider(private val appContext: SelrofenAppContext) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Any other class is rejected with IllegalArgumentException, which is what makes the
        // unchecked cast at the end hold.
        if(modelClass != RegistrationViewModel::class.java)
            throw IllegalArgumentException("Can only instantiate RegistrationViewModelProvider")
        val ssoManager = SelrofenSSOManager(appContext.context, appContext.networkClient)
        val registrationManager = SelrofenRegistrationManager(appContext.context,
                                                           appContext.product,
                                                           appContext.device,
                                                           appContext.cipher,
                                                           appContext.keyGenerator,
                                                           appContext.contextFactory,
                                                           appContext.networkClient,
                                                           appContext.sessionManager)
        val receiveDeviceService = SelrofenReceiveNewDeviceService(appContext.cipher, appContext.device, appContext.networkClient, appContext.sessionManager, appContext.convoRepository)
        val sessionManager = appContext.sessionManager
        val loginManager = appContext.loginManager
        return RegistrationViewModel(ssoManager, registrationManager,
                                     receiveDeviceService,
                                     sessionManager,
                                     loginManager) as T
    }
}
