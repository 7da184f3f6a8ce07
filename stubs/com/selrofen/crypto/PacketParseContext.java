/*
 * Stand-in for com.selrofen.crypto.PacketParseContext of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** The state between Context.parsePacket and Context.decodePacket. */
public class PacketParseContext {
    final Packet packet;
    private final PacketParseResult parseResult;

    PacketParseContext(Packet packet, PacketParseResult parseResult) {
        this.packet = packet;
        this.parseResult = parseResult;
    }

    public PacketParseResult getParseResult() {
        return parseResult;
    }
}
