/*
 * Stand-in for com.selrofen.crypto.CipherKey of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

import java.util.Arrays;

/**
 * A symmetric key of a cipher suite. Serialised form: tag 'K', cipher id byte, length-prefixed
 * key bytes.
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
        try {
            CryptoSupport.Reader in = new CryptoSupport.Reader(buffer, CryptoSupport.TAG_CIPHER_KEY);
            Cipher cipher = Cipher.fromId(in.readByte());
            byte[] key = in.readBytes();
            in.expectEnd();
            if (cipher == null || key.length != cipher.getKeyLength()) {
                return null;
            }
            return new CipherKey(cipher, key);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    public byte[] serialize() {
        return new CryptoSupport.Writer(CryptoSupport.TAG_CIPHER_KEY)
                .writeByte(cipher.getCipherId())
                .writeBytes(key)
                .toByteArray();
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
