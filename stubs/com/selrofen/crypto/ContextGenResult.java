/*
 * Stand-in for com.selrofen.crypto.ContextGenResult of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

import java.nio.charset.StandardCharsets;

/**
 * A newly generated crypto context with what registration needs besides it: the root keys and
 * a recovery key. The recovery data (makeRecovery) is the root keys encrypted under the recovery
 * key with the username hash as associated data; whoever holds the recovery key (or the password
 * that protects it) gets the same root keys, hence the same user identity, on a new device.
 *
 * Each generation makes a new local storage key and a new node signing key; the node identifier
 * (app id) is the first 16 bytes of SHA-256("selrofen-app-id" || username hash || msgProtoId).
 */
public class ContextGenResult {
    private static final byte[] RECOVERY_KEY_CONTEXT = "selrofen-recovery-key".getBytes(StandardCharsets.UTF_8);

    private final Context ctx;
    private final RootKeys rootKeys;
    private final CipherKey recoveryKey;
    private final byte[] usernameHash;

    private ContextGenResult(Context ctx, RootKeys rootKeys, CipherKey recoveryKey, byte[] usernameHash) {
        this.ctx = ctx;
        this.rootKeys = rootKeys;
        this.recoveryKey = recoveryKey;
        this.usernameHash = usernameHash;
    }

    /** A context for a new user: new root keys and a new recovery key. */
    public static ContextGenResult genNew(DeviceInfo devInfo, byte[] usernameHash) {
        if (devInfo == null || usernameHash == null) {
            return null;
        }
        return create(devInfo, RootKeys.generate(), CryptoEngine.randomKey(Cipher.aes256Gcm()), usernameHash);
    }

    /** A context on the user's existing root keys; the recovery key is new. */
    public static ContextGenResult genWithRootKeys(DeviceInfo devInfo, RootKeys rootKeys, byte[] usernameHash) {
        if (devInfo == null || rootKeys == null || usernameHash == null) {
            return null;
        }
        return create(devInfo, rootKeys, CryptoEngine.randomKey(Cipher.aes256Gcm()), usernameHash);
    }

    /**
     * A context on the root keys in recovery data, opened with the recovery key. Null for a wrong
     * key, another user's data or damaged data.
     */
    public static ContextGenResult genWithRecovery(DeviceInfo devInfo, byte[] recoveryData, CipherKey recoveryKey,
                                                   byte[] usernameHash) {
        if (devInfo == null || recoveryKey == null || usernameHash == null) {
            return null;
        }
        RootKeys rootKeys = RootKeys.fromBuffer(
                CryptoEngine.decipher(CipherResult.fromBuffer(recoveryData), usernameHash, recoveryKey, true));
        if (rootKeys == null) {
            return null;
        }
        return create(devInfo, rootKeys, recoveryKey, usernameHash);
    }

    /**
     * As genWithRecovery, with the recovery key protected by a password: protectedRecoveryKey is
     * protectRecoveryKey's output. Null for a wrong password.
     */
    public static ContextGenResult genWithPassphrase(DeviceInfo devInfo, byte[] protectedRecoveryKey, byte[] password,
                                                     byte[] recoveryData, byte[] usernameHash) {
        if (usernameHash == null) {
            return null;
        }
        byte[] keyBytes = CryptoSupport.passwordOpen(protectedRecoveryKey, password,
                CryptoSupport.concat(RECOVERY_KEY_CONTEXT, usernameHash));
        CipherKey recoveryKey = CipherKey.fromBuffer(keyBytes);
        if (recoveryKey == null) {
            return null;
        }
        return genWithRecovery(devInfo, recoveryData, recoveryKey, usernameHash);
    }

    /**
     * The counterpart of genWithPassphrase: a recovery key sealed under a password
     * (PBKDF2-HMAC-SHA512 with a random salt, AES-256-GCM, bound to the username hash).
     */
    public static byte[] protectRecoveryKey(CipherKey recoveryKey, byte[] password, byte[] usernameHash) {
        return CryptoSupport.passwordSeal(recoveryKey.serialize(), password,
                CryptoSupport.concat(RECOVERY_KEY_CONTEXT, usernameHash));
    }

    private static ContextGenResult create(DeviceInfo devInfo, RootKeys rootKeys, CipherKey recoveryKey, byte[] usernameHash) {
        StorageKeys storageKeys = new StorageKeys(CryptoEngine.randomKey(Cipher.aes256Gcm()), rootKeys.remoteKey());
        byte[] appId = java.util.Arrays.copyOf(CryptoSupport.digest("SHA-256",
                CryptoSupport.concat(CryptoSupport.utf8("selrofen-app-id"), usernameHash, devInfo.getMsgProtoId())), 16);
        ECKey nodeKey = ECKey.generate(CryptoSupport.CURVE_P521);
        Context ctx = Context.register(new Context.State(usernameHash, devInfo, rootKeys, storageKeys, appId, nodeKey));
        return new ContextGenResult(ctx, rootKeys, recoveryKey, usernameHash.clone());
    }

    public Context getCtx() {
        return ctx;
    }

    public RootKeys getRootKeys() {
        return rootKeys;
    }

    public CipherKey getRecoveryKey() {
        return recoveryKey;
    }

    /** The recovery data: the root keys encrypted under the recovery key. */
    public byte[] makeRecovery() {
        return CryptoEngine.cipher(rootKeys.serialize(), usernameHash, recoveryKey, null).serialize();
    }
}
