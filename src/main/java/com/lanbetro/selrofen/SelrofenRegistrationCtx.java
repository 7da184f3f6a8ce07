/*
 * Wraps a native registration context in a Java object. The constructor first closes any earlier
 * native registration, then starts a new one and records itself in a static field as the active
 * context. Callers then set the username, password, device type and tag and push them down with
 * checkForErrors. They ask for request JSON, feed server responses back through the process
 * methods, and finally read the receipt, keys, device salt and recovery key. Every native method
 * is static and none receives the Java object, so registration state is not tied to any one
 * instance. The status kept by SelrofenManager is passed into several native calls and updated
 * from their results.
 */
package com.lanbetro.selrofen;

import com.lanbetro.util.CoreUtils;

import java.util.Locale;

/**
 * Implements a JNI-connector for the native registration context.
 *
 * @see SelrofenManager
 */
public class SelrofenRegistrationCtx extends SelrofenManager {
    /**
     * Holds the most recently constructed context. It is set at the end of the constructor even
     * when the native init reported an error, and endOrCancelRegistration does not clear it.
     */
    private static SelrofenRegistrationCtx activeCtx;
    private String username = null;
    private String password = null;
    private String devType = null;
    private String devTag = null;
    private String atoCode = null;
    /**
     * Last receipt from getRegistrationInfo; it is written only there and is replaced on each
     * call.
     */
    private SelrofenRegistrationReceipt receipt = null;
    private boolean isSync;

    public SelrofenRegistrationCtx(String devIDSeed, boolean isNewUser, byte[] deviceSalt, boolean isSync, boolean isRekey, SelrofenEnterpriseRegistrationParams params) {
        super();
        this.isSync = isSync;
        // we enforce the rule that only one context can exist at one time
        // by clearing any previous registrations
        closeRegistration();
        // The native init result becomes the manager status that getStatus returns, which the
        // pre-registration and commit calls then receive.
        setStatus(initEnterpriseRegistration(devIDSeed, isNewUser, deviceSalt, isSync, isRekey, params));
        activeCtx = this;
    }


    /**
     * Returns null until a context has been constructed.
     */
    public static SelrofenRegistrationCtx getActiveCtx() {
        return activeCtx;
    }


    public boolean setUsername(String username) {
        // Lowercases with the English locale so the result does not depend on the device locale;
        // for example, a Turkish default would map 'I' to a dotless i. A null username throws
        // NullPointerException here.
        String reformatted = username.toLowerCase(Locale.ENGLISH);
        // Only the lowercased form is validated and stored. On failure the previously stored
        // username stays unchanged and false is returned.
        if (CoreUtils.validateUsername(reformatted)) {
            // TODO: need to encapsulate this in a string copy
            this.username = reformatted;
            return true;
        }
        return false;
    }


    public boolean setUsernameForPartner(String username, String partnerAddress) {
        String reformatted = username.toLowerCase(Locale.ENGLISH);
        if (CoreUtils.validateUsername(reformatted)) {
            // TODO: need to encapsulate this in a string copy
            this.username = reformatted + partnerAddress;
            return true;
        }
        return false;
    }


    public boolean setPassword(String password) {
        if (validatePassword(password)) {
            this.password = password;
            return true;
        }
        return false;
    }


    public void setDevType(String devType) {
        // TODO: need better validation for devType
        this.devType = devType;
    }


    public void setDevTag(String devTag) {
        // TODO: need better validation for devTag
        this.devTag = devTag;
    }


    public SelrofenStatus checkForErrors() {
        // Sends all cached fields to the native context in one call. atoCode goes in as the
        // authKey argument, key logging is not disabled, and fields never set are passed as null.
        setStatus(updateRegistration(username, password, devType, devTag, atoCode, false));
        return getStatus();
    }


    public SelrofenRegistrationJson preRegistrationCheckGetSaltString() {
        // Passes the current status to native code and returns null instead of the JSON whenever
        // the manager is in an error state afterwards, so null means failure.
        SelrofenRegistrationJson result = checkRegistrationGetSaltString(getStatus());
        return isErrorState() ? null : result;
    }


    public SelrofenAPICode processRegistrationCheckGetSaltResult(byte[] jsonResponse) {
        return selrofenRegistrationGetSaltProcessResult(jsonResponse);
    }


    public SelrofenRegistrationJson preRegistrationCheckString() {
        SelrofenRegistrationJson result = checkRegistrationString(getStatus());
        return isErrorState() ? null : result;
    }


    private SelrofenRegistrationReceipt toReceipt() {
        // Commits using the current status and returns the receipt regardless of error state,
        // unlike the two pre-registration methods.
        return commitRegistration(getStatus());
    }


    public SelrofenRegistrationReceipt getRegistrationInfo() {
        receipt = toReceipt();
        return receipt;
    }


    public SelrofenAPICode processRegistrationCheckResult(byte[] jsonResponse) {
        // processRegistrationCheckResult and processRegistrationResult hand the response to the
        // same native method.
        return selrofenRegistrationProcessResult(jsonResponse);
    }


    public SelrofenAPICode processRegistrationResult(byte[] jsonResponse) {
        return selrofenRegistrationProcessResult(jsonResponse);
    }


    public byte[] getStorageKeys() {
        return selrofenRegistrationGetStorageKeys();
    }


    public byte[] getDeviceSalt() {
        return selrofenRegistrationGetDeviceSalt();
    }


    public int getInvalidAttemptsRemaining() {
        return selrofenRegistrationGetAttemptsRemaining();
    }


    public byte[] getRecoveryKey() {
        return selrofenRegistrationGetRecoveryKey();
    }


    private boolean validatePassword(String password) {
        // TODO: need better validation for passwords...
        return password.length() >= 4;
    }


    public void endOrCancelRegistration() {
        // Only closes the native registration; the username, password and cached receipt stay on
        // this object.
        closeRegistration();
    }


    private native static void closeRegistration();


    private native static SelrofenStatus initEnterpriseRegistration(
            String        devIDSeed,
            boolean       isNewUser,
            byte[]        deviceSalt,
            boolean       isSync,
            boolean       isRekey,
            SelrofenEnterpriseRegistrationParams regParams);

    public native static SelrofenRegistrationJson provisionUserString(SelrofenUserProvisionParams provisionParams);

    public native static SelrofenRegistrationJson provisionUserOnPremString(SelrofenUserProvisionOnPremParams provisionParams);

    public native static String provisionUserProcessResult(
            byte[]          jsonResult,
            SelrofenAPICode    result,
            SelrofenStatus     status
    );

    public native static String selrofenGetRegistrationUserIDHash();

    public native static byte[] selrofenGetRegistrationDevId1();

    public native static String selrofenRegistrationGetResponseJSON();

    public native static SelrofenStatus setOfflineAttempts(
            int     attemptsRemaining
            );

    /**
     * Parameter order matters here, because checkForErrors maps username, password, devType,
     * devTag and atoCode onto these positions in turn.
     */
    public native static SelrofenStatus updateRegistration(
            String      userId,
            String      password,
            String      devType,
            String      devTag,
            String      authKey,
            boolean     disableKeyLogging);

    private native static SelrofenRegistrationJson checkRegistrationGetSaltString(SelrofenStatus status);

    private native static SelrofenAPICode selrofenRegistrationGetSaltProcessResult(
            byte[]      jsonResult
    );

    private native static SelrofenRegistrationJson checkRegistrationString(SelrofenStatus status);

    private native static SelrofenRegistrationReceipt commitRegistration(SelrofenStatus status);

    private native static SelrofenAPICode selrofenRegistrationProcessResult(
            byte[]      jsonResult
    );

    private native static byte[] selrofenRegistrationGetStorageKeys();

    private native static byte[] selrofenRegistrationGetDeviceSalt();

    private native static int selrofenRegistrationGetAttemptsRemaining();

    private native static byte[] selrofenRegistrationGetRecoveryKey();
}
