/*
 * Builds the registration services from a SelrofenAppContext: the OIDC provider, the registration
 * manager and the service for receiving a new device. Each one is created lazily on first access
 * and then reused for the life of that module instance. All three draw on the same shared context
 * dependencies, such as networkClient, cipher and sessionManager.
 */
package com.selrofen.enterprise.registration.di

import com.selrofen.enterprise.di.SelrofenAppContext
import com.selrofen.registration.RegistrationManager
import com.selrofen.registration.SelrofenRegistrationManager
import com.selrofen.registration.oidc.SelrofenOIDCProvider
import com.selrofen.networking.requests.ReceiveNewDeviceService
import com.selrofen.networking.requests.SelrofenReceiveNewDeviceService

interface RegistrationModule {
    val ssoManager: SelrofenOIDCProvider

    val registrationManager: RegistrationManager

    val receiveDeviceService: ReceiveNewDeviceService

    /**
     * Impl delegates SelrofenAppContext to the given context, so context, networkClient, cipher and
     * the other dependencies below all come from it.
     */
    private class Impl(
        selrofenAppContext: SelrofenAppContext,
    ) : RegistrationModule, SelrofenAppContext by selrofenAppContext {

        /**
         * The default lazy mode builds the value at most once, even when several threads read it
         * first.
         */
        override val ssoManager: SelrofenOIDCProvider by lazy {
            SelrofenOIDCProvider(context, networkClient)
        }

        override val registrationManager: RegistrationManager by lazy {
            SelrofenRegistrationManager(context, product, device, cipher, keyGenerator, contextFactory, networkClient, sessionManager)
        }

        override val receiveDeviceService: ReceiveNewDeviceService by lazy {
            SelrofenReceiveNewDeviceService(cipher, device, networkClient, sessionManager, convoRepository)
        }
    }

    companion object {
        /**
         * Impl is private, so this is the only way to get a module, and callers see only the
         * interface.
         */
        fun create(selrofenAppContext: SelrofenAppContext): RegistrationModule = Impl(selrofenAppContext)
    }
}
