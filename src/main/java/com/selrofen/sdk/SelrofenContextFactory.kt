package com.selrofen.sdk

import com.selrofen.crypto.Context
import com.selrofen.crypto.ContextGenResult

/**
 * Makes crypto contexts: new ones for a user, or ones on the user's existing root keys reached
 * through recovery data, a password or cached root keys; and wraps the context of the active
 * session. A null result means the context could not be made.
 */
interface SelrofenContextFactory {
    fun getActiveContext(pointer: Long): Context

    fun getActiveContext(pointer: Long, destroyAfterUse: Boolean): Context

    fun generateNewUserContext(username: String): ContextGenResult?

    fun generateContextFromAccountRecoveryData(
        username: String,
        recoveryKey: ByteArray,
        recoveryData: ByteArray
    ): ContextGenResult?

    fun generateContextFromCachedRootKeys(username: String, cachedRootKeys: ByteArray): ContextGenResult?

    fun generateContextFromPassword(
        username: String,
        password: String,
        recoveryKey: ByteArray,
        recoveryData: ByteArray
    ): ContextGenResult?
}
