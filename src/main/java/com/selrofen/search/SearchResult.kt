/*
 * One search hit, keyed by serverIDHash. When results are mixed, priority decides which duplicate
 * is kept and the order. Unset fields take the defaults below.
 */
package com.selrofen.search

data class SearchResult(
    val username: String?,
    val serverIDHash: String,
    val alias: String,
    val priority: Int = 0,
    val inNetwork: Boolean = false,
    val networkID: String = "",
    val favorite: Boolean = false,
    val blocked: Boolean = false,
    val image: ByteArray? = ByteArray(0),
    val isNew: Boolean = false,
    val isRecent: Boolean = false,
    val isBot: Boolean = false,
    val status: Int = -1)
