package com.lanbetro.selrofen;

/**
 * An external ID (email address, phone number) connected to the account.
 */
public class SelrofenIDConnection
{
    private final SelrofenIDConnectionType type;
    private final String value;
    private final boolean confirmed;

    public SelrofenIDConnection(int type, String value, boolean confirmed)
    {
        this.type = SelrofenIDConnectionType.fromValue(type);
        this.value = value;
        this.confirmed = confirmed;
    }

    public SelrofenIDConnectionType getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }

    public boolean isConfirmed()
    {
        return confirmed;
    }
}
