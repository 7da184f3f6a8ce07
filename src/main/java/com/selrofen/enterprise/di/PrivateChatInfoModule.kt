package com.selrofen.enterprise.di

import com.selrofen.enterprise.chat.privatechat.PrivateChatInfoPresenter

/**
 * Module to build objects for the private chat info screen
 */
interface PrivateChatInfoModule {

    val infoPresenter: PrivateChatInfoPresenter

    companion object {
        /**
         * Each call yields a separate module with its own presenter, bound to this view and
         * vGroupID.
         */
        fun create(
            selrofenAppContext: SelrofenAppContext,
            vGroupID: String,
            view: PrivateChatInfoPresenter.View
        ): PrivateChatInfoModule = object : PrivateChatInfoModule, SelrofenAppContext by selrofenAppContext {

            // Built once on first access
            override val infoPresenter: PrivateChatInfoPresenter by lazy {
                // convoRepository and context come from the delegated selrofenAppContext.
                PrivateChatInfoPresenter(
                    convoRepository, view, context, vGroupID
                )
            }
        }
    }
}
