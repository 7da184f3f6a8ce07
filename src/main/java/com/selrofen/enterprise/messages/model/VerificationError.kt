/*
 * Holds a hash and a name; data-class equality compares both.
 */
package com.selrofen.enterprise.messages.model

data class VerificationError(val hash: String, val name: String)
