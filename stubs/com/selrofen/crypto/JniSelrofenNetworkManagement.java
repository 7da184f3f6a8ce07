/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenNetworkManagement (the native stand-in library forwards them
 * here, see build/natives): the network requests, in pairs of a request string (a session request
 * body, see JniSelrofenSession.sealSessionRequest) and the reading of its answer.
 *
 * A network is named by its code ("network") with a display name ("name") and the time it was
 * last changed ("modified"). A status of -1 reports a failure.
 */
package com.selrofen.crypto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenNetworkInvite;
import com.lanbetro.selrofen.SelrofenStatus;

public final class JniSelrofenNetworkManagement {
    private static final int ERROR = -1;

    private JniSelrofenNetworkManagement() {
    }

    // ---- getNetworkInvites.php ----

    public static String activeSessionGetNetworkInvitesString(SelrofenStatus status) {
        return request(new JsonObject(), status);
    }

    /** The pending invites ("invites": [{name, network, modified}]); null for a failed answer. */
    public static SelrofenNetworkInvite[] activeSessionGetNetworkInvitesResult(byte[] response, SelrofenStatus status) {
        JsonObject json = open(response, status);
        if (json == null) {
            return null;
        }
        JsonElement list = json.get("invites");
        if (list == null || !list.isJsonArray()) {
            return new SelrofenNetworkInvite[0];
        }
        JsonArray invites = list.getAsJsonArray();
        SelrofenNetworkInvite[] result = new SelrofenNetworkInvite[invites.size()];
        for (int i = 0; i < invites.size(); i++) {
            result[i] = invite(invites.get(i).isJsonObject() ? invites.get(i).getAsJsonObject() : new JsonObject());
        }
        return result;
    }

    // ---- getNetworkInfo.php ----

    public static String activeSessionGetNetworkInfoString(SelrofenStatus status) {
        return request(new JsonObject(), status);
    }

    /** The account's network (name, network, modified); null for a failed answer. */
    public static SelrofenNetworkInvite activeSessionGetNetworkInfoResult(byte[] response, SelrofenStatus status) {
        JsonObject json = open(response, status);
        return json == null ? null : invite(json);
    }

    // ---- joinNetwork.php / refuseNetwork.php ----

    /** Joins the network of the invite, refusing the others named by their codes. */
    public static String activeSessionJoinNetworkString(String networkInviteID, String[] tokens, SelrofenStatus status) {
        if (networkInviteID == null) {
            return request(null, status);
        }
        JsonObject json = new JsonObject();
        json.addProperty("network", networkInviteID);
        json.add("refused", codes(tokens));
        return request(json, status);
    }

    public static SelrofenAPICode activeSessionJoinNetworkResult(byte[] response) {
        return new SelrofenAPICode(JniSelrofenSession.openSessionAnswer(response).code);
    }

    /** Refuses the invites of the networks named by their codes. */
    public static String activeSessionRefuseNetworkString(String[] tokens, SelrofenStatus status) {
        JsonObject json = new JsonObject();
        json.add("refused", codes(tokens));
        return request(json, status);
    }

    public static SelrofenAPICode activeSessionRefuseNetworkResult(byte[] response) {
        return new SelrofenAPICode(JniSelrofenSession.openSessionAnswer(response).code);
    }

    // ---- helpers ----

    private static String request(JsonObject json, SelrofenStatus status) {
        String body = json == null ? null : JniSelrofenSession.sealSessionRequest(json);
        if (body == null && status != null) {
            status.updateValue(ERROR);
        }
        return body;
    }

    /** The answer's JSON, or null with the status set to -1 for a failed answer. */
    private static JsonObject open(byte[] response, SelrofenStatus status) {
        JniSelrofenSession.Answer answer = JniSelrofenSession.openSessionAnswer(response);
        if (answer.json == null || answer.code != SelrofenAPICode.NO_ERROR) {
            if (status != null) {
                status.updateValue(ERROR);
            }
            return null;
        }
        return answer.json;
    }

    private static SelrofenNetworkInvite invite(JsonObject json) {
        return new SelrofenNetworkInvite(JniSelrofenSession.string(json, "name"), JniSelrofenSession.string(json, "network"),
                JniSelrofenSession.number(json, "modified", 0));
    }

    private static JsonArray codes(String[] tokens) {
        JsonArray array = new JsonArray();
        if (tokens != null) {
            for (String token : tokens) {
                if (token != null) {
                    array.add(token);
                }
            }
        }
        return array;
    }
}
