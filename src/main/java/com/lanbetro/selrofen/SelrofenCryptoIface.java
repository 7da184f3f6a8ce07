package com.lanbetro.selrofen;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.selrofen.utils.HexUtils;

/**
 * Password hashing, password-encrypted configuration files, and server keys for the crypto layer.
 *
 * Password hashes and configuration keys are PBKDF2-HMAC-SHA512 with 100000 iterations and a
 * 32-byte output.
 * Server keys: The registration keys of the server configuration (PEM EC
 * public keys) are what registration requests are encrypted to (see SelrofenServerCrypto).
 */
public class SelrofenCryptoIface {
    private static volatile String[] serverKeys = new String[0];

    private SelrofenCryptoIface() {
    }

    /**
     * Replaces the server keys.
     *
     * @param keys PEM public keys, the preferred one first
     */
    public static void cryptoSetServerKeys(String[] keys) {
        serverKeys = keys == null ? new String[0] : Arrays.copyOf(keys, keys.length);
    }

    public static String[] getServerKeys() {
        return Arrays.copyOf(serverKeys, serverKeys.length);
    }

    private static final int PBKDF2_ITERATIONS = 100_000;
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;

    /**
     * The hash of a password under a server-given salt, as lowercase hex (what the server compares
     * against the hash it keeps). Null for a null password or salt.
     */
    public static String cryptoGetHash(String password, String salt) {
        if (password == null || salt == null) {
            return null;
        }
        return HexUtils.toHexString(pbkdf2(password, salt.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Opens a configuration file encrypted under a password: 16-byte salt, 12-byte IV, then the
     * AES-256-GCM ciphertext with its tag of the UTF-8 configuration; the key is the PBKDF2 of
     * the password and salt.
     *
     * @return the configuration, or null for a wrong password or damaged file
     */
    public static String cryptoDecryptConfiguration(String password, byte[] config) {
        if (password == null || config == null || config.length < SALT_LENGTH + IV_LENGTH + 16) {
            return null;
        }
        try {
            byte[] salt = Arrays.copyOfRange(config, 0, SALT_LENGTH);
            byte[] iv = Arrays.copyOfRange(config, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pbkdf2(password, salt), "AES"), new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(config, SALT_LENGTH + IV_LENGTH, config.length - SALT_LENGTH - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * The counterpart of cryptoDecryptConfiguration: a configuration encrypted under a password,
     * as an enterprise configuration file holds it.
     */
    public static byte[] cryptoEncryptConfiguration(String password, String configuration) {
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(salt);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pbkdf2(password, salt), "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(configuration.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.allocate(salt.length + iv.length + sealed.length).put(salt).put(iv).put(sealed).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
