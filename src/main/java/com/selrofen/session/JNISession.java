package com.selrofen.session;

import com.lanbetro.selrofen.SelrofenAccount;
import com.lanbetro.selrofen.SelrofenStatus;

/**
 * The native session: logs an account in, unlocks it and hands out what the logged-in session
 * holds (its context, key, username and app ID).
 */
public interface JNISession {
    SelrofenStatus attemptLogin(SelrofenAccount account, String password, String databaseKey, String deviceID,
                                byte[] deviceSalt, byte[] storageKeys, long version);

    SelrofenStatus attemptLoginCachedKeys(SelrofenAccount account, String deviceID, byte[] deviceSalt,
                                          byte[] cachedKeys, long version);

    SelrofenStatus sessionUnlock(String password, byte[] cachedKeys);

    void logout();

    long getContextPointer();

    byte[] getSessionKey();

    String getUsername();

    String getAppID();

    void setCorrelationID(long correlationID);
}
