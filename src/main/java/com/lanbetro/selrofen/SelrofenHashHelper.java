package com.lanbetro.selrofen;

import com.selrofen.utils.HexUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hashes the server knows things by, as lowercase hex SHA-256. The user id hash is taken over
 * the username as given (callers lowercase it); an external id hash (link ids, device
 * descriptions) is taken with its own prefix so that it never equals a user id hash.
 */
public class SelrofenHashHelper {
    private static final String EXTERNAL_ID_PREFIX = "selrofen-external-id:";

    private SelrofenHashHelper() {
    }

    /** The server id hash of a username; null for null. */
    public static String getServerHash(String username) {
        if (username == null) {
            return null;
        }
        return sha256Hex(username);
    }

    /** The server hash of an external id; null for null. */
    public static String getServerExternalIDHash(String input) {
        if (input == null) {
            return null;
        }
        return sha256Hex(EXTERNAL_ID_PREFIX + input);
    }

    private static String sha256Hex(String text) {
        try {
            return HexUtils.toHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
