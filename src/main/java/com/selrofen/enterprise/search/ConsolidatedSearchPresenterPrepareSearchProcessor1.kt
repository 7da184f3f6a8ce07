/*
 * Resets the presenter for a new search term and starts the matching loads. It stores the query,
 * clears every loaded flag and gives every result list a new empty list. It then takes one of
 * three paths. Star mode searches starred results only. An empty query loads recent queries,
 * starred messages, files and conversations. Any other query loads matching conversations, files
 * and messages.
 */
package com.selrofen.enterprise.search

import io.reactivex.rxjava3.functions.Function

internal class ConsolidatedSearchPresenterPrepareSearchProcessor1(private val presenter: ConsolidatedSearchPresenter) : Function<String, Unit> {
    override fun apply(query: String) {
        presenter.searchTerm = query
        // The reset comes before any load call below, so nothing a load writes is wiped by it.
        presenter.didFullyLoadMessages = false
        presenter.didFullyLoadFiles = false
        presenter.queriesLoaded = false
        presenter.starredMessagesLoaded = false
        presenter.convosLoaded = false
        presenter.filesLoaded = false
        presenter.messagesLoaded = false
        presenter.messageResults = ArrayList(ArrayList())
        presenter.fileResults = ArrayList(ArrayList())
        presenter.convoResults = ArrayList(ArrayList())
        presenter.starredResults = ArrayList(ArrayList())
        presenter.searchQueryResults = ArrayList(ArrayList())
        presenter.messages = ArrayList(ArrayList())
        presenter.fileMessages = ArrayList(ArrayList())
        presenter.starredMessages = ArrayList(ArrayList())
        // Star mode is checked first, so it wins even for an empty query, and that path does not
        // clear the adapter.
        if (presenter.starMode) {
            presenter.searchStarredResults(query)
        } else if (query.isEmpty()) {
            presenter.view?.clearSearchAdapter()
            presenter.getRecentSearchQueries(query)
            presenter.getRecentStarredMessages(query)
            presenter.getRecentFileResults(query)
            presenter.getRecentConvoResults(query)
        }else {
            presenter.view?.clearSearchAdapter()
            presenter.getQueryConvoResults(query)
            presenter.getQueryFileResults(query)
            presenter.getQueryMessageResults(query)
        }
    }

}
