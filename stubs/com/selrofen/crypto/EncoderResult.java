/*
 * Stand-in for com.selrofen.crypto.EncoderResult of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** The output of Context.encodePacket: the packet and the packet key its payload is under. */
public class EncoderResult {
    private final Packet packet;
    private final CipherKey packetKey;

    EncoderResult(Packet packet, CipherKey packetKey) {
        this.packet = packet;
        this.packetKey = packetKey;
    }

    public Packet getPacket() {
        return packet;
    }

    public CipherKey getPacketKey() {
        return packetKey;
    }
}
