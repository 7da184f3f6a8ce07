/*
 * Builds the conversation matches for a typed query from the presenter's cached conversations.
 * Hidden and syncing ones are dropped, each is converted to a model, and its title is highlighted
 * for the query. Only titles containing the query, ignoring case, are kept. The list is sorted
 * newest first and then regrouped so room type 1 comes before every other type, each group keeping
 * its timestamp order.
 */
package com.selrofen.enterprise.search

import com.selrofen.enterprise.dashboard.SelrofenConvoModel
import com.selrofen.enterprise.util.StringUtils
import com.selrofen.enterprise.util.isVisible

import io.reactivex.rxjava3.functions.Function

import timber.log.Timber

internal class ConsolidatedSearchPresenterGetQueryConvoResults2<T, R>(
    private val presenter: ConsolidatedSearchPresenter,
    private val query: String
) : Function<String, ArrayList<SelrofenConvoModel>?> {
    override fun apply(input: String): ArrayList<SelrofenConvoModel>? {
        Timber.d("Consolidated Search Function completed: get file messages")
        val sequence = presenter.conversationRepository.cache.asSequence()
            .filter { it.isVisible && !it.isSyncing }

        return sequence.map {
            with(presenter) { it.toSelrofenConvoModel() }
        }.map {
            // Highlighting runs before the match filter, so the contains check below sees the
            // highlighted title.
            it.copy(title = StringUtils.highlightText(
                it.title,
                presenter.context,
                presenter.selfSelrofenUser,
                presenter.highlightColor,
                emptyList(),
                query
            ))
        }.filter {
            it.title.contains(query, true)
        }.sortedByDescending { it.timestamp }.toList().run {
            // Conversations with room type value 1 are listed first
            val tempGroupConvos = ArrayList<SelrofenConvoModel>()
            val groupConvos = ArrayList<SelrofenConvoModel>()
            val convos = ArrayList<SelrofenConvoModel>()
            this.forEach {
                // Example: A(type 1, time 5), B(type 2, time 9) and C(type 1, time 3) sort to B,
                // A, C and then regroup to A, C, B.
                if (it.roomType.value == 1) {
                    tempGroupConvos.add(it)
                } else {
                    groupConvos.add(it)
                }
            }
            convos.addAll(tempGroupConvos)
            convos.addAll(groupConvos)

            // The result is a new ArrayList holding convos, so this function never returns null.
            ArrayList<SelrofenConvoModel>().apply { addAll(convos) }
        }
    }

}
