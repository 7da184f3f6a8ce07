/*
 * Hands out one room info presenter per module, built on first request from convoRepository and
 * secureRoomManager (reached through the delegated app context) and the group ID passed to create.
 */
package com.selrofen.enterprise.di

import com.selrofen.enterprise.chat.rooms.SecureRoomInfoPresenter

interface SecureRoomInfoModule {

    fun getInfoPresenter(): SecureRoomInfoPresenter

    companion object {
        fun create(selrofenAppContext: SelrofenAppContext, vGroupID: String): SecureRoomInfoModule {
            return Impl(selrofenAppContext, vGroupID)
        }
    }

    private class Impl(private val selrofenAppContext: SelrofenAppContext,
                       vGroupID : String)
        : SecureRoomInfoModule, SelrofenAppContext by selrofenAppContext {

        /**
         * Default lazy is synchronized, so concurrent first calls build one presenter; vGroupID
         * lives only in this captured lambda.
         */
        private val infoPresenterLazy = lazy {
            SecureRoomInfoPresenter(convoRepository, secureRoomManager, vGroupID)
        }

        override fun getInfoPresenter(): SecureRoomInfoPresenter = infoPresenterLazy.value
    }
}
