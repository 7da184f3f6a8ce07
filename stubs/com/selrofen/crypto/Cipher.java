/*
 * Stand-in for com.selrofen.crypto.Cipher of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** A symmetric cipher suite. The library offers AES-256-GCM. */
public class Cipher {
    static final int ID_AES_256_GCM = 1;

    private final int cipherId;

    Cipher(int cipherId) {
        this.cipherId = cipherId;
    }

    public static Cipher aes256Gcm() {
        return new Cipher(ID_AES_256_GCM);
    }

    static Cipher fromId(int id) {
        return id == ID_AES_256_GCM ? new Cipher(id) : null;
    }

    public int getCipherId() {
        return cipherId;
    }

    int getKeyLength() {
        return CryptoSupport.AES_KEY_LENGTH;
    }
}
