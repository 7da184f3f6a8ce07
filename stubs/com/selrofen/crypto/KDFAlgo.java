/*
 * Stand-in for com.selrofen.crypto.KDFAlgo of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** A key derivation algorithm. */
public class KDFAlgo {
    static final int HKDF_SHA512 = 1;

    private final int id;

    KDFAlgo(int id) {
        this.id = id;
    }

    public static KDFAlgo hkdfSha512() {
        return new KDFAlgo(HKDF_SHA512);
    }

    int id() {
        return id;
    }
}
