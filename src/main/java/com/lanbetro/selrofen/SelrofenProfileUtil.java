package com.lanbetro.selrofen;

import com.lanbetro.SelrofenCore;
import com.selrofen.utils.Base64Utils;
import com.selrofen.utils.HexUtils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Builds Base64 request strings for getting and setting a user profile and handles the replies.
 * Each call returns null and sets status to -1 when there is no active session. Request bodies are
 * JSON with the session's user hash, appid, device ID and session counter, encrypted with the
 * session key. The same key decrypts profile responses and encrypts profile images.
 */
public class SelrofenProfileUtil {

    public SelrofenProfileUtil() {

    }

    public static String getUserProfileString(SelrofenUser ofUser, long timestamp,
            SelrofenStatus status) {

        if (SelrofenSession.getActiveSession() == null) {
            status.updateValue(-1);
            return null;
        }

        JSONObject jsonDict = new JSONObject();
        try {
            jsonDict.put("uname", SelrofenSession.getActiveSession().getUsernameHash());
            jsonDict.put("appid", SelrofenSession.getActiveSession().getAppID());
            jsonDict.put("devid", SelrofenSession.getActiveSession().getDeviceID());
            jsonDict.put("ctr", SelrofenSession.getActiveSession().getSessionID());
            jsonDict.put("target_uname", ofUser.getServerIdHash());
            jsonDict.put("ts", timestamp);
        } catch (JSONException e) {
            // A JSON failure returns null without touching status, so callers cannot rely on
            // status alone to detect it.
            Timber.e(e);
            return null;
        }

        byte[] key = SelrofenSession.getActiveSession().getSessionKey();

        byte[] cipher = SelrofenCore.coreContext.getCipher().cipherSessionData(jsonDict.toString(), key);
        // A failed encryption also returns null with status unchanged.
        if (null == cipher) {
            return null;
        }

        return Base64Utils.toBase64String(cipher);
    }

    public static String setUserProfileString(byte[] cipherData, SelrofenStatus status) {

        if (SelrofenSession.getActiveSession() == null) {
            status.updateValue(-1);
            return null;
        }

        JSONObject jsonDict = new JSONObject();
        try {
            jsonDict.put("uname", SelrofenSession.getActiveSession().getUsernameHash());
            jsonDict.put("appid", SelrofenSession.getActiveSession().getAppID());
            jsonDict.put("devid", SelrofenSession.getActiveSession().getDeviceID());
            jsonDict.put("ctr", SelrofenSession.getActiveSession().getSessionID());
            // Only the hex SHA-256 of cipherData goes in the request, not the data itself.
            jsonDict.put("hash", HexUtils
                .toHexString(SelrofenCore.coreContext.getCipher().generateSHA256(cipherData)));
        } catch (JSONException e) {
            Timber.e(e);
            return null;
        }

        byte[] key = SelrofenSession.getActiveSession().getSessionKey();

        byte[] cipher = SelrofenCore.coreContext.getCipher().cipherSessionData(jsonDict.toString(), key);
        if (null == cipher) {
            return null;
        }

        return Base64Utils.toBase64String(cipher);
    }

    public static byte[] processGetProfileResponse(byte[] response, SelrofenAPICode serverError,
            SelrofenStatus status) {

        if (SelrofenSession.getActiveSession() == null || response == null) {
            status.updateValue(-1);
            return null;
        }

        // A body of two bytes or fewer is taken as a decimal server error code, e.g. "42" sets
        // serverError to 42. Text that does not parse sets status to -1 instead. Both cases return
        // null.
        if (response.length <= 2) {
            try {
                serverError.updateValue(Integer.parseInt(new String(response)));
            } catch (Exception e) {
                Timber.e(e);
                status.updateValue(-1);
            }
            return null;
        }

        byte[] key = SelrofenSession.getActiveSession().getSessionKey();

        // Longer bodies are decrypted with the current session key.
        return SelrofenCore.coreContext.getCipher().decipherSessionData(response, key);
    }

    public static native SelrofenAPICode processSetProfileResponse(byte[] response);

    public static byte[] encryptUserProfileImage(byte[] plainData, SelrofenStatus status) {
        if (SelrofenSession.getActiveSession() == null || plainData == null) {
            status.updateValue(-1);
            return null;
        }

        byte[] key = SelrofenSession.getActiveSession().getSessionKey();

        return SelrofenCore.coreContext.getCipher().cipherSessionData(plainData, key);
    }
}
