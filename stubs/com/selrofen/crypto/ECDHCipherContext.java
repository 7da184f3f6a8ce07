/*
 * Stand-in for com.selrofen.crypto.ECDHCipherContext of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/**
 * Encryption between two EC keys: ECDH of the local private key and the peer's public key, the
 * KDF of the given meta turns the shared secret into an AES-256-GCM key. Both sides get the same
 * key, so what one encrypts for the other's public key, the other decrypts with the first's
 * public key and the same meta.
 */
public class ECDHCipherContext {
    private final ECKey localKey;
    private final Cipher cipher;

    /** A context with a new P-521 key and AES-256-GCM. */
    public ECDHCipherContext() {
        this(ECCurve.p521(), Cipher.aes256Gcm());
    }

    private ECDHCipherContext(ECCurve curve, Cipher cipher) {
        this.localKey = ECKey.generate(curve.name());
        this.cipher = cipher;
    }

    public static ECDHCipherContext gen(ECCurve curve, Cipher cipher) {
        if (curve == null || cipher == null) {
            return null;
        }
        return new ECDHCipherContext(curve, cipher);
    }

    /** The local key pair; its pubData is what the peer needs. */
    public ECKey getLocalKey() {
        return localKey;
    }

    private CipherKey sharedKey(ECKey peer, KDFMeta meta) throws Exception {
        byte[] secret = CryptoSupport.ecdh(localKey.privateKey(), peer.publicKey());
        return new CipherKey(cipher, meta.derive(secret, cipher.getKeyLength()));
    }

    /**
     * The key encrypt and decrypt use with this peer and meta, for data that the two sides then
     * exchange with CryptoEngine directly. Null when the peer key is unusable (e.g. another curve).
     */
    public CipherKey deriveKey(ECKey peerPublicKey, KDFMeta meta) {
        if (peerPublicKey == null || peerPublicKey.publicKey() == null || meta == null) {
            return null;
        }
        try {
            return sharedKey(peerPublicKey, meta);
        } catch (Exception e) {
            return null;
        }
    }

    public CipherResult encrypt(byte[] payload, ECKey peerPublicKey, KDFMeta meta) {
        if (payload == null || peerPublicKey == null || peerPublicKey.publicKey() == null || meta == null) {
            return null;
        }
        try {
            return CryptoEngine.cipher(payload, null, sharedKey(peerPublicKey, meta), null);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] decrypt(CipherResult result, ECKey peerPublicKey, KDFMeta meta) {
        if (result == null || peerPublicKey == null || peerPublicKey.publicKey() == null || meta == null) {
            return null;
        }
        try {
            return CryptoEngine.decipher(result, null, sharedKey(peerPublicKey, meta), true);
        } catch (Exception e) {
            return null;
        }
    }
}
