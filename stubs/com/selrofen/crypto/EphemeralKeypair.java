/*
 * Stand-in for com.selrofen.crypto.EphemeralKeypair of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

import java.math.BigInteger;

/**
 * A messaging key of a node: id, EC key, and the node signing key's signature over id and public
 * key (see signedBytes()).
 */
public class EphemeralKeypair {
    private final BigInteger identifier;
    private final ECKey ecKey;
    private final ECDSAResult signature;

    EphemeralKeypair(BigInteger identifier, ECKey ecKey, ECDSAResult signature) {
        this.identifier = identifier;
        this.ecKey = ecKey;
        this.signature = signature;
    }

    /** Returns null without id, key or signature. */
    public static EphemeralKeypair fromValues(BigInteger identifier, ECKey ecKey, ECDSAResult signature) {
        if (identifier == null || ecKey == null || ecKey.publicKey() == null || signature == null) {
            return null;
        }
        return new EphemeralKeypair(identifier, ecKey, signature);
    }

    public BigInteger getIdentifier() {
        return identifier;
    }

    public ECKey getEcKey() {
        return ecKey;
    }

    public ECDSAResult getSignature() {
        return signature;
    }

    static byte[] signedBytes(BigInteger identifier, byte[] pubData) {
        return new CryptoSupport.Writer('E')
                .writeLong(identifier.longValue())
                .writeBytes(pubData)
                .toByteArray();
    }
}
