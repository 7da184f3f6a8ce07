/*
 * Stand-in for com.selrofen.crypto.ECDSAResult of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** An ECDSA signature, serialised as its DER encoding. */
public class ECDSAResult {
    private final byte[] der;

    ECDSAResult(byte[] der) {
        this.der = der;
    }

    /** Returns null unless the buffer is a DER SEQUENCE of the right length. */
    public static ECDSAResult createFromBuffer(byte[] buffer) {
        if (buffer == null || buffer.length < 8 || buffer[0] != 0x30) {
            return null;
        }
        int length = buffer[1] & 0xff;
        int header = 2;
        if (length == 0x81) {
            length = buffer[2] & 0xff;
            header = 3;
        } else if (length > 0x80) {
            return null;
        }
        if (header + length != buffer.length) {
            return null;
        }
        return new ECDSAResult(buffer.clone());
    }

    public byte[] serialize() {
        return der.clone();
    }

    byte[] der() {
        return der;
    }
}
