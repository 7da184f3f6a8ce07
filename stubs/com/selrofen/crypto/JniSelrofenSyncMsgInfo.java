/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenSyncMsgInfo (the native stand-in library forwards them here, see
 * build/natives): an inbox message made from a room's recovery info.
 *
 * The message is a stub to be downloaded (no payload yet) in the given conversation: its server
 * id and obscured id, the type, the timestamp (seconds, as the recovery info keeps it), the sender
 * and its app, and the message's packet key as the cached key, so the downloaded packet is opened
 * with that key. A status of -1 reports a failure (no active session or no message id).
 */
package com.selrofen.crypto;

import com.lanbetro.selrofen.SelrofenInbox;
import com.lanbetro.selrofen.SelrofenStatus;
import com.lanbetro.selrofen.SelrofenSyncMsgInfo;

public final class JniSelrofenSyncMsgInfo {
    private static final int ERROR = -1;

    private JniSelrofenSyncMsgInfo() {
    }

    public static SelrofenInbox createMessageFromInfo(SelrofenSyncMsgInfo info, String vgroupID, SelrofenStatus status) {
        String obscured = JniSelrofenMessage.obscureMsgID(info.getMsgId());
        if (obscured == null || vgroupID == null) {
            if (status != null) status.updateValue(ERROR);
            return null;
        }
        byte[] key = info.getMsgKey();
        return new SelrofenInbox(info.getMsgId(), obscured, vgroupID, info.getMsgType().getMsgTypeString(),
                info.getTimestamp(), 0, info.getAppIdHash(), info.getUserIdHash(), null,
                key == null || key.length == 0 ? null : key, 0);
    }
}
