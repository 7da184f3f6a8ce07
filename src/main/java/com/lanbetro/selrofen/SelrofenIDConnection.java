package com.lanbetro.selrofen;

/**
 * An external ID linked to the account: its type number, the ID itself (email or phone number)
 * and whether the link was confirmed.
 */
public class SelrofenIDConnection {
    private final int type;
    private final String value;
    private final boolean confirmed;

    public SelrofenIDConnection(int type, String value, boolean confirmed) {
        this.type = type;
        this.value = value;
        this.confirmed = confirmed;
    }

    /**
     * Unknown type numbers read as email.
     */
    public SelrofenIDConnectionType getType() {
        SelrofenIDConnectionType result = SelrofenIDConnectionType.fromValue(type);
        return result != null ? result : SelrofenIDConnectionType.SELROFEN_IDC_EMAIL;
    }

    public String getValue() {
        return value;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
