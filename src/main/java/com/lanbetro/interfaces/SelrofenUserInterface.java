/*
 * Declares the operations on one user record: names, aliases and hashed identifiers, byte-array
 * forms of IDs, names and keys, verification and security levels, presence, and flags such as
 * blocked, hidden, starred and bot. It also covers the user's apps and validator apps. State is
 * reloaded with refreshFromDB or refreshUserWithQueryResult, written with save and removed with
 * delete.
 */
package com.lanbetro.interfaces;

import android.graphics.Bitmap;

import com.lanbetro.selrofen.UserSource;
import com.lanbetro.selrofen.SelrofenApp;
import com.lanbetro.selrofen.SelrofenUserValidatorResult;
import com.lanbetro.selrofen.SelrofenUserVerificationStatus;
import com.selrofen.status.UserPresence;

import java.security.InvalidParameterException;

public interface SelrofenUserInterface {
    int getID();
    boolean isBlocked();
    void setBlocked(boolean blocked);
    String getUserName();
    /**
     * Verification status is exposed in three forms: the SelrofenUserVerificationStatus enum here,
     * an int through getVerificationStatus, and the isVerified and isUnverified booleans. Only the
     * enum form has a setter.
     */
    SelrofenUserVerificationStatus getUserVerificationStatus();
    byte[] getUserIDSecure();
    byte[] getUserNameSecure();
    byte[] getUSPSecure();
    byte[] getUserImageSec();
    String getUserAlias();
    String getUserIDHash();
    String getUserAliasHash();
    String getServerIdHash();
    String getNetworkID();
    String getPrimaryName();
    long getLastMessaged();
    long getLastActivityTime();
    long getTimeSeen();
    long getLastRefreshTime();
    byte[] getUserSigningKey();
    byte[] getUserSigningKeyHash();
    byte[] getUserAliasSecure();
    String getCustomName();
    UserSource getUserSource();
    boolean isActive();
    /**
     * The image is returned both as a Bitmap and as raw bytes, but setUserImage accepts only a
     * Bitmap.
     */
    Bitmap getUserImage();
    byte[] getUserImageRaw();
    byte[] getUserSKeySecure();
    boolean isInNetwork();
    boolean isSuspended();
    boolean isVerified();
    boolean isUnverified();
    int getVerificationStatus();
    int getNetworkFlag();
    boolean getNeedsProfileUpdate();
    void setNeedsProfileUpdate(boolean needsProfileUpdate);
    void setUserVerificationStatus(final SelrofenUserVerificationStatus status);
    /**
     * InvalidParameterException extends IllegalArgumentException, so it is unchecked. This throws
     * clause does not force callers to catch it, and the same holds for setUserImage.
     */
    void setUserName(String userName) throws InvalidParameterException;
    void setCustomName(String customName);
    void setSource(String source);
    void setNetworkID(String networkID);
    void setIsActive(boolean isActive);
    void setIsSuspended(boolean isSuspended);
    void setUserSigningKey(byte[] userSigningKey);
    void setUserImage(Bitmap image) throws InvalidParameterException;
    void setIsHidden(boolean isHidden);
    boolean isHidden();
    void markAsSeen();
    void setLastMessaged();
    void setLastRefreshTime(long lastRefreshTime);
    void setLastActivityTime(long lastActivityTime);
    /**
     * The caller supplies the current app clock time, so the presence result depends on the value
     * passed in.
     */
    UserPresence getPresenceStatus(long currentAppClockTime);
    boolean isNonFederated();
    void setIsNonFederated(boolean nonFederated);
    boolean isNew();
    void setIsNew(boolean isNew);
    boolean getIsStarred();
    void setIsStarred(boolean isStarred);
    void refreshFromDB();
    boolean isBot();
    void setIsBot(boolean isBot);
    boolean hasDevices();
    void setHasDevices(boolean hasDevices);
    boolean refreshUserWithQueryResult(SelrofenUserValidatorResult queryResult);
    void setSecurityLevel(int securityLevel);
    int getSecurityLevel();
    boolean isSelf();
    boolean isRecent();
    void loadApps();
    SelrofenApp[] getApps();
    /**
     * Validator apps form a separate set, with add, remove and find-by-app-ID-hash methods.
     * Ordinary apps are reached through getApps, addApp and getAppWithID, which looks them up by
     * app ID.
     */
    SelrofenApp[] getValidatorApps();
    SelrofenApp addApp(SelrofenApp selrofenApp);
    boolean isFailed();
    void addValidatorApp(SelrofenApp app);
    void removeValidatorApp(SelrofenApp app);
    SelrofenApp findValidatorApp(String appIDHash);
    void clearAppKeyInfo();
    void clearSuspendedApps();
    SelrofenApp getAppWithID(String appID);
    boolean delete();
    boolean save();
    boolean equals(Object obj);
}
