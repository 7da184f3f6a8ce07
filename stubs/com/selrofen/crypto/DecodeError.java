/*
 * Stand-in for com.selrofen.crypto.DecodeError of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** Outcome of parsing/decoding a packet. */
public enum DecodeError {
    E_SUCCESS(0),
    E_MALFORMED(1),
    E_NOT_A_RECIPIENT(2),
    E_DECRYPT_FAILED(3);

    private final int swigValue;

    DecodeError(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
