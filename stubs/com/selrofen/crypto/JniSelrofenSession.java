/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenSession (the native stand-in library forwards them here, see
 * build/natives): the active session's crypto state. Only the functions the app calls.
 *
 * Logging in rebuilds the crypto context from what the account row keeps: the username, app id
 * and node signing key under the local storage key, and the root keys. The storage keys come
 * either as they are (cached keys) or sealed under the password (StorageKeys.exportWithPassword).
 * The session key is the account's server refresh key, which the server received at
 * registration. A status of -1 reports a failure.
 */
package com.selrofen.crypto;

import com.lanbetro.selrofen.SelrofenAccount;
import com.lanbetro.selrofen.SelrofenHashHelper;
import com.lanbetro.selrofen.SelrofenPasswordCache;
import com.lanbetro.selrofen.SelrofenStatus;
import com.selrofen.utils.HexUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class JniSelrofenSession {
    private static final int ERROR = -1;
    private static final byte[] CACHE_KEYS_CONTEXT = "selrofen-cached-keys".getBytes(StandardCharsets.UTF_8);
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
