/*
 * Merges result lists from several repositories into one list. The merged list has no duplicate
 * serverIDHash values and is ordered by descending priority. search starts every repository's
 * query and combines their latest lists. combineLatest emits only after each source has emitted
 * once. It then recomputes the whole merge whenever any source emits again. convertResults is a
 * separate helper that maps a finished list to another type.
 */
package com.selrofen.search

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

class SearchResultMixer {

    fun search(query: String, vararg repositories: SearchResultRepository): Observable<List<SearchResult>> {
        Timber.d("Searching for query: $query")
        val repositoryResults: MutableList<Observable<List<SearchResult>>> = ArrayList()

        for (repository in repositories) {
            Timber.d("Searching repository %s", repository.javaClass.simpleName)
            repositoryResults.add(repository.submitQuery(query))
        }

        // The combiner receives each source's latest list typed as Any, hence the cast. The map is
        // rebuilt from nothing on every emission.
        return Observable.combineLatest(repositoryResults) { lists: Array<Any> ->
            val mappedResults: MutableMap<String, SearchResult> = HashMap()
            for (list in lists) {
                @Suppress("UNCHECKED_CAST")
                for (result in list as List<SearchResult>) {
                    // In the event that a user already exists in the map, only replace the existing one
                    // if the new one takes precedence.
                    val existing = mappedResults[result.serverIDHash]
                    if (existing == null) {
                        mappedResults[result.serverIDHash] = result
                    } else {
                        // In a case of a tie, give preference to the existing value.
                        if (result.priority > existing.priority) {
                            // For example, priorities 1 then 3 for one hash keep the 3. Priorities
                            // 2 then 2 keep the first seen, which follows the order of the
                            // repository arguments.
                            mappedResults[result.serverIDHash] = result
                        }
                    }
                }
            }

            // Highest priority comes first. Equal priorities keep HashMap iteration order, which
            // is not defined.
            mappedResults.values.sortedWith { u1: SearchResult, u2: SearchResult ->
                when {
                    u1.priority > u2.priority -> -1
                    u1.priority < u2.priority -> 1
                    else -> 0
                }
            }
        }
                .subscribeOn(Schedulers.computation())
    }

    /**
     * Converts each result in turn, keeping the list's order and size.
     */
    fun <T> convertResults(results: List<SearchResult>, converter: Converter<in SearchResult, out T>): List<T> {
        val convertedResults: MutableList<T> = ArrayList(results.size)
        for (result in results) {
            convertedResults.add(converter.convert(result))
        }
        return convertedResults
    }
}
