/*
 * Builds the two search presenters from dependencies read off an app context, each created lazily
 * on first access and then reused by the same module instance. Because Impl is private, create is
 * the only way to get one.
 */
package com.selrofen.enterprise.di

import com.selrofen.enterprise.search.ConsolidatedSearchPresenter
import com.selrofen.enterprise.search.SearchPresenter

interface SearchModule {

    val consolidatedSearchPresenter: ConsolidatedSearchPresenter

    val searchPresenter: SearchPresenter

    private class Impl(selrofenAppContext: SelrofenAppContext) : SearchModule,
        SelrofenAppContext by selrofenAppContext {

        /**
         * Default lazy is synchronized, so concurrent first reads still build just one presenter
         * per module.
         */
        override val consolidatedSearchPresenter: ConsolidatedSearchPresenter by lazy {
            ConsolidatedSearchPresenter(
                context, convoRepository, messageRepository, appClock, sessionManager
            )
        }

        override val searchPresenter: SearchPresenter by lazy {
            SearchPresenter(
                context,
                appClock,
                convoRepository,
                messageRepository,
                secureRoomManager,
                switchboard,
                sessionManager
            )
        }
    }

    companion object {
        fun create(selrofenAppContext: SelrofenAppContext): SearchModule = Impl(selrofenAppContext)
    }
}
