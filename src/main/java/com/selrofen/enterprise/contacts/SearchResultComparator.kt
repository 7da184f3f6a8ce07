/*
 * Sorts search results by username, ignoring case, and uses the alias when the username is null.
 * The !! throws if both are null.
 */
package com.selrofen.enterprise.contacts

import com.selrofen.search.SearchResult

import java.util.Comparator

object SearchResultComparator : Comparator<SearchResult> {

    override fun compare(searchResult1: SearchResult, searchResult2: SearchResult): Int {
        val username1 = searchResult1.username ?: searchResult1.alias
        val username2 = searchResult2.username ?: searchResult2.alias

        return username1!!.compareTo(username2!!, true)
    }
}
