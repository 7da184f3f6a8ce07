/*
 * Joins an app-wide SelrofenAppContext and a ChatModule into one ChatContext, so a single
 * reference exposes the members of both through interface delegation.
 */
package com.selrofen.enterprise.di

interface ChatContext: SelrofenAppContext, ChatModule {

    /**
     * Forwards every SelrofenAppContext and ChatModule member to the matching constructor argument.
     */
    private class Impl(
        private val selrofenAppContext: SelrofenAppContext,
        private val chatModule: ChatModule
    ) : ChatContext, SelrofenAppContext by selrofenAppContext, ChatModule by chatModule

    companion object {
        fun create(
            selrofenAppContext: SelrofenAppContext,
            chatModule: ChatModule
        ): ChatContext {
            // Impl is private to this interface, so create is the only way to get a ChatContext.
            return Impl(selrofenAppContext, chatModule)
        }
    }
}
