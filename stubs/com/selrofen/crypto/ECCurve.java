/*
 * Stand-in for com.selrofen.crypto.ECCurve of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** A named elliptic curve. */
public class ECCurve {
    private final String name;

    ECCurve(String name) {
        this.name = name;
    }

    /** NIST P-521 (secp521r1) */
    public static ECCurve p521() {
        return new ECCurve(CryptoSupport.CURVE_P521);
    }

    String name() {
        return name;
    }
}
