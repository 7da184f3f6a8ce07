/*
 * Stand-in for com.selrofen.crypto.RootKeys of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/**
 * The account's root secrets, the same on every device of the user: the root signing key pair
 * (the user's identity) and the remote storage key (what cipherRemote uses, readable by all the
 * user's devices). Serialised form: tag 'T', root key priData, serialised remote key.
 */
public class RootKeys {
    private final ECKey rootSigningKey;
    private final CipherKey remoteKey;

    RootKeys(ECKey rootSigningKey, CipherKey remoteKey) {
        this.rootSigningKey = rootSigningKey;
        this.remoteKey = remoteKey;
    }

    static RootKeys generate() {
        return new RootKeys(ECKey.generate(CryptoSupport.CURVE_P521), CryptoEngine.randomKey(Cipher.aes256Gcm()));
    }

    /** Returns null for a buffer that is not serialised root keys. */
    public static RootKeys fromBuffer(byte[] buffer) {
        try {
            CryptoSupport.Reader in = new CryptoSupport.Reader(buffer, CryptoSupport.TAG_ROOT_KEYS);
            ECKey root = ECKey.importKey(in.readBytes(), true);
            CipherKey remote = CipherKey.fromBuffer(in.readBytes());
            in.expectEnd();
            if (root == null || root.publicKey() == null || remote == null) {
                return null;
            }
            return new RootKeys(root, remote);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    public byte[] serialize() {
        return new CryptoSupport.Writer(CryptoSupport.TAG_ROOT_KEYS)
                .writeBytes(rootSigningKey.getPriData())
                .writeBytes(remoteKey.serialize())
                .toByteArray();
    }

    ECKey rootSigningKey() {
        return rootSigningKey;
    }

    CipherKey remoteKey() {
        return remoteKey;
    }
}
