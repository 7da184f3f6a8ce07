package com.selrofen.enterprise.di

/**
 * Context to store DI objects for the private chat info screens
 */
interface PrivateChatInfoContext :
    SelrofenAppContext,
    PrivateChatInfoModule {

    companion object {
        /**
         * Every member is forwarded to the two given objects, so this context holds no state
         * itself.
         */
        fun create(
            selrofenAppContext: SelrofenAppContext,
            privateChatInfoModule: PrivateChatInfoModule
        ): PrivateChatInfoContext = object :
            PrivateChatInfoContext,
            SelrofenAppContext by selrofenAppContext,
            PrivateChatInfoModule by privateChatInfoModule { }
    }
}
