/*
 * Stand-in for com.selrofen.crypto.CipherKey of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

import java.util.Arrays;

/**
 * A symmetric key of a cipher suite. Serialised form: cipher id byte, then the key bytes (the
 * cipher's key length): 33 bytes for AES-256-GCM, 53 characters in the app's Base32 recovery key.
 */
public class CipherKey {
    private final Cipher cipher;
    private final byte[] key;

    CipherKey(Cipher cipher, byte[] key) {
        this.cipher = cipher;
        this.key = key.clone();
    }

    /** Returns null for a buffer that is not a serialised key. */
    public static CipherKey fromBuffer(byte[] buffer) {
        Cipher cipher = buffer == null || buffer.length == 0 ? null : Cipher.fromId(buffer[0] & 0xff);
        if (cipher == null || buffer.length != 1 + cipher.getKeyLength()) {
            return null;
        }
        return new CipherKey(cipher, Arrays.copyOfRange(buffer, 1, buffer.length));
    }

    public byte[] serialize() {
        return CryptoSupport.concat(new byte[] {(byte) cipher.getCipherId()}, key);
    }

    public Cipher getCipher() {
        return cipher;
    }

    byte[] keyBytes() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CipherKey && ((CipherKey) o).cipher.getCipherId() == cipher.getCipherId()
                && Arrays.equals(((CipherKey) o).key, key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
