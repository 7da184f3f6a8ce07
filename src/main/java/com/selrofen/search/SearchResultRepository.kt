package com.selrofen.search

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

abstract class SearchResultRepository {

    /**
     * performSearch runs on the io scheduler once per subscription; a thrown exception reaches
     * subscribers as onError.
     */
    open fun submitQuery(query: String): Observable<List<SearchResult>> {
        // This basically just forces subsequent calls to `performSearch` to be done asynchronously.
        return Observable.just(query)
                .subscribeOn(Schedulers.io())
                .map { performSearch(query) }
    }

    protected abstract fun performSearch(query: String): List<SearchResult>
}
