/*
 * Merges an app context and a room info module into one object whose members forward to the two
 * instances given to create.
 */
package com.selrofen.enterprise.di

interface SecureRoomInfoContext : SelrofenAppContext, SecureRoomInfoModule {
    companion object {
        fun create(selrofenAppContext: SelrofenAppContext, secureRoomInfoModule: SecureRoomInfoModule): SecureRoomInfoContext {
            return Impl(selrofenAppContext, secureRoomInfoModule)
        }
    }

    /**
     * Kept private so create is the only way to build one.
     */
    private class Impl(private val selrofenAppContext: SelrofenAppContext,
                       private val secureRoomInfoModule: SecureRoomInfoModule) : SecureRoomInfoContext, SelrofenAppContext by selrofenAppContext, SecureRoomInfoModule by secureRoomInfoModule
}
