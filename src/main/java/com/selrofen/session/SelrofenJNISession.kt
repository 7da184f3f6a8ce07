/*
 * Adapts the JNISession interface onto static SelrofenSession calls, passing arguments through
 * unchanged and returning its results as given. Login takes either a password with database and
 * storage keys or previously cached keys.
 */
package com.selrofen.session

import com.lanbetro.selrofen.SelrofenAccount
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenStatus

/**
 * Holds no state and forwards each call to the static SelrofenSession, so any two instances behave
 * the same.
 */
class SelrofenJNISession : JNISession {

    override fun attemptLogin(
        account: SelrofenAccount,
        password: String,
        databaseKey: String,
        deviceID: String,
        deviceSalt: ByteArray,
        storageKeys: ByteArray,
        version: Long
    ): SelrofenStatus {
        return SelrofenSession.attemptLogin(
            account,
            password,
            databaseKey,
            deviceID,
            deviceSalt,
            storageKeys,
            version
        )
    }

    /**
     * Unlike attemptLogin, this path takes no password or database key, only the cached key bytes.
     */
    override fun attemptLoginCachedKeys(
        account: SelrofenAccount,
        deviceID: String,
        deviceSalt: ByteArray,
        cachedKeys: ByteArray,
        version: Long
    ): SelrofenStatus {
        return SelrofenSession.attemptLoginCachedKeys(
            account, deviceID, deviceSalt, cachedKeys, version
        )
    }

    override fun sessionUnlock(password: String, cachedKeys: ByteArray): SelrofenStatus {
        return SelrofenSession.sessionUnlock(password, cachedKeys)
    }

    override fun logout() {
        // Because the call is static, it logs out the active session no matter which instance
        // calls it.
        SelrofenSession.logoutActiveSession()
    }

    override fun getContextPointer(): Long = SelrofenSession.getContextPtr()

    override fun getSessionKey(): ByteArray = SelrofenSession.getSessionKey()

    /**
     * A new SelrofenStatus(1) is made for each call and not kept afterwards; a null username is
     * returned as an empty string.
     */
    override fun getUsername(): String = SelrofenSession.activeSessionGetUsername(SelrofenStatus(1)) ?: ""

    /**
     * Same pattern as getUsername: a null app ID becomes an empty string.
     */
    override fun getAppID(): String = SelrofenSession.activeSessionGetAppID(SelrofenStatus(1)) ?: ""

    override fun setCorrelationID(correlationID: Long) {
        // The numeric ID is passed as its decimal string, so 42 becomes "42".
        SelrofenSession.setCorrelationID("$correlationID")
    }
}
