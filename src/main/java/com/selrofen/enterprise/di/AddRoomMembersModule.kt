/*
 * Builds the add-room-members presenter for one room and wires it to app-wide services and two
 * search repositories. create passes the room ID and moderator flag to Impl, which holds only lazy
 * values. Nothing is built until addRoomMembersPresenter is first read, and that read also creates
 * both repositories.
 */
package com.selrofen.enterprise.di

import com.lanbetro.search.CacheSearchResultRepository
import com.lanbetro.search.ServerSearchResultRepository
import com.selrofen.enterprise.chat.rooms.AddRoomMembersPresenter

interface AddRoomMembersModule {

    val addRoomMembersPresenter: AddRoomMembersPresenter

    companion object {
        fun create(selrofenAppContext: SelrofenAppContext, vgroupID: String, moderatorsMode: Boolean): AddRoomMembersModule {
            return Impl(selrofenAppContext, vgroupID, moderatorsMode)
        }
    }

    /**
     * Delegating to selrofenAppContext supplies context, networkMonitor, convoRepository,
     * networkClient and sessionManager unqualified.
     */
    class Impl(selrofenAppContext: SelrofenAppContext, vgroupID: String, moderatorsMode: Boolean) : AddRoomMembersModule, SelrofenAppContext by selrofenAppContext {

        /**
         * Kotlin's default lazy is synchronized, so each Impl builds at most one presenter, even
         * when the first reads happen at the same time.
         */
        override val addRoomMembersPresenter: AddRoomMembersPresenter by lazy {
            AddRoomMembersPresenter(
                context,
                networkMonitor,
                cacheSearchRepository,
                serverSearchRepository,
                convoRepository,
                vgroupID,
                moderatorsMode
            )
        }

        private val cacheSearchRepository: CacheSearchResultRepository by lazy { CacheSearchResultRepository() }

        private val serverSearchRepository: ServerSearchResultRepository by lazy {
            ServerSearchResultRepository(
                networkClient,
                sessionManager
            )
        }
    }
}
