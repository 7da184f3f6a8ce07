package com.lanbetro.selrofen;

import com.lanbetro.SelrofenCore;
import com.selrofen.crypto.CipherKey;
import com.selrofen.crypto.ContextGenResult;
import com.selrofen.crypto.StorageKeys;
import com.selrofen.session.Session;
import com.selrofen.utils.Base64Utils;
import com.selrofen.utils.HexUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Starts a password change of the active session. The password protects the storage keys kept
 * on this device; the caller stores them again under the new password once the server accepts
 * the change.
 */
public class SelrofenPasswordChanger {
    private SelrofenPasswordChanger() {
    }

    /**
     * Checks the current password against the stored storage keys and builds the request for
     * doChangePw.php: the session's identifiers and the new password's proofs the server checks
     * from now on (a new password salt, the passAuthenticator over it and the account's recovery
     * key sealed under the new password, passwordKeyRecoveryData; the recovery key is the one the
     * registration check RegistrationService runs first opened with the current password),
     * encrypted with the session key (Base64).
     *
     * @return the request, or null without a session, with a wrong current password, an empty
     * new password, or when encryption fails
     */
    public static String activeSessionInitPasswordChangeString(String password, String newPassword) {
        Session session = SelrofenSession.getActiveSession();
        if (session == null) {
            Timber.e("No active session to change the password of");
            return null;
        }
        if (newPassword == null || newPassword.isEmpty()) {
            return null;
        }
        byte[] storageKeys = SelrofenFileCache.retrieveStorageKeys(SelrofenCore.coreContext.getContext());
        if (storageKeys == null || StorageKeys.importWithPassword(storageKeys, password) == null) {
            Timber.e("Current password does not open the storage keys");
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("uname", session.getUsernameHash());
            json.put("appid", session.getAppID());
            json.put("devid", session.getDeviceID());
            json.put("ctr", session.getSessionID());
            byte[] saltBytes = new byte[16];
            new SecureRandom().nextBytes(saltBytes);
            String salt = HexUtils.toHexString(saltBytes);
            json.put("salt", salt);
            json.put("passAuthenticator", SelrofenCryptoIface.cryptoGetHash(newPassword, salt));
            SelrofenRegistrationCtx ctx = SelrofenRegistrationCtx.getActiveCtx();
            CipherKey recoveryKey = ctx == null ? null : CipherKey.fromBuffer(ctx.getRecoveryKey());
            if (recoveryKey != null) {
                json.put("passwordKeyRecoveryData", Base64Utils.toBase64String(ContextGenResult.protectRecoveryKey(recoveryKey,
                        newPassword.getBytes(StandardCharsets.UTF_8), HexUtils.fromHex(session.getUsernameHash()))));
            }
            byte[] sealed = SelrofenCore.coreContext.getCipher().cipherSessionData(json.toString(), session.getSessionKey());
            return sealed == null ? null : Base64Utils.toBase64String(sealed);
        } catch (JSONException e) {
            Timber.e(e);
            return null;
        }
    }
}
