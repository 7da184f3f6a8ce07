/*
 * A single saved search: the query text and its timestamp.
 */
package com.selrofen.search

data class SearchQuery (val query: String, val timestamp: Long)
