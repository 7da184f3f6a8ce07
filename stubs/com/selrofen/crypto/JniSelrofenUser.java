/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenUser (the native stand-in library forwards them here, see
 * build/natives): users under the active session's keys. Only the functions the app has.
 *
 * A user row keeps its names hidden: the alias and user id are stored as secure aliases (keyed
 * hashes under the account's remote storage key, so the user's devices find the same rows) and
 * as ciphertexts under the local storage key (Context.cipherLocal), as SelrofenUser's own
 * encode/decode do. The server id hash of a username is SelrofenHashHelper.getServerHash. As JNI
 * does, private fields and the private constructor of SelrofenUser are reached directly.
 */
package com.selrofen.crypto;

import com.lanbetro.selrofen.SelrofenHashHelper;
import com.lanbetro.selrofen.SelrofenStatus;
import com.lanbetro.selrofen.SelrofenUser;
import com.selrofen.utils.HexUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

public final class JniSelrofenUser {
    private static final int ERROR = -1;
    private static final byte[] SECURE_ALIAS_CONTEXT = "selrofen-secure-alias:".getBytes(StandardCharsets.UTF_8);

    private JniSelrofenUser() {
    }

    // ---- secure aliases ----

    /** The hex keyed hash a user row is found by for this alias (or server id hash). */
    public static String activeSessionGetSecureAlias(String username, SelrofenStatus status) {
        Context context = JniSelrofenSession.activeContext();
        if (context == null || username == null) {
            return fail(null, status);
        }
        return secureAlias(context, username);
    }

    /**
     * The secure alias after the user with this server id hash changes alias; empty on failure
     * (the caller then keeps the old alias). It does not depend on the user, so the new alias
     * finds the row as any alias does.
     */
    public static String activeSessionGetUpdatedSecureAlias(String username, String serverIDHash) {
        Context context = JniSelrofenSession.activeContext();
        if (context == null || username == null || username.isEmpty()) {
            return "";
        }
        return secureAlias(context, username);
    }

    private static String secureAlias(Context context, String text) {
        byte[] data = concat(SECURE_ALIAS_CONTEXT, text.getBytes(StandardCharsets.UTF_8));
        return HexUtils.toHexString(CryptoEngine.digest(data, context.getStorageKeys().getRemote().keyBytes(), Digest.sha256()));
    }

    // ---- new users ----

    /** The account's own user: its username, with the user (root) signing key. */
    public static SelrofenUser activeSessionGetSelfUser() {
        Context context = JniSelrofenSession.activeContext();
        String username = JniSelrofenSession.activeUsername();
        if (context == null || username == null) {
            return null;
        }
        return newUser(context, username, context.getIdChain().getRoot().getSigKey().getPubData());
    }

    /** A user known by username only (its signing key comes later from the server). */
    public static SelrofenUser activeSessionCreateUserWithUsername(String username, SelrofenStatus status) {
        Context context = JniSelrofenSession.activeContext();
        if (context == null || username == null || username.isEmpty()) {
            return fail(null, status);
        }
        SelrofenUser user = newUser(context, username, null);
        return fail(user, status);
    }

    /**
     * Through SelrofenUser's constructor for users made here, which stores the row and caches the
     * user: (userIDHash, aliasHash, userIDSecure, aliasSecure, nameSecure, signingKeySecure,
     * uspSecure, uid).
     */
    private static SelrofenUser newUser(Context context, String username, byte[] signingKey) {
        String serverIDHash = SelrofenHashHelper.getServerHash(username);
        byte[] name = username.getBytes(StandardCharsets.UTF_8);
        CipherResult userIDSecure = context.cipherLocal(serverIDHash.getBytes(StandardCharsets.UTF_8));
        CipherResult nameSecure = context.cipherLocal(name);
        CipherResult keySecure = signingKey == null ? null : context.cipherLocal(signingKey);
        if (userIDSecure == null || nameSecure == null || (signingKey != null && keySecure == null)) {
            return null;
        }
        try {
            Constructor<SelrofenUser> constructor = SelrofenUser.class.getDeclaredConstructor(String.class, String.class,
                    byte[].class, byte[].class, byte[].class, byte[].class, byte[].class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(secureAlias(context, serverIDHash), secureAlias(context, username),
                    userIDSecure.serialize(), nameSecure.serialize(), nameSecure.serialize(),
                    keySecure == null ? null : keySecure.serialize(), null, -1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("SelrofenUser cannot be built", e);
        }
    }

    // ---- a user's protected properties ----

    /** Decodes the name and alias ciphertexts of the user into its name and alias. */
    public static void activeSessionDecodeUserProperties(SelrofenUser user, SelrofenStatus status) {
        Context context = JniSelrofenSession.activeContext();
        if (context == null || user == null) {
            fail(null, status);
            return;
        }
        byte[] nameSecure = user.getUserNameSecure();
        byte[] aliasSecure = user.getUserAliasSecure();
        byte[] name = nameSecure == null ? null : context.decipherLocal(CipherResult.fromBuffer(nameSecure));
        byte[] alias = aliasSecure == null ? null : context.decipherLocal(CipherResult.fromBuffer(aliasSecure));
        if ((nameSecure != null && name == null) || (aliasSecure != null && alias == null)) {
            fail(null, status);
            return;
        }
        if (name != null) {
            setField(user, "userName", new String(name, StandardCharsets.UTF_8));
        }
        if (alias != null) {
            setField(user, "userAlias", new String(alias, StandardCharsets.UTF_8));
        }
        setField(user, "isDecoded", Boolean.TRUE);
    }

    /** The user's signing key (public key data) from its local ciphertext; null when it has none. */
    public static byte[] activeSessionGetUserSigningKey(SelrofenUser user, SelrofenStatus status) {
        Context context = JniSelrofenSession.activeContext();
        if (context == null || user == null) {
            return fail(null, status);
        }
        byte[] secure = user.getUserSKeySecure();
        if (secure == null || secure.length == 0) {
            return null;
        }
        return fail(context.decipherLocal(CipherResult.fromBuffer(secure)), status);
    }

    /** SHA-256 of the user's signing key; null when it has none. */
    public static byte[] activeSessionGetUserSigningKeyHash(SelrofenUser user, SelrofenStatus status) {
        byte[] key = activeSessionGetUserSigningKey(user, status);
        return key == null ? null : CryptoEngine.digest(key, null, Digest.sha256());
    }

    // ---- helpers ----

    private static void setField(SelrofenUser user, String name, Object value) {
        try {
            Field field = SelrofenUser.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(user, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("SelrofenUser has no field " + name, e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static <T> T fail(T value, SelrofenStatus status) {
        if (value == null && status != null) {
            status.updateValue(ERROR);
        }
        return value;
    }
}
