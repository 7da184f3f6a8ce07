/*
 * Stand-in for com.selrofen.crypto.CipherResult of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/**
 * The output of a symmetric encryption: cipher id, IV and ciphertext with its tag. Serialised
 * form: tag 'R', cipher id byte, length-prefixed IV, length-prefixed sealed bytes.
 */
public class CipherResult {
    private final int cipherId;
    private final byte[] iv;
    private final byte[] sealed;

    CipherResult(int cipherId, byte[] iv, byte[] sealed) {
        this.cipherId = cipherId;
        this.iv = iv;
        this.sealed = sealed;
    }

    /** Returns null for a null buffer or one that is not a serialised result. */
    public static CipherResult fromBuffer(byte[] buffer) {
        try {
            CryptoSupport.Reader in = new CryptoSupport.Reader(buffer, CryptoSupport.TAG_CIPHER_RESULT);
            int id = in.readByte();
            byte[] iv = in.readBytes();
            byte[] sealed = in.readBytes();
            in.expectEnd();
            CipherResult result = new CipherResult(id, iv, sealed);
            return result.isValid() ? result : null;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    public byte[] serialize() {
        return new CryptoSupport.Writer(CryptoSupport.TAG_CIPHER_RESULT)
                .writeByte(cipherId)
                .writeBytes(iv)
                .writeBytes(sealed)
                .toByteArray();
    }

    /** Well formed: a known cipher, an IV of its length and at least a whole tag. */
    public boolean isValid() {
        return Cipher.fromId(cipherId) != null
                && iv != null && iv.length == CryptoSupport.GCM_IV_LENGTH
                && sealed != null && sealed.length >= CryptoSupport.GCM_TAG_BITS / 8;
    }

    int getCipherId() {
        return cipherId;
    }

    byte[] iv() {
        return iv;
    }

    byte[] sealed() {
        return sealed;
    }
}
