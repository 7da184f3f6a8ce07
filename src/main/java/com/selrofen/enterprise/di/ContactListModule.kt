/*
 * Builds the contacts presenter from dependencies supplied by an app context. Impl delegates
 * SelrofenAppContext to the given context, so the context, network client, network monitor and
 * session manager it passes on are read from that object. Nothing is built until contactsPresenter
 * is first read; that read also creates both search repositories.
 */
package com.selrofen.enterprise.di

import com.lanbetro.search.CacheSearchResultRepository
import com.lanbetro.search.ServerSearchResultRepository
import com.selrofen.enterprise.contacts.ContactsPresenter

interface ContactListModule {

    val contactsPresenter: ContactsPresenter

    /**
     * Each Impl holds its own lazily created presenter and repositories, so separate instances
     * never share them.
     */
    class Impl(selrofenAppContext: SelrofenAppContext) : ContactListModule, SelrofenAppContext by selrofenAppContext {

        private val cacheSearchRepository: CacheSearchResultRepository by lazy {
            CacheSearchResultRepository()
        }

        private val serverSearchRepository: ServerSearchResultRepository by lazy {
            // networkClient and sessionManager are read from the delegated selrofenAppContext when
            // first needed.
            ServerSearchResultRepository(networkClient, sessionManager)
        }

        /**
         * The default lazy delegate is synchronized, so concurrent first reads still create only
         * one presenter.
         */
        override val contactsPresenter: ContactsPresenter by lazy {
            ContactsPresenter(context,
                              networkClient,
                              networkMonitor,
                              cacheSearchRepository,
                              serverSearchRepository)
        }
    }

    companion object {
        /**
         * Each call returns a new Impl and therefore a new presenter.
         */
        fun create(selrofenAppContext: SelrofenAppContext): ContactListModule =
            Impl(selrofenAppContext)
    }
}
