/*
 * Marks a named reference by server ID hash over an index span.
 */
package com.selrofen.enterprise.messages.model

data class Mention(val serverIDHash: String, val name: String, val startIndex: Int, val endIndex: Int)
