/*
 * Joins an app context and a search module into one SearchContext, built only through the create
 * factory.
 */
package com.selrofen.enterprise.di

interface SearchContext : SelrofenAppContext, SearchModule {

    /**
     * Kotlin delegation forwards every member to the matching constructor argument, so Impl adds
     * no state of its own.
     */
    private class Impl(
        selrofenAppContext: SelrofenAppContext,
        searchModule: SearchModule
    ) : SearchContext,
        SelrofenAppContext by selrofenAppContext,
        SearchModule by searchModule

    companion object {
        fun create(
            selrofenAppContext: SelrofenAppContext,
            searchModule: SearchModule
        ): SearchContext = Impl(selrofenAppContext, searchModule)
    }
}
