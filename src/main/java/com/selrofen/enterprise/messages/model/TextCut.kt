/*
 * Marks a span of text by a start and an end index.
 */
package com.selrofen.enterprise.messages.model

data class TextCut(
        val startIndex: Int,
        val endIndex: Int
)
