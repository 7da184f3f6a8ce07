/*
 * Stand-in for com.selrofen.crypto.FingerprintType of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** What a fingerprint covers. */
public enum FingerprintType {
    FINGERPRINT_TYPE_SINGLE(0),
    FINGERPRINT_TYPE_BILATERAL(1);

    private final int swigValue;

    FingerprintType(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
