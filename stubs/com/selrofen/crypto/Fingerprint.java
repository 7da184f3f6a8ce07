/*
 * Stand-in for com.selrofen.crypto.Fingerprint of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/**
 * A fingerprint of identities for people to compare: SHA-256 over the identities' encodings.
 * The long form is the Base32 (RFC 4648, no padding) of all 32 bytes, the short form its first 25
 * characters.
 */
public class Fingerprint {
    private static final char[] BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();
    private static final int SHORT_LENGTH = 25;

    private final FingerprintType type;
    private final byte[] digest;

    Fingerprint(FingerprintType type, byte[] digest) {
        this.type = type;
        this.digest = digest;
    }

    public FingerprintType getType() {
        return type;
    }

    public String getBase32String(FingerprintOutputType outputType) {
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : digest) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(BASE32[(buffer >>> (bits - 5)) & 0x1f]);
                bits -= 5;
            }
        }
        if (bits > 0) {
            out.append(BASE32[(buffer << (5 - bits)) & 0x1f]);
        }
        return outputType == FingerprintOutputType.FINGERPRINT_OUTPUT_SHORT ? out.substring(0, SHORT_LENGTH) : out.toString();
    }
}
