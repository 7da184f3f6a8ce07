/*
 * Stand-in for com.selrofen.crypto.Digest of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** A digest algorithm. */
public class Digest {
    private final String algorithm;

    Digest(String algorithm) {
        this.algorithm = algorithm;
    }

    public static Digest sha256() {
        return new Digest("SHA-256");
    }

    static Digest sha512() {
        return new Digest("SHA-512");
    }

    String algorithm() {
        return algorithm;
    }

    String hmacAlgorithm() {
        return "Hmac" + algorithm.replace("-", "");
    }
}
