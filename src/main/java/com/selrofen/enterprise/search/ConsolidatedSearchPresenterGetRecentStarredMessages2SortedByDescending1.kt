/*
 * Compares two items as message models by timestamp with the arguments swapped, so a sort puts
 * newer messages first.
 */
package com.selrofen.enterprise.search

import com.selrofen.enterprise.messages.model.MessageModel

import java.util.Comparator

internal class ConsolidatedSearchPresenterGetRecentStarredMessages2SortedByDescending1<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Example: first at 5 and second at 9 give compareValues(9, 5), which is positive, so the
        // message at 9 sorts ahead.
        return compareValues((second as MessageModel).timestamp, (first as MessageModel).timestamp)
    }

}
