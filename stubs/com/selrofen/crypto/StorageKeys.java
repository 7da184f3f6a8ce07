/*
 * Stand-in for com.selrofen.crypto.StorageKeys of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The keys a context stores data with: the local key (this device only: cipherLocal, and the
 * database key is made from it) and the remote key (from the root keys: cipherRemote).
 * Serialised form: tag 'S', serialised local key, serialised remote key.
 */
public class StorageKeys {
    private static final byte[] EXPORT_CONTEXT = "selrofen-storage-keys".getBytes(StandardCharsets.UTF_8);

    private final CipherKey local;
    private final CipherKey remote;

    StorageKeys(CipherKey local, CipherKey remote) {
        this.local = local;
        this.remote = remote;
    }

    public CipherKey getLocal() {
        return local;
    }

    public CipherKey getRemote() {
        return remote;
    }

    public byte[] serialize() {
        return new CryptoSupport.Writer(CryptoSupport.TAG_STORAGE_KEYS)
                .writeBytes(local.serialize())
                .writeBytes(remote.serialize())
                .toByteArray();
    }

    /** Returns null for a buffer that is not serialised storage keys. */
    public static StorageKeys fromBuffer(byte[] buffer) {
        try {
            CryptoSupport.Reader in = new CryptoSupport.Reader(buffer, CryptoSupport.TAG_STORAGE_KEYS);
            CipherKey local = CipherKey.fromBuffer(in.readBytes());
            CipherKey remote = CipherKey.fromBuffer(in.readBytes());
            in.expectEnd();
            return local == null || remote == null ? null : new StorageKeys(local, remote);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The keys sealed under a password (PBKDF2-HMAC-SHA512, AES-256-GCM), for storing on disk. */
    public byte[] exportWithPassword(String password) {
        return CryptoSupport.passwordSeal(serialize(), password.getBytes(StandardCharsets.UTF_8), EXPORT_CONTEXT);
    }

    /** Opens exportWithPassword's output; null for a wrong password or damaged data. */
    public static StorageKeys importWithPassword(byte[] exported, String password) {
        if (password == null) {
            return null;
        }
        byte[] plain = CryptoSupport.passwordOpen(exported, password.getBytes(StandardCharsets.UTF_8), EXPORT_CONTEXT);
        return plain == null ? null : fromBuffer(plain);
    }
}
