/*
 * Stand-in for com.selrofen.crypto.Context of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A user's crypto context on this device: the identity chain (root = the user, signed by nothing;
 * node = this app, signed by the root key), the device info, and the storage keys.
 *
 * As in the SWIG binding, a context lives in the library and the Java object wraps a pointer to
 * it: Context(pointer, destroyAfterUse) wraps the context registered under that pointer, and
 * getCPtr(context) gives a context's pointer (what the session layer hands out as its context
 * pointer). Pointers are handles of a registry in this class.
 */
public class Context {
    private static final Map<Long, State> REGISTRY = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_POINTER = new AtomicLong(0x5E1F0000L);

    static final class State {
        final byte[] usernameHash;
        final DeviceInfo devInfo;
        final RootKeys rootKeys;
        final StorageKeys storageKeys;
        final ECKey nodeSigningKey;
        final IdentityChain idChain;

        State(byte[] usernameHash, DeviceInfo devInfo, RootKeys rootKeys, StorageKeys storageKeys,
              byte[] nodeIdentifier, ECKey nodeSigningKey) {
            this.usernameHash = usernameHash.clone();
            this.devInfo = devInfo;
            this.rootKeys = rootKeys;
            this.storageKeys = storageKeys;
            this.nodeSigningKey = nodeSigningKey;
            // The context's own identities keep their private halves (registration reads them).
            Identity root = new Identity(IdentityType.IDENTITY_TYPE_ROOT, usernameHash.clone(), rootKeys.rootSigningKey(), null);
            byte[] signed = Identity.signedBytes(IdentityType.IDENTITY_TYPE_NODE, nodeIdentifier, nodeSigningKey.getPubData());
            ECDSAResult signature = new ECDSAResult(CryptoSupport.sign(rootKeys.rootSigningKey().privateKey(), signed));
            Identity node = new Identity(IdentityType.IDENTITY_TYPE_NODE, nodeIdentifier.clone(), nodeSigningKey, signature);
            this.idChain = new IdentityChain(root, node);
        }
    }

    private final long pointer;
    private final boolean destroyAfterUse;
    private final State state;

    /**
     * Wraps the context at the pointer.
     *
     * @throws IllegalStateException when no context is registered there
     */
    public Context(long pointer, boolean destroyAfterUse) {
        State found = REGISTRY.get(pointer);
        if (found == null) {
            throw new IllegalStateException("No crypto context at pointer " + pointer);
        }
        this.pointer = pointer;
        this.destroyAfterUse = destroyAfterUse;
        this.state = found;
    }

    static Context register(State state) {
        long pointer = NEXT_POINTER.incrementAndGet();
        REGISTRY.put(pointer, state);
        return new Context(pointer, false);
    }

    /** The pointer a context is registered under (0 for null). */
    public static long getCPtr(Context context) {
        return context == null ? 0 : context.pointer;
    }

    /**
     * Rebuilds a context from what an account keeps (for the session layer's login): its root
     * keys, storage keys, app id (node identifier) and node signing key with its private half.
     * The node is signed anew by the root key. Returns null when a part is missing.
     */
    public static Context restore(DeviceInfo devInfo, byte[] usernameHash, RootKeys rootKeys, StorageKeys storageKeys,
                                  byte[] nodeIdentifier, ECKey nodeSigningKey) {
        if (devInfo == null || usernameHash == null || rootKeys == null || storageKeys == null
                || nodeIdentifier == null || nodeSigningKey == null
                || nodeSigningKey.privateKey() == null || nodeSigningKey.publicKey() == null) {
            return null;
        }
        return register(new State(usernameHash, devInfo, rootKeys, storageKeys, nodeIdentifier, nodeSigningKey));
    }

    /** Frees the context when this wrapper owns it (destroyAfterUse). */
    public synchronized void delete() {
        if (destroyAfterUse) {
            REGISTRY.remove(pointer);
        }
    }

    public IdentityChain getIdChain() {
        return state.idChain;
    }

    public DeviceInfo getDevInfo() {
        return state.devInfo;
    }

    public StorageKeys getStorageKeys() {
        return state.storageKeys;
    }

    RootKeys rootKeys() {
        return state.rootKeys;
    }

    // ---- storage encryption ----

    /** Encrypts for this device only (local storage key). */
    public CipherResult cipherLocal(byte[] plainText) {
        return CryptoEngine.cipher(plainText, null, state.storageKeys.getLocal(), null);
    }

    /** null for null input, another key's data or changed bytes */
    public byte[] decipherLocal(CipherResult cipherResult) {
        return CryptoEngine.decipher(cipherResult, null, state.storageKeys.getLocal(), true);
    }

    /** Encrypts for all the user's devices (remote storage key from the root keys). */
    public CipherResult cipherRemote(byte[] plainText) {
        return CryptoEngine.cipher(plainText, null, state.storageKeys.getRemote(), null);
    }

    public byte[] decipherRemote(CipherResult cipherResult) {
        return CryptoEngine.decipher(cipherResult, null, state.storageKeys.getRemote(), true);
    }

    // ---- messaging keys ----

    /** A new P-521 messaging key pair with the id, signed by this node's signing key. */
    public EphemeralKeypair ephemeralKeypairGen(BigInteger identifier) {
        if (identifier == null) {
            return null;
        }
        ECKey key = ECKey.generate(CryptoSupport.CURVE_P521);
        byte[] signature = CryptoSupport.sign(state.nodeSigningKey.privateKey(),
                EphemeralKeypair.signedBytes(identifier, key.getPubData()));
        return new EphemeralKeypair(identifier, key, new ECDSAResult(signature));
    }

    // ---- packets ----

    /**
     * Encodes a payload for the recipient nodes (unset slots of the array are skipped) under a new
     * packet key, signed by this node. Returns null on failure.
     */
    public EncoderResult encodePacket(Payload payload, SelrofenArray nodes) {
        if (payload == null || nodes == null) {
            return null;
        }
        try {
            CipherKey packetKey = CryptoEngine.randomKey(Cipher.aes256Gcm());
            Packet packet = Packet.encode(payload, nodes.nodes(), state.idChain.getNode(), state.nodeSigningKey, packetKey);
            return new EncoderResult(packet, packetKey);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses a packet from the sender whose chain is given, checks its signature against the
     * chain's node key, and finds this device's key exchange (E_NOT_A_RECIPIENT without one).
     */
    public PacketParseContext parsePacket(byte[] data, IdentityChain senderChain) {
        return parse(data, senderChain, true);
    }

    /** As parsePacket, without looking for a key exchange (for packets whose key is known). */
    public PacketParseContext parsePacketNoDecode(byte[] data, IdentityChain senderChain) {
        return parse(data, senderChain, false);
    }

    private PacketParseContext parse(byte[] data, IdentityChain senderChain, boolean forDecode) {
        Packet packet = Packet.parse(data);
        if (packet == null) {
            return new PacketParseContext(null,
                    new PacketParseResult(DecodeError.E_MALFORMED, PacketSignatureStatus.PACKET_SIGNATURE_UNCHECKED, null, null));
        }
        PacketSignatureStatus status = PacketSignatureStatus.PACKET_SIGNATURE_INVALID;
        if (senderChain != null && senderChain.getNode() != null
                && java.util.Arrays.equals(senderChain.getNode().getIdentifier(), packet.senderId)
                && CryptoSupport.verify(senderChain.getNode().getSigKey().publicKey(), packet.body, packet.signature)) {
            status = PacketSignatureStatus.PACKET_SIGNATURE_VALID;
        }
        KeyExchange exchange = packet.keyExchangeFor(state.idChain.getNode().getIdentifier());
        DecodeError err = DecodeError.E_SUCCESS;
        if (forDecode && exchange == null) {
            err = DecodeError.E_NOT_A_RECIPIENT;
        }
        return new PacketParseContext(packet,
                new PacketParseResult(err, status, forDecode ? exchange : null, packet.encPayload));
    }

    /**
     * Opens this device's key exchange of a parsed packet with the private key of the messaging
     * key pair it names, then decrypts the payload. Returns null without a parsed packet or key
     * exchange; E_DECRYPT_FAILED for a wrong key or changed bytes.
     */
    public PacketDecodeResult decodePacket(PacketParseContext parsed, ECKey messagingKey) {
        if (parsed == null || parsed.packet == null || parsed.getParseResult().getKeyExchange() == null
                || messagingKey == null || messagingKey.privateKey() == null) {
            return null;
        }
        KeyExchange exchange = parsed.getParseResult().getKeyExchange();
        try {
            ECKey oneTime = ECKey.importKey(parsed.packet.oneTimePublicKey, false);
            if (oneTime == null) {
                return new PacketDecodeResult(DecodeError.E_MALFORMED, null, null);
            }
            byte[] secret = CryptoSupport.ecdh(messagingKey.privateKey(), oneTime.publicKey());
            CipherKey sealKey = new CipherKey(Cipher.aes256Gcm(), CryptoSupport.hkdfSha512(secret, null,
                    Packet.keyExchangeInfo(exchange.recipientId, exchange.getKeyId()), CryptoSupport.AES_KEY_LENGTH));
            CipherKey packetKey = CipherKey.fromBuffer(
                    CryptoEngine.decipher(CipherResult.fromBuffer(exchange.sealedKey), null, sealKey, true));
            if (packetKey == null) {
                return new PacketDecodeResult(DecodeError.E_DECRYPT_FAILED, null, null);
            }
            Payload payload = Payload.fromCiphertext(parsed.packet.encPayload, packetKey);
            if (payload == null) {
                return new PacketDecodeResult(DecodeError.E_DECRYPT_FAILED, null, null);
            }
            return new PacketDecodeResult(DecodeError.E_SUCCESS, packetKey, payload);
        } catch (Exception e) {
            return new PacketDecodeResult(DecodeError.E_DECRYPT_FAILED, null, null);
        }
    }
}
