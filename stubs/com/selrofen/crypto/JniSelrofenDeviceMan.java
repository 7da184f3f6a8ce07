/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenDeviceMan (the native stand-in library forwards them here, see
 * build/natives): the account's devices, in pairs of a request string (a session request body, see
 * JniSelrofenSession.sealSessionRequest) and the reading of its answer: the device list, a device
 * suspend and the account's ID connections (a phone number or address linked to the account).
 *
 * getSelfInfo.php answers "devices": [{appid, devid2, type, descr or descr_s (the description
 * ciphered for the account's devices, deciphered here), lastl, suspend}], this device first;
 * doSuspend.php takes the device by "target_appid". linkExternalID.php takes {linkType,
 * linkID, linkSec2 (the link enciphered for the account's devices), remove (0/1)} and
 * verifyUserRegistrationCode.php {xid (the link's server hash), regcode}, the fields of the REST
 * forms of the same requests. A status of -1 reports a failure.
 */
package com.selrofen.crypto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenDevice;
import com.lanbetro.selrofen.SelrofenDeviceMan;
import com.lanbetro.selrofen.SelrofenHashHelper;
import com.lanbetro.selrofen.SelrofenSession;
import com.lanbetro.selrofen.SelrofenStatus;

import com.selrofen.sdk.SelrofenCryptoExtensions;
import com.selrofen.session.Session;
import com.selrofen.utils.Base64Utils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

public final class JniSelrofenDeviceMan {
    private static final int ERROR = -1;

    private JniSelrofenDeviceMan() {
    }

    // ---- getSelfInfo.php ----

    public static String activeSessionGetSelfQueryString(SelrofenStatus status) {
        return request(new JsonObject(), status);
    }

    /** Replaces the device manager's devices with the answer's list (as JNI does, into its private field). */
    public static SelrofenAPICode updateDeviceManWithSelfQueryResult(SelrofenDeviceMan self, byte[] response, SelrofenStatus status) {
        JniSelrofenSession.Answer answer = JniSelrofenSession.openSessionAnswer(response);
        if (answer.json == null || answer.code != 0) {
            status.updateValue(ERROR);
            return new SelrofenAPICode(answer.code);
        }
        JsonElement list = answer.json.get("devices");
        JsonArray array = list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray();
        SelrofenDevice[] devices = new SelrofenDevice[array.size()];
        for (int i = 0; i < array.size(); i++) {
            JsonObject device = array.get(i).getAsJsonObject();
            devices[i] = new SelrofenDevice(JniSelrofenSession.string(device, "appid"), JniSelrofenSession.string(device, "devid2"),
                JniSelrofenSession.string(device, "type"), description(device),
                JniSelrofenSession.number(device, "suspend", 0) != 0, JniSelrofenSession.number(device, "lastl", 0));
        }
        try {
            Field field = SelrofenDeviceMan.class.getDeclaredField("devices");
            field.setAccessible(true);
            field.set(self, devices);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return new SelrofenAPICode(answer.code);
    }

    /** The device's description: its secure one (descr_s, ciphered for the account's devices) deciphered, else the plain descr. */
    private static String description(JsonObject device) {
        String secure = JniSelrofenSession.string(device, "descr_s");
        Session session = SelrofenSession.getActiveSession();
        byte[] plain = secure == null || secure.isEmpty() || session == null ? null
            : SelrofenCryptoExtensions.decipherRemote(session.getCryptoContext(), Base64Utils.fromBase64(secure));
        return plain != null ? new String(plain, StandardCharsets.UTF_8) : JniSelrofenSession.string(device, "descr");
    }

    // ---- doSuspend.php ----

    public static String activeSessionSuspendDeviceString(SelrofenDevice device, SelrofenStatus status) {
        if (device == null) {
            return request(null, status);
        }
        JsonObject json = new JsonObject();
        json.addProperty("target_appid", device.getAppID());
        return request(json, status);
    }

    public static SelrofenAPICode selrofenSuspendDeviceResult(byte[] response, SelrofenStatus status) {
        int code = JniSelrofenSession.openSessionAnswer(response).code;
        if (code != 0) {
            status.updateValue(ERROR);
        }
        return new SelrofenAPICode(code);
    }

    // ---- linkExternalID.php / verifyUserRegistrationCode.php ----

    /** action: 0 adds the link, 1 removes it (SelrofenDeviceMan's add and remove forms). */
    public static String activeSessionIDConnectString(String linkId, int type, int action, SelrofenStatus status) {
        Session session = SelrofenSession.getActiveSession();
        CipherResult sealed = session == null || linkId == null ? null
            : session.getCryptoContext().cipherRemote(linkId.getBytes(StandardCharsets.UTF_8));
        if (sealed == null) {
            return request(null, status);
        }
        JsonObject json = new JsonObject();
        json.addProperty("linkType", type);
        json.addProperty("linkID", linkId);
        json.addProperty("linkSec2", Base64Utils.toBase64String(sealed.serialize()));
        json.addProperty("remove", action == 1 ? 1 : 0);
        return request(json, status);
    }

    public static String activeSessionIDConnectVerifyString(String linkId, String verificationCode, SelrofenStatus status) {
        if (linkId == null || verificationCode == null) {
            return request(null, status);
        }
        JsonObject json = new JsonObject();
        json.addProperty("xid", SelrofenHashHelper.getServerExternalIDHash(linkId));
        json.addProperty("regcode", verificationCode);
        return request(json, status);
    }

    public static SelrofenAPICode selrofenIDConnectResult(byte[] response, SelrofenStatus status) {
        return selrofenSuspendDeviceResult(response, status);
    }

    private static String request(JsonObject json, SelrofenStatus status) {
        String body = json == null ? null : JniSelrofenSession.sealSessionRequest(json);
        if (body == null && status != null) {
            status.updateValue(ERROR);
        }
        return body;
    }
}
