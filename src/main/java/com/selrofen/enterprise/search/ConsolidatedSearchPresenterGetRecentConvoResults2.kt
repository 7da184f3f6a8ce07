/*
 * Lists recent conversations: visible, non-syncing cached conversations whose last outgoing
 * message timestamp is above zero, converted to models and ordered by that timestamp, newest
 * first. The query argument is ignored, so the result doesn't depend on it.
 */
package com.selrofen.enterprise.search

import com.selrofen.enterprise.dashboard.SelrofenConvoModel
import com.selrofen.enterprise.util.isVisible

import io.reactivex.rxjava3.functions.Function

import timber.log.Timber

internal class ConsolidatedSearchPresenterGetRecentConvoResults2<T, R>(
    private val presenter: ConsolidatedSearchPresenter
) : Function<String, List<SelrofenConvoModel>?> {
    override fun apply(query: String): List<SelrofenConvoModel>? {
        Timber.d("Consolidated Search Function completed: get file messages")
        return presenter.conversationRepository.cache.asSequence()
            .filter { it.isVisible && !it.isSyncing && it.lastOutgoingMessageTimestamp > 0 }
            .map { with(presenter) { it.toSelrofenConvoModel() } }
            .sortedByDescending { it.lastOutgoingMessageTimestamp }
            .toList()
    }

}
