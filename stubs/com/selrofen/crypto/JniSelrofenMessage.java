/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenMessage (the native stand-in library forwards them here, see
 * build/natives): the obscured message id a message row is kept under.
 *
 * The obscured id is a keyed digest (hex) of the message's server id under the session's remote
 * storage key, so the same message always maps to the same row and the id itself is not stored
 * in the clear. A status of -1 reports a failure (no active session or no server id).
 */
package com.selrofen.crypto;

import com.lanbetro.selrofen.SelrofenMessage;
import com.lanbetro.selrofen.SelrofenStatus;
import com.selrofen.utils.HexUtils;

import java.nio.charset.StandardCharsets;

public final class JniSelrofenMessage {
    private static final int ERROR = -1;
    private static final String MESSAGE_ID_CONTEXT = "selrofen-message-id:";

    private JniSelrofenMessage() {
    }

    public static String activeSessionGetObscureMsgID(SelrofenMessage message, SelrofenStatus status) {
        String obscured = obscureMsgID(message.getSrvMsgID());
        if (obscured == null && status != null) {
            status.updateValue(ERROR);
        }
        return obscured;
    }

    /** The obscured id of a server message id under the active session; null without one. */
    static String obscureMsgID(String srvMsgID) {
        Context context = JniSelrofenSession.activeContext();
        if (context == null || srvMsgID == null) {
            return null;
        }
        byte[] data = (MESSAGE_ID_CONTEXT + srvMsgID).getBytes(StandardCharsets.UTF_8);
        return HexUtils.toHexString(CryptoEngine.digest(data, context.getStorageKeys().getRemote().keyBytes(), Digest.sha256()));
    }
}
