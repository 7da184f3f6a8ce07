/*
 * Stand-in for com.selrofen.crypto.PacketSignatureStatus of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** Whether a packet's signature is the sender node's. */
public enum PacketSignatureStatus {
    PACKET_SIGNATURE_VALID(0),
    PACKET_SIGNATURE_INVALID(1),
    PACKET_SIGNATURE_UNCHECKED(2);

    private final int swigValue;

    PacketSignatureStatus(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
