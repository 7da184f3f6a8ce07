/*
 * Stand-in for com.selrofen.crypto.KDFMeta of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** A KDF with its salt and info: how a shared secret becomes a key. */
public class KDFMeta {
    private final KDFAlgo algo;
    private final byte[] salt;
    private final byte[] info;

    KDFMeta(KDFAlgo algo, byte[] salt, byte[] info) {
        this.algo = algo;
        this.salt = salt;
        this.info = info;
    }

    /** salt and info may be null (none). Returns null without an algorithm. */
    public static KDFMeta fromComponents(KDFAlgo algo, byte[] salt, byte[] info) {
        if (algo == null) {
            return null;
        }
        return new KDFMeta(algo, salt == null ? null : salt.clone(), info == null ? null : info.clone());
    }

    byte[] derive(byte[] secret, int length) {
        if (algo.id() == KDFAlgo.HKDF_SHA512) {
            return CryptoSupport.hkdfSha512(secret, salt, info, length);
        }
        throw new IllegalStateException("unknown KDF " + algo.id());
    }
}
