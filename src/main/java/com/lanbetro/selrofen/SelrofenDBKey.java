package com.lanbetro.selrofen;

import com.selrofen.crypto.StorageKeys;
import com.selrofen.utils.HexUtils;

/**
 * The database key: the hex form of the serialised local storage key, reached either through
 * the password-protected storage keys kept on disk or through cached (unprotected) storage keys.
 * Null when the keys cannot be opened (a wrong password, damaged data).
 */
public class SelrofenDBKey {
    private SelrofenDBKey() {
    }

    /**
     * @param password    the account password
     * @param storageKeys the storage keys as exported under that password
     */
    public static String getKeyUsingPassword(String password, byte[] storageKeys) {
        if (password == null || storageKeys == null) {
            return null;
        }
        return keyOf(StorageKeys.importWithPassword(storageKeys, password));
    }

    /**
     * @param cachedKeys serialised storage keys
     */
    public static String getKeyUsingCache(byte[] cachedKeys) {
        if (cachedKeys == null) {
            return null;
        }
        return keyOf(StorageKeys.fromBuffer(cachedKeys));
    }

    private static String keyOf(StorageKeys keys) {
        return keys == null ? null : HexUtils.toHexString(keys.getLocal().serialize());
    }
}
