/*
 * Reads saved search queries through a new search manager on the app database and returns them
 * newest first by timestamp. The query argument is ignored, so every call gives the same ordering
 * whatever was typed.
 */
package com.selrofen.enterprise.search

import com.lanbetro.selrofen.SelrofenDBAdapter
import com.selrofen.search.SearchQuery
import com.selrofen.search.SelrofenSearchManager

import io.reactivex.rxjava3.functions.Function

import timber.log.Timber

internal object ConsolidatedSearchPresenterGetRecentSearchQueries2 : Function<String, List<SearchQuery>?> {
    override fun apply(query: String): List<SearchQuery>? {
        Timber.d("Consolidated Search Function completed: get file messages")
        return SelrofenSearchManager(SelrofenDBAdapter.getDatabase()).searchResults
            .sortedByDescending { it.timestamp }
    }

}
