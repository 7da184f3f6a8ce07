/*
 * Builds the presenter for one conversation, named by vGroupID and optionally a message to search
 * for. Impl delegates SelrofenAppContext, so the presenter's services are read as Impl's own
 * properties.
 */
package com.selrofen.enterprise.di

import com.selrofen.enterprise.chat.ConversationPresenter

interface ChatModule {

    val chatPresenter: ConversationPresenter

    private class Impl(
        private val selrofenAppContext: SelrofenAppContext,
        private val vGroupID: String,
        private val searchMessageID: String?
    ) : ChatModule, SelrofenAppContext by selrofenAppContext {
        /**
         * The presenter is built on first access rather than in create. At that point
         * activeSession!! throws if no session is active, so read this only while a session
         * exists.
         */
        override val chatPresenter by lazy {
            ConversationPresenter(
                vGroupID,
                searchMessageID,
                context,
                appClock,
                convoRepository,
                messageRepository,
                secureRoomManager,
                switchboard,
                fileManager,
                screenshotManager,
                sessionManager.activeSession!!.userStatusManager,
                networkMonitor,
                loginManager,
                fileVaultManager,
                sessionManager
            )
        }
    }

    companion object {
        /**
         * Leaving out searchMessageID passes null to the presenter.
         */
        fun create(selrofenAppContext: SelrofenAppContext, vGroupID: String, searchMessageID: String? = null) : ChatModule {
            return Impl(selrofenAppContext, vGroupID, searchMessageID)
        }
    }
}
