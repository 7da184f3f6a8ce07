/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenPreferencesCrypto (the native stand-in library forwards them
 * here, see build/natives). Only the functions the app calls.
 *
 * Preference values are encrypted with AES-256-GCM under a key bound to the device:
 * HKDF-SHA512 of the device salt, with the device id as HKDF salt and "selrofen-preferences" as
 * info. The output is a serialised CipherResult.
 */
package com.selrofen.crypto;

import java.nio.charset.StandardCharsets;

public final class JniSelrofenPreferencesCrypto {
    private static final byte[] INFO = "selrofen-preferences".getBytes(StandardCharsets.UTF_8);

    private JniSelrofenPreferencesCrypto() {
    }

    private static CipherKey deviceKey(String deviceId, byte[] deviceSalt) {
        byte[] salt = deviceId == null ? null : deviceId.getBytes(StandardCharsets.UTF_8);
        return new CipherKey(Cipher.aes256Gcm(), CryptoSupport.hkdfSha512(deviceSalt, salt, INFO, CryptoSupport.AES_KEY_LENGTH));
    }

    public static byte[] encrypt(byte[] bytes, String deviceId, byte[] deviceSalt) {
        if (bytes == null || deviceSalt == null) {
            return null;
        }
        CipherResult result = CryptoEngine.cipher(bytes, null, deviceKey(deviceId, deviceSalt), null);
        return result == null ? null : result.serialize();
    }

    /** null for data of another device or changed data */
    public static byte[] decrypt(byte[] bytes, String deviceId, byte[] deviceSalt) {
        if (bytes == null || deviceSalt == null) {
            return null;
        }
        return CryptoEngine.decipher(CipherResult.fromBuffer(bytes), null, deviceKey(deviceId, deviceSalt), true);
    }
}
