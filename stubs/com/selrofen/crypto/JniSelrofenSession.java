/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenSession (the native stand-in library forwards them here, see
 * build/natives): the active session's crypto state.
 *
 * Logging in rebuilds the crypto context from what the account row keeps: the username, app id
 * and node signing key under the local storage key, and the root keys. The storage keys come
 * either as they are (cached keys) or sealed under the password (StorageKeys.exportWithPassword).
 * The session key is the account's server refresh key, which the server received at
 * registration. A status of -1 reports a failure.
 *
 * The server login (doLogin.php) is sealed with the session key and names the session id the app
 * sends with its session requests (the app session's sessionID); its answer comes back under the
 * same key and is read into a SelrofenLoginReceipt.
 */
package com.selrofen.crypto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbetro.SelrofenCore;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenAccount;
import com.lanbetro.selrofen.SelrofenHashHelper;
import com.lanbetro.selrofen.SelrofenLoginEnvInfo;
import com.lanbetro.selrofen.SelrofenLoginReceipt;
import com.lanbetro.selrofen.SelrofenPasswordCache;
import com.lanbetro.selrofen.SelrofenS3AccessInfo;
import com.lanbetro.selrofen.SelrofenStatus;
import com.selrofen.session.Session;
import com.selrofen.utils.Base64Utils;
import com.selrofen.utils.HexUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class JniSelrofenSession {
    private static final int ERROR = -1;
    private static final byte[] CACHE_KEYS_CONTEXT = "selrofen-cached-keys".getBytes(StandardCharsets.UTF_8);
    private static final String PASS_AUTHENTICATOR_CONTEXT = "selrofen-pass-authenticator:";
    private static final byte[] CACHE_PASSWORD_CONTEXT = "selrofen-cached-password".getBytes(StandardCharsets.UTF_8);

    private static final class Active {
        final SelrofenAccount account;
        final Context context;
        final StorageKeys storageKeys;
        final String username;
        final String appID;
        final String deviceID;

        Active(SelrofenAccount account, Context context, StorageKeys storageKeys, String username, String appID, String deviceID) {
            this.account = account;
            this.context = context;
            this.storageKeys = storageKeys;
            this.username = username;
            this.appID = appID;
            this.deviceID = deviceID;
        }
    }

    private static volatile Active active;
    private static volatile String correlationID;

    private JniSelrofenSession() {
    }

    /** The active session's crypto context, for the other stand-ins of this library; null when none. */
    static Context activeContext() {
        Active current = active;
        return current == null ? null : current.context;
    }

    static String activeUsername() {
        Active current = active;
        return current == null ? null : current.username;
    }

    private static Active requireActive(SelrofenStatus status) {
        Active current = active;
        if (current == null && status != null) {
            status.updateValue(ERROR);
        }
        return current;
    }

    // ---- login ----

    public static SelrofenStatus attemptLogin(SelrofenAccount account, String password, String databaseKey, String deviceID,
                                              byte[] deviceSalt, byte[] storageKeys, long version) {
        return login(account, deviceID, deviceSalt, StorageKeys.importWithPassword(storageKeys, password));
    }

    public static SelrofenStatus attemptLoginCachedKeys(SelrofenAccount account, String deviceID, byte[] deviceSalt,
                                                        byte[] cachedKeys, long version) {
        return login(account, deviceID, deviceSalt, StorageKeys.fromBuffer(cachedKeys));
    }

    private static SelrofenStatus login(SelrofenAccount account, String deviceID, byte[] deviceSalt, StorageKeys storageKeys) {
        if (account == null || deviceID == null || deviceSalt == null || storageKeys == null) {
            return new SelrofenStatus(ERROR);
        }
        CipherKey local = storageKeys.getLocal();
        byte[] username = open(account.getUserNameSecure(), local);
        byte[] appIdHex = open(account.getAppIDSecure(), local);
        byte[] nodeKeyData = open(account.getEPrivateKeySecure(), local);
        RootKeys rootKeys = RootKeys.fromBuffer(account.getRootStorageKeys());
        if (username == null || appIdHex == null || nodeKeyData == null || rootKeys == null) {
            return new SelrofenStatus(ERROR);
        }
        String name = new String(username, StandardCharsets.UTF_8);
        String appID = new String(appIdHex, StandardCharsets.US_ASCII);
        DeviceInfo devInfo = DeviceInfo.compute(deviceSalt, deviceID.getBytes(StandardCharsets.UTF_8));
        Context context;
        try {
            context = Context.restore(devInfo, HexUtils.fromHex(SelrofenHashHelper.getServerHash(name)), rootKeys, storageKeys,
                    HexUtils.fromHex(appID), ECKey.importKey(nodeKeyData, true));
        } catch (IllegalArgumentException e) {
            context = null;
        }
        if (context == null) {
            return new SelrofenStatus(ERROR);
        }
        active = new Active(account, context, storageKeys, name, appID, HexUtils.toHexString(devInfo.getSrvCommId()));
        return new SelrofenStatus(0);
    }

    private static byte[] open(byte[] serialised, CipherKey key) {
        return CryptoEngine.decipher(CipherResult.fromBuffer(serialised), null, key, true);
    }

    /** Whether the password opens the stored storage keys (the second argument). */
    public static SelrofenStatus sessionUnlock(String password, byte[] storageKeys) {
        return new SelrofenStatus(StorageKeys.importWithPassword(storageKeys, password) != null ? 0 : ERROR);
    }

    public static void logoutActiveSession() {
        Active current = active;
        active = null;
        if (current != null) {
            new Context(Context.getCPtr(current.context), true).delete();
        }
    }

    // ---- the server login (doLogin.php) ----

    /**
     * The doLogin.php body: JSON naming the session as every session request does (uname, appid,
     * devid, and ctr, the session id the app sends with its requests from now on), the password
     * authenticator (passAuthenticator: a keyed hash under the account's remote storage key, which
     * only the password or the cached keys open), the push token, whether this session already
     * logged in with the server, the password-change flag and the SSO tokens when given. Sealed
     * with the session key and sent Base64, as the session requests are. LoginManager passes the
     * push token, the completed-login flag, the password-change flag and the three SSO tokens.
     */
    public static String activeSessionLoginString(SelrofenStatus status, String pushToken, boolean completedServerLogin,
                                                  boolean changePassword, String ssoAccessToken, String ssoRefreshToken,
                                                  String ssoIDToken) {
        Active current = requireActive(status);
        if (current == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        json.addProperty("passAuthenticator", passAuthenticator(current));
        json.addProperty("push_token", pushToken == null ? "0" : pushToken);
        json.addProperty("completed_login", completedServerLogin ? 1 : 0);
        json.addProperty("change_password", changePassword ? 1 : 0);
        if (ssoAccessToken != null) json.addProperty("sso_access_token", ssoAccessToken);
        if (ssoRefreshToken != null) json.addProperty("sso_refresh_token", ssoRefreshToken);
        if (ssoIDToken != null) json.addProperty("sso_id_token", ssoIDToken);
        if (correlationID != null) json.addProperty("correlation_id", correlationID);
        return fail(sealSessionRequest(json), status);
    }

    /**
     * A session request body of this library's request strings: the JSON with the session fields
     * (uname, appid, devid, and ctr, the app session's sessionID) sealed with the session key,
     * Base64. null without an active session.
     */
    static String sealSessionRequest(JsonObject json) {
        Active current = active;
        CipherKey sessionKey = current == null ? null : CipherKey.fromBuffer(current.account.getServerRefreshKey());
        Session session = SelrofenCore.coreContext == null ? null : SelrofenCore.coreContext.getSessionManager().getActiveSession();
        if (sessionKey == null || session == null) {
            return null;
        }
        json.addProperty("uname", SelrofenHashHelper.getServerHash(current.username));
        json.addProperty("appid", current.appID);
        json.addProperty("devid", current.deviceID);
        json.addProperty("ctr", session.getSessionID());
        CipherResult sealed = CryptoEngine.cipher(json.toString().getBytes(StandardCharsets.UTF_8), null, sessionKey, null);
        return sealed == null ? null : Base64Utils.toBase64String(sealed.serialize());
    }

    /** A session answer: its API code and, when it was sealed JSON that opened, the JSON. */
    static final class Answer {
        final int code;
        final JsonObject json;

        Answer(int code, JsonObject json) {
            this.code = code;
            this.json = json;
        }
    }

    /**
     * Reads a session answer: a bare API code (at most two bytes), or JSON sealed with the session
     * key whose apiCode (0 when absent) is the code; DECRYPTION_ERROR when it does not open.
     */
    static Answer openSessionAnswer(byte[] response) {
        Active current = active;
        if (current == null || response == null) {
            return new Answer(SelrofenAPICode.UNKNOWN_ERROR, null);
        }
        String text = new String(response, StandardCharsets.UTF_8).trim();
        if (response.length <= 2 && text.matches("-?\\d+")) {
            return new Answer(Integer.parseInt(text), null);
        }
        CipherKey sessionKey = CipherKey.fromBuffer(current.account.getServerRefreshKey());
        byte[] plain = sessionKey == null ? null : CryptoEngine.decipher(CipherResult.fromBuffer(response), null, sessionKey, true);
        if (plain != null) {
            try {
                JsonElement parsed = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8));
                if (parsed.isJsonObject()) {
                    return new Answer((int) number(parsed.getAsJsonObject(), "apiCode", 0), parsed.getAsJsonObject());
                }
            } catch (RuntimeException e) {
                // not JSON: as a key that does not open it
            }
        }
        return new Answer(SelrofenAPICode.DECRYPTION_ERROR, null);
    }

    private static String passAuthenticator(Active current) {
        return passAuthenticator(SelrofenHashHelper.getServerHash(current.username), current.storageKeys.getRemote().keyBytes());
    }

    /** The login's proof of the account: the username hash keyed with the account's remote storage key. */
    static String passAuthenticator(String usernameHash, byte[] remoteKey) {
        byte[] data = (PASS_AUTHENTICATOR_CONTEXT + usernameHash).getBytes(StandardCharsets.UTF_8);
        return Base64Utils.toBase64String(CryptoEngine.digest(data, remoteKey, Digest.sha256()));
    }

    /**
     * Reads the doLogin.php answer: a bare API code, or JSON sealed with the session key. The
     * receipt carries the answer's status (apiCode, DECRYPTION_ERROR when it does not open), the
     * server time and the login settings; never null.
     */
    public static SelrofenLoginReceipt activeSessionProcessLoginResult(byte[] response) {
        Answer answer = openSessionAnswer(response);
        return receipt(answer.json == null ? new JsonObject() : answer.json, answer.code);
    }

    private static SelrofenLoginReceipt receipt(JsonObject json, int apiCode) {
        SelrofenS3AccessInfo s3 = null;
        if (json.has("s3_endpoint") || json.has("s3_bucket")) {
            s3 = new SelrofenS3AccessInfo(string(json, "s3_endpoint"), string(json, "s3_api_key"),
                    string(json, "s3_secret_key"), string(json, "s3_bucket"));
        }
        String[] invalidIDs = new String[0];
        if (json.has("invalid_msg_ids") && json.get("invalid_msg_ids").isJsonArray()) {
            JsonArray ids = json.getAsJsonArray("invalid_msg_ids");
            invalidIDs = new String[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                invalidIDs[i] = ids.get(i).getAsString();
            }
        }
        JsonElement permissions = json.get("permissions");
        String permissionsJson = permissions == null || permissions.isJsonNull() ? ""
                : permissions.isJsonPrimitive() ? permissions.getAsString() : permissions.toString();
        JsonElement env = json.get("env");
        String envJson = env != null && env.isJsonObject() ? env.toString() : json.toString();
        return new SelrofenLoginReceipt(
                number(json, "time", 0),
                number(json, "sync", 0) == 1,
                number(json, "suspend", 0) == 1,
                (int) number(json, "num_keys", 0),
                number(json, "privacy_timestamp", 0),
                string(json, "message"),
                invalidIDs,
                (int) number(json, "max_scan", 0),
                number(json, "backup_timestamp", 0),
                (int) number(json, "update_available", 0),
                (int) number(json, "update_required", 0),
                (int) number(json, "password_change", 0),
                number(json, "max_buffer_size", 0),
                string(json, "switchboard_server"),
                string(json, "switchboard_token"),
                s3,
                (int) number(json, "network_invite_pending", 0),
                new SelrofenLoginEnvInfo(envJson),
                null,
                permissionsJson,
                new SelrofenAPICode(apiCode),
                number(json, "dir_timestamp", 0),
                number(json, "network_info_timestamp", 0),
                string(json, "directory_endpoint"),
                string(json, "company_id"),
                number(json, "needs_sso_migration", 0),
                string(json, "recovery_data"),
                string(json, "recovery_key"),
                number(json, "show_recovery_key", 0),
                number(json, "network_config_timestamp", 0),
                number(json, "is_id_connect_required", 0),
                number(json, "is_admin", 0));
    }

    static long number(JsonObject json, String name, long fallback) {
        JsonElement value = json.get(name);
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return value.getAsLong();
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    // ---- the active session ----

    public static long getContextPtr() {
        Active current = active;
        return current == null ? 0 : Context.getCPtr(current.context);
    }

    public static boolean setCorrelationID(String id) {
        correlationID = id;
        return true;
    }

    public static String activeSessionGetUsername(SelrofenStatus status) {
        Active current = requireActive(status);
        return current == null ? null : current.username;
    }

    public static String activeSessionGetAppID(SelrofenStatus status) {
        Active current = requireActive(status);
        return current == null ? null : current.appID;
    }

    public static byte[] getSessionKey() {
        Active current = active;
        return current == null ? null : current.account.getServerRefreshKey();
    }

    /** The storage keys sealed under a password, for SelrofenFileCache. */
    public static byte[] exportStorageKeys(String password) {
        Active current = active;
        return current == null || password == null ? null : current.storageKeys.exportWithPassword(password);
    }

    // ---- data under the session's keys ----

    /** Local data: this device's storage key. */
    public static byte[] activeSessionEncodeUserData(byte[] data, SelrofenStatus status) {
        Active current = requireActive(status);
        CipherResult result = current == null ? null : current.context.cipherLocal(data);
        return fail(result == null ? null : result.serialize(), status);
    }

    public static byte[] activeSessionDecodeUserData(byte[] encoded, SelrofenStatus status) {
        Active current = requireActive(status);
        return fail(current == null ? null : current.context.decipherLocal(CipherResult.fromBuffer(encoded)), status);
    }

    public static String activeSessionDecodeUserString(byte[] encoded, SelrofenStatus status) {
        Active current = requireActive(status);
        byte[] plain = current == null ? null : current.context.decipherLocal(CipherResult.fromBuffer(encoded));
        return plain == null ? fail(null, status) : new String(plain, StandardCharsets.UTF_8);
    }

    public static byte[] activeSessionEncodeUserNumber(long number, SelrofenStatus status) {
        return activeSessionEncodeUserData(ByteBuffer.allocate(8).putLong(number).array(), status);
    }

    /** The number, or the given fallback when the data does not decrypt. */
    public static long activeSessionDecodeUserNumber(byte[] encoded, long fallback, SelrofenStatus status) {
        Active current = requireActive(status);
        byte[] plain = current == null ? null : current.context.decipherLocal(CipherResult.fromBuffer(encoded));
        if (plain == null || plain.length != 8) {
            fail(null, status);
            return fallback;
        }
        return ByteBuffer.wrap(plain).getLong();
    }

    /** Backups: the remote storage key, so the user's other devices read them. */
    public static byte[] activeSessionEncodeUserBackup(byte[] data) {
        Active current = active;
        CipherResult result = current == null ? null : current.context.cipherRemote(data);
        return result == null ? null : result.serialize();
    }

    public static byte[] activeSessionDecodeUserBackup(byte[] data) {
        Active current = active;
        return current == null ? null : current.context.decipherRemote(CipherResult.fromBuffer(data));
    }

    // ---- caches: data sealed under a new key, the two kept apart ----

    /** The storage keys (as attemptLoginCachedKeys takes them) under a new key. */
    public static SelrofenPasswordCache activeSessionCacheKeys(SelrofenStatus status) {
        Active current = requireActive(status);
        return current == null ? null : seal(current.storageKeys.serialize(), CACHE_KEYS_CONTEXT);
    }

    /** The password (as recoverCachedPassword gives it back) under a new key. */
    public static SelrofenPasswordCache activeSessionCachePassword(String password, SelrofenStatus status) {
        Active current = requireActive(status);
        if (current == null || password == null) {
            return fail(null, status);
        }
        return seal(password.getBytes(StandardCharsets.UTF_8), CACHE_PASSWORD_CONTEXT);
    }

    public static byte[] recoverCachedKeys(String deviceUuid, byte[] keyToCache, byte[] encLocalData, SelrofenStatus status) {
        return fail(unseal(keyToCache, encLocalData, CACHE_KEYS_CONTEXT), status);
    }

    public static String recoverCachedPassword(String deviceUuid, byte[] keyToCache, byte[] encLocalData, SelrofenStatus status) {
        byte[] plain = unseal(keyToCache, encLocalData, CACHE_PASSWORD_CONTEXT);
        return plain == null ? fail(null, status) : new String(plain, StandardCharsets.UTF_8);
    }

    private static SelrofenPasswordCache seal(byte[] data, byte[] context) {
        CipherKey key = CryptoEngine.randomKey(Cipher.aes256Gcm());
        return new SelrofenPasswordCache(key.serialize(), CryptoEngine.cipher(data, context, key, null).serialize());
    }

    private static byte[] unseal(byte[] keyToCache, byte[] encLocalData, byte[] context) {
        return CryptoEngine.decipher(CipherResult.fromBuffer(encLocalData), context, CipherKey.fromBuffer(keyToCache), true);
    }

    private static <T> T fail(T value, SelrofenStatus status) {
        if (value == null && status != null) {
            status.updateValue(ERROR);
        }
        return value;
    }
}
