package com.selrofen.enterprise.registration.di

import com.selrofen.enterprise.di.SelrofenAppContext

/**
 * Context to store DI objects for the registration and authentication screens
 */
interface RegistrationContext : SelrofenAppContext, RegistrationModule {

    companion object {
        /**
         * Every member is forwarded to the two given objects; the returned context holds no state
         * of its own.
         */
        fun create(
            selrofenAppContext: SelrofenAppContext,
            registrationModule: RegistrationModule
        ): RegistrationContext = object :
            RegistrationContext,
            SelrofenAppContext by selrofenAppContext,
            RegistrationModule by registrationModule { }
    }
}
