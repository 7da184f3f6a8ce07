/*
 * Holds one quick response's text, which is shown in the list and returned to the caller.
 */
package com.selrofen.enterprise.chat

data class QuickResponsesModel(
    val text: String
)
