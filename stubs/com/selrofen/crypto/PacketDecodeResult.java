/*
 * Stand-in for com.selrofen.crypto.PacketDecodeResult of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** The output of Context.decodePacket. On an error the key and payload are null. */
public class PacketDecodeResult {
    private final DecodeError err;
    private final CipherKey payloadKey;
    private final Payload decryptedPayload;

    PacketDecodeResult(DecodeError err, CipherKey payloadKey, Payload decryptedPayload) {
        this.err = err;
        this.payloadKey = payloadKey;
        this.decryptedPayload = decryptedPayload;
    }

    public DecodeError getErr() {
        return err;
    }

    public CipherKey getPayloadKey() {
        return payloadKey;
    }

    public Payload getDecryptedPayload() {
        return decryptedPayload;
    }
}
