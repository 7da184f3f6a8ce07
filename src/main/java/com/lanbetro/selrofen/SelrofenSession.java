/*
 * Exposes the active session as static calls. getActiveSession reads it from the core context's
 * session manager, while the native methods take no session object and act on the session held on
 * the native side. Login can run from a password or from cached keys. Cached keys and passwords
 * can be produced, exported, or recovered with a device salt and recovery key. User data, user
 * numbers and backups are encoded and decoded against the active session.
 */
package com.lanbetro.selrofen;

import com.lanbetro.SelrofenCore;
import com.selrofen.session.Session;

/**
 * Static entry points for the single active session. Most native calls here report their outcome
 * through the SelrofenStatus argument.
 */
public class SelrofenSession {
    /**
     * Gets the active session for this active context/client.
     *
     * @return The active session
     */
    public static Session getActiveSession() {
        // Follows SelrofenCore.coreContext on each call, so the result reflects the current
        // session manager rather than a stored reference.
        return SelrofenCore.coreContext.getSessionManager().getActiveSession();
    }

    /**
     * Gets the native context pointer of the active session.
     *
     * @return The context pointer
     */
    public static native long getContextPtr();

    /**
     * Sets the internal correlation ID for diagnostic tracking.
     *
     * @param correlationID Correlation ID used for debugging
     *
     * @return <code>true</code> if ID was updated, <code>false</code> on error
     */
    public static native boolean setCorrelationID(final String correlationID);

    public static native String activeSessionGetUsername(SelrofenStatus errorOut);

    public static native String activeSessionGetAppID(SelrofenStatus errorOut);

    public static native SelrofenPasswordCache activeSessionCacheKeys(SelrofenStatus errorOut);

    public static native SelrofenPasswordCache activeSessionCachePassword(
            String password, SelrofenStatus errorOut);

    public static native byte[] activeSessionEncodeUserData(byte[] cacheKey,
                                                           SelrofenStatus errorOut);

    public static native byte[] activeSessionDecodeUserData(byte[] encodedData,
                                                            SelrofenStatus errorOut);

    public static native byte[] activeSessionEncodeUserNumber(long usernameHash,
                                                              SelrofenStatus errorOut);

    /**
     * Counterpart in types to activeSessionEncodeUserNumber, but it also needs the original base
     * hash alongside the encoded bytes to produce the long.
     */
    public static native long activeSessionDecodeUserNumber(byte[] encodingCacheKey,
                                                            long originalBaseHash, SelrofenStatus errorOut);

    public static native String activeSessionDecodeUserString(byte[] encodedUsername,
                                                              SelrofenStatus errorOut);

    /**
     * deviceSalt and recoveryKey have the byte[] types returned by
     * SelrofenRegistrationCtx.getDeviceSalt and getRecoveryKey; failures are reported through
     * errorOut.
     */
    public static native byte[] recoverCachedKeys(String originalUsername,
                                                  byte[] deviceSalt, byte[] recoveryKey, SelrofenStatus errorOut);

    public static native String recoverCachedPassword(String originalUsername,
                                                      byte[] deviceSalt, byte[] recoveryKey, SelrofenStatus errorOut);

    /**
     * Has no errorOut argument, unlike the recovery methods above.
     */
    public static native byte[] exportStorageKeys(String cachePassword);

    public static native byte[] getSessionKey();

    /**
     * Unlike the other methods here, errorOut comes first in the parameter list; the login request
     * is returned as a String.
     */
    public static native String activeSessionLoginString(SelrofenStatus errorOut, String username, boolean start,
                                                         boolean forceDestroyAccount, String password, String devType, String devTag);

    public static native SelrofenLoginReceipt activeSessionProcessLoginResult(byte[] jsonResult);

    /**
     * Returns its status directly instead of filling an errorOut argument. errorsRemaining is a
     * long here, while the registration context reports remaining attempts as an int.
     */
    public static native SelrofenStatus attemptLogin(SelrofenAccount account, String username, String password,
                                                  String altKey, byte[] sessionKey, byte[] deviceSalt, long errorsRemaining);

    /**
     * Same shape as attemptLogin but takes cached key bytes in place of the password, alternate
     * key and session key.
     */
    public static native SelrofenStatus attemptLoginCachedKeys(SelrofenAccount account, String username,
                                                            byte[] cacheKeys, byte[] deviceSalt, long errorsRemaining);

    public static native void logoutActiveSession();

    /**
     * Both backup methods take and return a byte array, with no status argument.
     */
    public static native byte[] activeSessionEncodeUserBackup(byte[] fileToXor);

    public static native byte[] activeSessionDecodeUserBackup(byte[] fileToXor);

    public static native SelrofenStatus sessionUnlock(String password, byte[] deviceSalt);
}
