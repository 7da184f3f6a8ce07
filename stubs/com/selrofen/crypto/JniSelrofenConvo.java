/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenConvo (the native stand-in library forwards them here, see
 * build/natives): the conversation ids of the active session. Only the functions the app has.
 *
 * A private chat's id is the same on every member's device: a digest of the members' server id
 * hashes (the session's own user among them), sorted. A group's id is random (the caller turns its
 * first character into "G"); the self conversation's id is the digest of the user's own hash.
 * Ids are upper-case hex, so none starts with the "S"/"G" prefixes getRoomTypeForVGroupID reads.
 */
package com.selrofen.crypto;

import com.lanbetro.selrofen.SelrofenHashHelper;
import com.lanbetro.selrofen.SelrofenStatus;
import com.lanbetro.selrofen.SelrofenUser;
import com.selrofen.utils.HexUtils;

import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

public final class JniSelrofenConvo {
    private static final int ERROR = -1;

    private JniSelrofenConvo() {
    }

    public static String activeSessionGetVGroupID(SelrofenUser[] users, boolean userIsSelf, SelrofenStatus status) {
        String username = JniSelrofenSession.activeUsername();
        if (JniSelrofenSession.activeContext() == null || username == null) {
            if (status != null) status.updateValue(ERROR);
            return null;
        }
        if (users == null && !userIsSelf) {
            return HexUtils.toHexString(CryptoEngine.randomBytes(32)).toUpperCase();
        }
        TreeSet<String> members = new TreeSet<>();
        members.add(SelrofenHashHelper.getServerHash(username));
        if (users != null) {
            for (SelrofenUser user : users) {
                members.add(user.getServerIdHash());
            }
        }
        byte[] data = String.join(",", members).getBytes(StandardCharsets.UTF_8);
        return HexUtils.toHexString(CryptoEngine.digest(data, null, Digest.sha256())).toUpperCase();
    }
}
