package com.lanbetro.selrofen;

/**
 * Kind of external ID (email address or phone number) a device links to the account; getValue()
 * is the type number the server stores and intents carry.
 */
public enum SelrofenIDConnectionType {
    SELROFEN_IDC_EMAIL(1),
    SELROFEN_IDC_PHONE(2);

    private final int value;

    SelrofenIDConnectionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for an unknown number (e.g. -1 for a missing intent extra).
     */
    public static SelrofenIDConnectionType fromValue(int value) {
        for (SelrofenIDConnectionType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
