package com.lanbetro.selrofen;

/**
 * A ciphered registration request: the json ID naming the cipher context and the ciphered body,
 * posted as the json_id / json_secure fields.
 */
public class SelrofenRegistrationJson {
    public String jsonID;
    public String jsonSecure;

    public SelrofenRegistrationJson(String jsonID, String jsonSecure) {
        this.jsonID = jsonID;
        this.jsonSecure = jsonSecure;
    }
}
