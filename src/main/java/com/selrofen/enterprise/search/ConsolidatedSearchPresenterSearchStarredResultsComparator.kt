package com.selrofen.enterprise.search

import com.selrofen.enterprise.messages.model.MessageModel

/**
 * Sorts starred results newest first, by descending timestamp.
 */
internal class ConsolidatedSearchPresenterSearchStarredResultsComparator :Comparator<MessageModel> {
    // Order of the two arguments is swapped to reverse the sort order
    override fun compare(a: MessageModel, b: MessageModel) = compareValues(b.timestamp, a.timestamp)
}
