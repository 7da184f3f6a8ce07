package com.selrofen.enterprise.di

import com.selrofen.enterprise.chat.reaction.MessageReactionListPresenter

interface MessageReactionListModule {

    val messageReactionListPresenter: MessageReactionListPresenter

    private class Impl(
        selrofenAppContext: SelrofenAppContext,
        vGroupId: String,
        messageId: String
    ) : MessageReactionListModule,
        SelrofenAppContext by selrofenAppContext {

        /**
         * Built once, on first access, and reused for the life of this module; context and both
         * repositories resolve through the delegated SelrofenAppContext.
         */
        override val messageReactionListPresenter: MessageReactionListPresenter by lazy {
            MessageReactionListPresenter(context, vGroupId, messageId, convoRepository, messageRepository)
        }

    }

    companion object {
        fun create(
            selrofenAppContext: SelrofenAppContext,
            vGroupId: String,
            messageId: String
        ): MessageReactionListModule {
            return MessageReactionListModule.Impl(selrofenAppContext, vGroupId, messageId)
        }
    }

}
