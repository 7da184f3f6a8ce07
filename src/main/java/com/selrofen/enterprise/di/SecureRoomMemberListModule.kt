/*
 * Supplies a members-list presenter for one secure room: create wraps a SelrofenAppContext in a
 * private implementation that inherits the context's members by delegation and combines its
 * repositories with the caller's member cap and group ID.
 */
package com.selrofen.enterprise.di

import com.selrofen.enterprise.chat.rooms.SecureRoomMembersListPresenter

interface SecureRoomMemberListModule {
    val memberInfoPresenter: SecureRoomMembersListPresenter

    /**
     * Private, so instances come only from create, which fixes all three inputs at construction.
     */
    private class Impl(
        selrofenAppContext: SelrofenAppContext,
        maxVisibleMembers: Int,
        vGroupID: String
    ) : SecureRoomMemberListModule,
        SelrofenAppContext by selrofenAppContext {

        /**
         * Built on first access and reused afterwards; convoRepository and secureRoomManager come
         * from the delegated SelrofenAppContext.
         */
        override val memberInfoPresenter: SecureRoomMembersListPresenter by lazy {
            SecureRoomMembersListPresenter(convoRepository, secureRoomManager, maxVisibleMembers, vGroupID)
        }
    }

    companion object {
        fun create(selrofenAppContext: SelrofenAppContext, maxVisibleMembers: Int, vGroupID: String): SecureRoomMemberListModule =
            Impl(selrofenAppContext, maxVisibleMembers, vGroupID)
    }
}
