package com.lanbetro.selrofen;

/**
 * Kind of an external ID connected to the account, with the number the server uses for it.
 */
public enum SelrofenIDConnectionType
{
    SELROFEN_IDC_EMAIL(0),
    SELROFEN_IDC_PHONE(1);

    private final int value;

    SelrofenIDConnectionType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** @return the type with this number, or null for an unknown one. */
    public static SelrofenIDConnectionType fromValue(int value)
    {
        for (SelrofenIDConnectionType type : values())
        {
            if (type.value == value)
                return type;
        }
        return null;
    }
}
