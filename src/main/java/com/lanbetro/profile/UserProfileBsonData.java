/*
 * Holds a user profile as a string-keyed map that is filled from a BSON byte array when the object
 * is constructed and can be encoded back to BSON with toBSON. The typed getters read through
 * safeGet, which falls back to a per-field default and logs an error when a key is absent. The
 * setters put values straight into the same map. loadBSON merges decoded fields into the map, so
 * calling it again overwrites matching keys and keeps all others.
 */
package com.lanbetro.profile;

import com.github.kohanyirobert.ebson.BsonDocument;
import com.github.kohanyirobert.ebson.BsonDocuments;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class UserProfileBsonData {
    public static final String FIRST_NAME_KEY = "first_name";
    public static final String MIDDLE_NAME_KEY = "middle_name";
    public static final String LAST_NAME_KEY = "last_name";
    public static final String MODIFIED_KEY = "modified";
    public static final String NETWORK_ID = "network_id";
    public static final String PROFILE_IMAGE_KEY = "profile_image";
    public static final String IS_BOT = "is_bot";

    /**
     * Single store shared by loadBSON, toBSON and every getter and setter. Its keys include the
     * constants above, but a loaded document may add other keys, and toBSON writes those back out
     * unchanged.
     */
    protected Map<String, Object> params = new HashMap<>();

    public UserProfileBsonData(byte[] data) {
        // A malformed array does not throw here because loadBSON catches the failure, so the
        // object starts with an empty map and every getter returns its default.
        loadBSON(data);
    }

    protected Object safeGet(String key, Object defaultValue) {
        // Uses containsKey rather than a null check, so a key stored with a null value returns
        // null instead of the default.
        if (params.containsKey(key)) {
            defaultValue = params.get(key);
        } else {
            Timber.e("params does not contain key: " + key);
        }
        return defaultValue;
    }

    /**
     * @return First name if found, or empty string
     */
    public String getFirstName() {
        // The cast assumes the stored value is a String, so the same holds for the other string
        // getters below.
        return (String) safeGet(FIRST_NAME_KEY, "");
    }

    public void setFirstName(String firstName) {
        params.put(FIRST_NAME_KEY, firstName);
    }

    /**
     * @return Middle name if found, or empty string
     */
    public String getMiddleName() {
        return (String) safeGet(MIDDLE_NAME_KEY, "");
    }

    public void setMiddleName(String middleName) {
        params.put(MIDDLE_NAME_KEY, middleName);
    }

    /**
     * @return Last name if found, or empty string
     */
    public String getLastName() {
        return (String) safeGet(LAST_NAME_KEY, "");
    }

    public void setLastName(String lastName) {
        params.put(LAST_NAME_KEY, lastName);
    }

    /**
     * @return Returns timestamp for modification if found, or empty string
     */
    public String getModified() {
        return (String) safeGet(MODIFIED_KEY, "");
    }

    public void setModified(String modified) {
        params.put(MODIFIED_KEY, modified);
    }

    /**
     * @return Returns the Network ID if found, or empty string.
     */
    public String getNetworkID() {
        return (String) safeGet(NETWORK_ID, "");
    }

    public void setNetworkID(String networkID) {
        params.put(NETWORK_ID, networkID);
    }

    public boolean isBot() {
        // A missing key yields "0" and so false. Only a stored string that parses to exactly 1
        // gives true, e.g. "1" is true and "2" is false.
        String isBot = (String) safeGet(IS_BOT, "0");
        return Integer.parseInt(isBot) == 1;
    }

    /**
     * @return Profile image bytes if found, or null
     */
    public byte[] getProfileImage() {
        byte[] image = null;
        image = (byte[]) safeGet(PROFILE_IMAGE_KEY, image);
        return image;
    }

    public void setProfileImage(byte[] imageBytes) {
        params.put(PROFILE_IMAGE_KEY, imageBytes);
    }

    public byte[] toBSON() {
        BsonDocument bsonDocument = BsonDocuments.builder().putAll(params).build();
        // The buffer is sized to the document's exact binary size and set to little-endian, the
        // byte order BSON uses, so the returned backing array holds just the encoded document.
        ByteBuffer buffer = ByteBuffer.allocate(BsonDocuments.binarySize(bsonDocument)).order(ByteOrder.LITTLE_ENDIAN);
        BsonDocuments.writeTo(buffer, bsonDocument);
        return buffer.array();
    }

    public void loadBSON(byte[] bson) {
        ByteBuffer buffer = ByteBuffer.wrap(bson);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        try {
            BsonDocument bsonDocument = BsonDocuments.readFrom(buffer);
            Timber.d("Loaded bson document with fields: ");
            for (Map.Entry<String, ?> field : bsonDocument.entrySet()) {
                Timber.d("Key: %s, value: %s", field.getKey(), field.getValue());
            }
            // Merged only after a full decode, so a failed read leaves params unchanged.
            params.putAll(bsonDocument);
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
