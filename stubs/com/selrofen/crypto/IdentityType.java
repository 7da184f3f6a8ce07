/*
 * Stand-in for com.selrofen.crypto.IdentityType of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** The kind of an identity: the user's root, or a node (device/app) under it. */
public enum IdentityType {
    IDENTITY_TYPE_ROOT(0),
    IDENTITY_TYPE_NODE(1);

    private final int swigValue;

    IdentityType(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
