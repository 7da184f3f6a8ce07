package com.selrofen.enterprise.search

import com.selrofen.enterprise.dashboard.SelrofenConvoModel

/**
 * Actions on the non-message rows of the search results: a conversation and a previous search query.
 */
interface SearchResultInteractor {
    fun selectSearchedConvo(selrofenConvoModel: SelrofenConvoModel)
    fun selectSearchQuery(searchQuery: String)
}
