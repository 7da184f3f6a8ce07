/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenDeviceMan (the native stand-in library forwards them here, see
 * build/natives): the account's devices, in pairs of a request string (a session request body, see
 * JniSelrofenSession.sealSessionRequest) and the reading of its answer. Only the functions of the
 * device list and of a device suspend.
 *
 * getSelfInfo.php answers "devices": [{appid, devid2, type, descr, lastl, suspend}], this device
 * first; doSuspend.php takes the device by "target_appid". A status of -1 reports a failure.
 */
package com.selrofen.crypto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenDevice;
import com.lanbetro.selrofen.SelrofenDeviceMan;
import com.lanbetro.selrofen.SelrofenStatus;

import java.lang.reflect.Field;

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
                JniSelrofenSession.string(device, "type"), JniSelrofenSession.string(device, "descr"),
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

    private static String request(JsonObject json, SelrofenStatus status) {
        String body = json == null ? null : JniSelrofenSession.sealSessionRequest(json);
        if (body == null && status != null) {
            status.updateValue(ERROR);
        }
        return body;
    }
}
