/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenConvo (the native stand-in library forwards them here, see
 * build/natives): the conversation identifiers.
 *
 * A private chat's vGroupID is the same on both sides: an unkeyed digest of the two members'
 * server id hashes in sorted order (hex, so it never starts with the "s"/"g" prefixes
 * SelrofenConvo.getRoomTypeForVGroupID reads as room or group). A room ("S" prefix) and a group
 * (the caller replaces the first character with "G") get a random id. A status of -1 reports a
 * failure.
 */
package com.selrofen.crypto;

import com.lanbetro.selrofen.SelrofenStatus;
import com.lanbetro.selrofen.SelrofenUser;
import com.selrofen.session.Session;
import com.lanbetro.selrofen.SelrofenSession;
import com.selrofen.utils.HexUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JniSelrofenConvo {
    private static final int ERROR = -1;
    private static final String PRIVATE_CHAT_CONTEXT = "selrofen-private-chat:";

    private JniSelrofenConvo() {
    }

    public static String activeSessionGetVGroupID(SelrofenUser[] users, boolean userIsSelf, SelrofenStatus status) {
        Session session = SelrofenSession.getActiveSession();
        if (session == null) {
            return fail(status);
        }
        if (users == null) {
            String id = HexUtils.toHexString(CryptoEngine.randomBytes(16));
            return userIsSelf ? "S" + id : "X" + id;
        }
        List<String> members = new ArrayList<>();
        members.add(session.getUsernameHash());
        for (SelrofenUser user : users) {
            if (user == null || user.getServerIdHash() == null) {
                return fail(status);
            }
            if (!members.contains(user.getServerIdHash())) {
                members.add(user.getServerIdHash());
            }
        }
        Collections.sort(members);
        byte[] data = (PRIVATE_CHAT_CONTEXT + String.join(",", members)).getBytes(StandardCharsets.UTF_8);
        return HexUtils.toHexString(CryptoEngine.digest(data, null, Digest.sha256()));
    }

    private static String fail(SelrofenStatus status) {
        if (status != null) {
            status.updateValue(ERROR);
        }
        return null;
    }
}
