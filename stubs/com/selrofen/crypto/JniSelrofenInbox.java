/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenInbox (the native stand-in library forwards them here, see
 * build/natives): the request string of a message download.
 *
 * The string is the body of downloadMessage.php: {"msgid": the message's server id} with the
 * session fields, sealed with the session key (see JniSelrofenSession.sealSessionRequest). The
 * server answers the message's encoded packet as it was sent, or a bare API code. A status of -1
 * reports a failure (no message id or no active session).
 */
package com.selrofen.crypto;

import com.google.gson.JsonObject;
import com.lanbetro.selrofen.SelrofenInbox;
import com.lanbetro.selrofen.SelrofenStatus;

public final class JniSelrofenInbox {
    private static final int ERROR = -1;

    private JniSelrofenInbox() {
    }

    public static String activeSessionDownloadMsgString(SelrofenInbox inbox, String messageId, SelrofenStatus status) {
        String body = null;
        if (messageId != null) {
            JsonObject json = new JsonObject();
            json.addProperty("msgid", messageId);
            body = JniSelrofenSession.sealSessionRequest(json);
        }
        if (body == null && status != null) {
            status.updateValue(ERROR);
        }
        return body;
    }
}
