/*
 * Stand-in for com.selrofen.crypto.PacketParseResult of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/**
 * What parsing a packet found: the error, the signature status, this device's key exchange (null
 * when it is not a recipient or when parsed without decoding) and the encrypted payload.
 */
public class PacketParseResult {
    private final DecodeError err;
    private final PacketSignatureStatus signatureStatus;
    private final KeyExchange keyExchange;
    private final byte[] encPayload;

    PacketParseResult(DecodeError err, PacketSignatureStatus signatureStatus, KeyExchange keyExchange, byte[] encPayload) {
        this.err = err;
        this.signatureStatus = signatureStatus;
        this.keyExchange = keyExchange;
        this.encPayload = encPayload;
    }

    public DecodeError getErr() {
        return err;
    }

    public PacketSignatureStatus getSignatureStatus() {
        return signatureStatus;
    }

    public KeyExchange getKeyExchange() {
        return keyExchange;
    }

    public byte[] getEncPayload() {
        return encPayload == null ? null : encPayload.clone();
    }
}
