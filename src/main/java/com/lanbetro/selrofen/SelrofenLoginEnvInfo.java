package com.lanbetro.selrofen;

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
}
