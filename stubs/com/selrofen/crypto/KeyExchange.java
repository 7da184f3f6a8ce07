/*
 * Stand-in for com.selrofen.crypto.KeyExchange of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** The packet key sealed for one recipient node, under that node's messaging key keyId. */
public class KeyExchange {
    final byte[] recipientId;
    private final long keyId;
    final byte[] sealedKey;

    KeyExchange(byte[] recipientId, long keyId, byte[] sealedKey) {
        this.recipientId = recipientId;
        this.keyId = keyId;
        this.sealedKey = sealedKey;
    }

    /** The id of the recipient's messaging key pair whose private key opens this exchange. */
    public long getKeyId() {
        return keyId;
    }
}
