/*
 * Stand-in for com.selrofen.crypto.Payload of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/**
 * A message payload: meta and body. Encrypted as one block (tag 'L': ttl, bor, channel tag,
 * content type, body) under the packet key.
 */
public class Payload {
    private final PacketMeta meta;
    private final byte[] body;

    Payload(PacketMeta meta, byte[] body) {
        this.meta = meta;
        this.body = body;
    }

    public static Payload fromValues(PacketMeta meta, byte[] body) {
        if (meta == null) {
            return null;
        }
        return new Payload(meta, body == null ? new byte[0] : body.clone());
    }

    /**
     * Decrypts an encrypted payload (a serialised CipherResult) with the packet key. Null for a
     * wrong key or changed bytes.
     */
    public static Payload fromCiphertext(byte[] encPayload, CipherKey key) {
        byte[] plain = CryptoEngine.decipher(CipherResult.fromBuffer(encPayload), null, key, true);
        return plain == null ? null : parse(plain);
    }

    public PacketMeta getMeta() {
        return meta;
    }

    public byte[] getBody() {
        return body.clone();
    }

    byte[] serialize() {
        return new CryptoSupport.Writer(CryptoSupport.TAG_PAYLOAD)
                .writeLong(meta.getEphemeralitySettings().getTtl())
                .writeLong(meta.getEphemeralitySettings().getBor())
                .writeBytes(meta.getChannelTag())
                .writeInt(meta.getContentType())
                .writeBytes(body)
                .toByteArray();
    }

    static Payload parse(byte[] buffer) {
        try {
            CryptoSupport.Reader in = new CryptoSupport.Reader(buffer, CryptoSupport.TAG_PAYLOAD);
            long ttl = in.readLong();
            long bor = in.readLong();
            byte[] tag = in.readBytes();
            int type = in.readInt();
            byte[] body = in.readBytes();
            in.expectEnd();
            return new Payload(new PacketMeta(new EphemeralInfo(ttl, bor), tag, type), body);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
