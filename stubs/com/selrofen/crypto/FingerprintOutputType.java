/*
 * Stand-in for com.selrofen.crypto.FingerprintOutputType of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** How much of a fingerprint to show: a short code (25 Base32 characters) or all of it. */
public enum FingerprintOutputType {
    FINGERPRINT_OUTPUT_SHORT(0),
    FINGERPRINT_OUTPUT_LONG(1);

    private final int swigValue;

    FingerprintOutputType(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
