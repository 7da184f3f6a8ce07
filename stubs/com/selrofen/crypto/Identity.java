/*
 * Stand-in for com.selrofen.crypto.Identity of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/**
 * An identity: type, identifier (user hash or app id), signing key, and for a node the root's
 * signature over its identifier and key (see signedBytes()).
 */
public class Identity {
    private final IdentityType type;
    private final byte[] identifier;
    private final ECKey sigKey;
    private final ECDSAResult signature;

    Identity(IdentityType type, byte[] identifier, ECKey sigKey, ECDSAResult signature) {
        this.type = type;
        this.identifier = identifier;
        this.sigKey = sigKey;
        this.signature = signature;
    }

    /** signature may be null (an unsigned identity). Returns null without type, identifier or key. */
    public static Identity fromValues(IdentityType type, byte[] identifier, ECKey sigKey, ECDSAResult signature) {
        if (type == null || identifier == null || sigKey == null || sigKey.publicKey() == null) {
            return null;
        }
        return new Identity(type, identifier.clone(), sigKey.publicOnly(), signature);
    }

    public IdentityType getType() {
        return type;
    }

    public byte[] getIdentifier() {
        return identifier.clone();
    }

    public ECKey getSigKey() {
        return sigKey;
    }

    public ECDSAResult getSignature() {
        return signature;
    }

    /**
     * The fingerprint of this identity and another, the same whichever of the two asks: SHA-256
     * over the two identities' encodings (identifier and public key) in byte order.
     */
    public Fingerprint bilateralFingerprint(Identity other) {
        if (other == null) {
            return null;
        }
        byte[] a = signedBytes();
        byte[] b = other.signedBytes();
        boolean aFirst = java.util.Arrays.compareUnsigned(a, b) <= 0;
        byte[] digest = CryptoSupport.digest("SHA-256", CryptoSupport.concat(
                CryptoSupport.utf8("selrofen-fingerprint"), aFirst ? a : b, aFirst ? b : a));
        return new Fingerprint(FingerprintType.FINGERPRINT_TYPE_BILATERAL, digest);
    }

    /** What a parent signs for this identity. */
    byte[] signedBytes() {
        return signedBytes(type, identifier, sigKey.getPubData());
    }

    static byte[] signedBytes(IdentityType type, byte[] identifier, byte[] pubData) {
        return new CryptoSupport.Writer('I')
                .writeByte(type.swigValue())
                .writeBytes(identifier)
                .writeBytes(pubData)
                .toByteArray();
    }
}
