/*
 * Stand-in for com.selrofen.crypto.CryptoEngine of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** Stateless primitives: symmetric encryption, digests, random keys, EC key import. */
public class CryptoEngine {
    private CryptoEngine() {
    }

    /**
     * Encrypts with the key's cipher (AES-256-GCM).
     *
     * @param plainText the data
     * @param aad       associated data bound to the result, or null
     * @param key       the key
     * @param iv        a 12-byte IV, or null for a random one
     * @return the result, or null on failure
     */
    public static CipherResult cipher(byte[] plainText, byte[] aad, CipherKey key, byte[] iv) {
        if (plainText == null || key == null) {
            return null;
        }
        try {
            byte[] nonce = iv != null ? iv.clone() : CryptoSupport.randomBytes(CryptoSupport.GCM_IV_LENGTH);
            if (nonce.length != CryptoSupport.GCM_IV_LENGTH) {
                return null;
            }
            byte[] sealed = CryptoSupport.aesGcmEncrypt(key.keyBytes(), nonce, plainText, aad);
            return new CipherResult(key.getCipher().getCipherId(), nonce, sealed);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypts a result. A wrong key, other associated data or changed bytes give null.
     *
     * @param authenticate whether the tag is checked; the stand-in always checks it, as GCM
     *                     offers no unchecked mode in the JDK
     */
    public static byte[] decipher(CipherResult result, byte[] aad, CipherKey key, boolean authenticate) {
        if (result == null || key == null || !result.isValid()
                || result.getCipherId() != key.getCipher().getCipherId()) {
            return null;
        }
        try {
            return CryptoSupport.aesGcmDecrypt(key.keyBytes(), result.iv(), result.sealed(), aad);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Digest of data; with a key it is the HMAC of the same hash.
     */
    public static byte[] digest(byte[] data, byte[] key, Digest digest) {
        if (data == null || digest == null) {
            return null;
        }
        if (key != null) {
            return CryptoSupport.hmac(digest.hmacAlgorithm(), key, data);
        }
        return CryptoSupport.digest(digest.algorithm(), data);
    }

    /** length bytes from a secure random source. */
    public static byte[] randomBytes(long length) {
        return CryptoSupport.randomBytes((int) length);
    }

    /** A new random key for the cipher. */
    public static CipherKey randomKey(Cipher cipher) {
        if (cipher == null) {
            return null;
        }
        return new CipherKey(cipher, CryptoSupport.randomBytes(cipher.getKeyLength()));
    }

    /**
     * Imports an EC key.
     *
     * @param data      X.509 DER (public) or PKCS#8 DER (private)
     * @param isPrivate which of the two the data is
     * @return the key, or null when the data is no such key
     */
    public static ECKey importEcKey(byte[] data, boolean isPrivate) {
        return ECKey.importKey(data, isPrivate);
    }
}
