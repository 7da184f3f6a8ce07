/*
 * Combines an app context and a contact list module into one ContactListContext object, forwarding
 * every member to one of the two, so callers reach both through one reference.
 */
package com.selrofen.enterprise.di

interface ContactListContext : ContactListModule, SelrofenAppContext {

    companion object {
        /**
         * Members of SelrofenAppContext come from selrofenAppContext, contactsPresenter from
         * contactListModule.
         */
        fun create(selrofenAppContext: SelrofenAppContext, contactListModule: ContactListModule): ContactListContext =
            object : ContactListContext,
                SelrofenAppContext by selrofenAppContext,
                ContactListModule by contactListModule {}
    }
}
