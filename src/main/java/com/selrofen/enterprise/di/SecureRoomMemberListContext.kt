/*
 * Merges an app context and a member list module into one object; each member forwards to
 * whichever of the two instances create received.
 */
package com.selrofen.enterprise.di

interface SecureRoomMemberListContext : SelrofenAppContext, SecureRoomMemberListModule{
    companion object {
        fun create(selrofenAppContext: SelrofenAppContext, secureRoomMemberListModule: SecureRoomMemberListModule): SecureRoomMemberListContext {
            return Impl(selrofenAppContext, secureRoomMemberListModule)
        }
    }

    /**
     * Private, so callers can only obtain one through create.
     */
    private class Impl(private val selrofenAppContext: SelrofenAppContext,
                       private val secureRoomMemberListModule: SecureRoomMemberListModule)
        : SecureRoomMemberListContext, SelrofenAppContext by selrofenAppContext, SecureRoomMemberListModule by secureRoomMemberListModule
}
