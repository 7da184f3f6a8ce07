package com.lanbetro.selrofen;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Environment information the server returns with a login (kept with the login receipt).
 */
public class SelrofenLoginEnvInfo {
    private final String json;

    public SelrofenLoginEnvInfo(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }

    /**
     * The code of the network the account belongs to (the JSON's "network" field), or null.
     */
    public String getNetwork() {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            return object.isNull("network") ? null : object.getString("network");
        } catch (JSONException e) {
            return null;
        }
    }
}
