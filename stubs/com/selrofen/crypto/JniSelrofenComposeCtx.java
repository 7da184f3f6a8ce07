/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenComposeCtx (the native stand-in library forwards them here, see
 * build/natives): the encode session of one outgoing message.
 *
 * The packet itself is encoded on the Java side (Context.encodePacket in getComposeReceiptNew); the
 * encode session only accepts the message's settings while a session is active and hands out the
 * outbox row of the message, made from what the compose context holds (type, ttl, bor, payload,
 * its identifier as the temporary id) and the active session's user and app, and reads the
 * server's answer to the posted message. A status of -1 reports a failure (no active session).
 */
package com.selrofen.crypto;

import com.google.gson.JsonObject;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenComposeCtx;
import com.lanbetro.selrofen.SelrofenMessagePostResponse;
import com.lanbetro.selrofen.SelrofenMsgType;
import com.lanbetro.selrofen.SelrofenOutbox;
import com.lanbetro.selrofen.SelrofenSession;
import com.lanbetro.selrofen.SelrofenStatus;
import com.lanbetro.selrofen.SelrofenUser;
import com.selrofen.session.Session;
import com.selrofen.utils.HexUtils;

import java.lang.reflect.Field;

public final class JniSelrofenComposeCtx {
    private static final int ERROR = -1;

    private JniSelrofenComposeCtx() {
    }

    /** Begins the encode session; returns the message's identifier (its temporary id). */
    public static String activeSessionBeginEncode(SelrofenComposeCtx ctx, String msgType, String vGroupID, SelrofenStatus status) {
        if (SelrofenSession.getActiveSession() == null || vGroupID == null) {
            if (status != null) status.updateValue(ERROR);
            return null;
        }
        return HexUtils.toHexString(CryptoEngine.randomBytes(16));
    }

    public static SelrofenStatus activeSessionEndEncode(SelrofenComposeCtx ctx) {
        return new SelrofenStatus(0);
    }

    public static SelrofenStatus activeSessionEncodeSetPayload(SelrofenComposeCtx ctx, byte[] payload) {
        return result(payload != null);
    }

    public static SelrofenStatus activeSessionEncodeSetTTL(SelrofenComposeCtx ctx, long ttl) {
        return result(ttl >= 0);
    }

    public static SelrofenStatus activeSessionEncodeSetBOR(SelrofenComposeCtx ctx, long bor) {
        return result(bor >= 0);
    }

    public static SelrofenStatus activeSessionEncodeAddRecipient(SelrofenComposeCtx ctx, SelrofenUser recipient) {
        return result(recipient != null && recipient.getServerIdHash() != null);
    }

    public static SelrofenOutbox activeSessionEncodeGetOutbox(SelrofenComposeCtx ctx, SelrofenStatus status, long timeKey) {
        Session session = SelrofenSession.getActiveSession();
        if (session == null) {
            if (status != null) status.updateValue(ERROR);
            return null;
        }
        SelrofenMsgType type = (SelrofenMsgType) field(ctx, "msgType");
        return new SelrofenOutbox(timeKey, type.getMsgTypeString(), (String) field(ctx, "identifierString"),
            (Long) field(ctx, "ttl"), (Long) field(ctx, "bor"), (byte[]) field(ctx, "payload"), null,
            session.getUsernameHash(), session.getAppID());
    }

    /**
     * Reads the postMessage.php answer: a bare API code, or JSON sealed with the session key
     * carrying the server's message id and time (msgid, secs, usecs). The code goes to
     * resultCode; status is 0 when the answer carried a message id, else -1 (with no response).
     */
    public static SelrofenMessagePostResponse postMessageResult112(byte[] result, SelrofenAPICode resultCode, SelrofenStatus status) {
        JniSelrofenSession.Answer answer = JniSelrofenSession.openSessionAnswer(result);
        resultCode.updateValue(answer.code);
        JsonObject json = answer.json;
        if (answer.code != SelrofenAPICode.NO_ERROR || json == null || !json.has("msgid")) {
            status.updateValue(ERROR);
            return null;
        }
        status.updateValue(0);
        return new SelrofenMessagePostResponse(json.get("msgid").getAsString(),
            json.has("secs") ? json.get("secs").getAsLong() : 0, json.has("usecs") ? json.get("usecs").getAsLong() : 0);
    }

    private static SelrofenStatus result(boolean ok) {
        return new SelrofenStatus(ok && SelrofenSession.getActiveSession() != null ? 0 : ERROR);
    }

    private static Object field(SelrofenComposeCtx ctx, String name) {
        try {
            Field field = SelrofenComposeCtx.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(ctx);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("SelrofenComposeCtx has no field " + name, e);
        }
    }
}
