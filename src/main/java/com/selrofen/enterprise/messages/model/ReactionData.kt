/*
 * Holds one reaction identifier, a string-to-string map of users and a mutable loading flag.
 */
package com.selrofen.enterprise.messages.model

data class ReactionData(
    val identifier: String,
    val users: Map<String, String>,
    var loading: Boolean
)
