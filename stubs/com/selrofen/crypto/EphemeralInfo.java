/*
 * Stand-in for com.selrofen.crypto.EphemeralInfo of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

import java.math.BigInteger;

/** The ephemerality settings of a message: time to live and burn-on-read. */
public class EphemeralInfo {
    private final long ttl;
    private final long bor;

    EphemeralInfo(long ttl, long bor) {
        this.ttl = ttl;
        this.bor = bor;
    }

    public static EphemeralInfo fromValues(BigInteger ttl, BigInteger bor) {
        return new EphemeralInfo(ttl == null ? 0 : ttl.longValue(), bor == null ? 0 : bor.longValue());
    }

    public long getTtl() {
        return ttl;
    }

    public long getBor() {
        return bor;
    }
}
