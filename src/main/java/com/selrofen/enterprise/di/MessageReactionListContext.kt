package com.selrofen.enterprise.di

/**
* DI root for the message reaction list.
*/
interface MessageReactionListContext : SelrofenAppContext, MessageReactionListModule {

    /**
     * Every member is forwarded: app-wide services go to selrofenAppContext, and the reaction-list
     * presenter goes to messageReactionListModule.
     */
    private class Impl(
        selrofenAppContext: SelrofenAppContext,
        messageReactionListModule: MessageReactionListModule
    ) : MessageReactionListContext,
        SelrofenAppContext by selrofenAppContext,
        MessageReactionListModule by messageReactionListModule

    companion object {
        fun create(selrofenAppContext: SelrofenAppContext, messageReactionListModule: MessageReactionListModule): MessageReactionListContext {
            return MessageReactionListContext.Impl(selrofenAppContext, messageReactionListModule)
        }
    }
}
