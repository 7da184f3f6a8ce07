/*
 * Stand-in for com.selrofen.crypto.Packet of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An encoded message packet.
 *
 * Wire form: tag 'P', length-prefixed body, length-prefixed signature. The body (tag 'B'):
 * version, sender node identifier, the packet's one-time EC public key (X.509), the number of
 * key exchanges and for each: recipient node identifier, recipient messaging key id, the packet
 * key sealed for it; then the encrypted payload (a serialised CipherResult under the packet key).
 * The sealing key of a key exchange is HKDF-SHA512(ECDH(one-time key, recipient messaging key),
 * info "selrofen-packet-key" || recipient id || key id). The signature is the sender node
 * signing key's ECDSA over the body.
 */
public class Packet {
    static final int VERSION = 1;
    private static final int TAG_BODY = 0x42; // 'B'

    final byte[] senderId;
    final byte[] oneTimePublicKey;
    final List<KeyExchange> keyExchanges;
    final byte[] encPayload;
    final byte[] body;
    final byte[] signature;

    private Packet(byte[] senderId, byte[] oneTimePublicKey, List<KeyExchange> keyExchanges, byte[] encPayload,
                   byte[] body, byte[] signature) {
        this.senderId = senderId;
        this.oneTimePublicKey = oneTimePublicKey;
        this.keyExchanges = keyExchanges;
        this.encPayload = encPayload;
        this.body = body;
        this.signature = signature;
    }

    public byte[] serialize() {
        return new CryptoSupport.Writer(CryptoSupport.TAG_PACKET)
                .writeBytes(body)
                .writeBytes(signature)
                .toByteArray();
    }

    static byte[] keyExchangeInfo(byte[] recipientId, long keyId) {
        return new CryptoSupport.Writer('X')
                .writeBytes(CryptoSupport.utf8("selrofen-packet-key"))
                .writeBytes(recipientId)
                .writeLong(keyId)
                .toByteArray();
    }

    static Packet encode(Payload payload, Node[] recipients, Identity senderNode, ECKey senderSigningKey,
                         CipherKey packetKey) throws Exception {
        ECKey oneTime = ECKey.generate(CryptoSupport.CURVE_P521);
        List<KeyExchange> exchanges = new ArrayList<>();
        for (Node node : recipients) {
            if (node == null) {
                continue;
            }
            byte[] recipientId = node.getIdChain().getNode().getIdentifier();
            long keyId = node.getKeypair().getIdentifier().longValue();
            byte[] secret = CryptoSupport.ecdh(oneTime.privateKey(), node.getKeypair().getEcKey().publicKey());
            CipherKey sealKey = new CipherKey(Cipher.aes256Gcm(),
                    CryptoSupport.hkdfSha512(secret, null, keyExchangeInfo(recipientId, keyId), CryptoSupport.AES_KEY_LENGTH));
            byte[] sealed = CryptoEngine.cipher(packetKey.serialize(), null, sealKey, null).serialize();
            exchanges.add(new KeyExchange(recipientId, keyId, sealed));
        }
        byte[] encPayload = CryptoEngine.cipher(payload.serialize(), null, packetKey, null).serialize();

        CryptoSupport.Writer body = new CryptoSupport.Writer(TAG_BODY)
                .writeByte(VERSION)
                .writeBytes(senderNode.getIdentifier())
                .writeBytes(oneTime.getPubData())
                .writeInt(exchanges.size());
        for (KeyExchange exchange : exchanges) {
            body.writeBytes(exchange.recipientId).writeLong(exchange.getKeyId()).writeBytes(exchange.sealedKey);
        }
        body.writeBytes(encPayload);
        byte[] bodyBytes = body.toByteArray();
        byte[] signature = CryptoSupport.sign(senderSigningKey.privateKey(), bodyBytes);
        return new Packet(senderNode.getIdentifier(), oneTime.getPubData(), exchanges, encPayload, bodyBytes, signature);
    }

    /** null when the bytes are no packet */
    static Packet parse(byte[] data) {
        try {
            CryptoSupport.Reader outer = new CryptoSupport.Reader(data, CryptoSupport.TAG_PACKET);
            byte[] bodyBytes = outer.readBytes();
            byte[] signature = outer.readBytes();
            outer.expectEnd();

            CryptoSupport.Reader in = new CryptoSupport.Reader(bodyBytes, TAG_BODY);
            if (in.readByte() != VERSION) {
                return null;
            }
            byte[] senderId = in.readBytes();
            byte[] oneTimePublicKey = in.readBytes();
            int count = in.readInt();
            if (count < 0 || count > bodyBytes.length) {
                return null;
            }
            List<KeyExchange> exchanges = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                exchanges.add(new KeyExchange(in.readBytes(), in.readLong(), in.readBytes()));
            }
            byte[] encPayload = in.readBytes();
            in.expectEnd();
            return new Packet(senderId, oneTimePublicKey, exchanges, encPayload, bodyBytes, signature);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    KeyExchange keyExchangeFor(byte[] recipientId) {
        for (KeyExchange exchange : keyExchanges) {
            if (Arrays.equals(exchange.recipientId, recipientId)) {
                return exchange;
            }
        }
        return null;
    }
}
