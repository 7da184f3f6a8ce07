/*
 * Turns a search result into a user object. It reuses the user found under the result's server ID
 * hash, and otherwise creates one from the result's alias, username, network ID and bot flag.
 */
package com.selrofen.enterprise.search

import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.search.Converter
import com.selrofen.search.SearchResult

internal class ConsolidatedSearchPresenterConvertResultsSearchConverter1 : Converter<SearchResult, SelrofenUserInterface> {
    override fun convert(searchResult: SearchResult): SelrofenUserInterface {
        var selrofenUser = SelrofenUser.getUserWithServerIDHash(searchResult.serverIDHash)
        if (selrofenUser == null) {
            // Only a newly created user gets these fields; an existing user is returned unchanged
            // even if the result differs.
            selrofenUser = SelrofenUser.createNewUserWithAlias(searchResult.alias)
            // A null username leaves the name as creation set it.
            searchResult.username?.also {
                selrofenUser.userName = it
            }
            selrofenUser.networkID = searchResult.networkID
            selrofenUser.setIsBot(searchResult.isBot)
        }

        return selrofenUser
    }
}
