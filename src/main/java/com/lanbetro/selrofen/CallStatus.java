/*
 * Pairs each call status with a fixed integer code and turns a stored code back into its status.
 */
package com.lanbetro.selrofen;

import timber.log.Timber;

public enum CallStatus
{
    START(0),
    COMPLETED(1),
    MISSED(2),
    CANCELED(3);

    private int value;

    CallStatus(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static CallStatus fromValue(int value)
    {
        for (CallStatus enumValue : values())
        {
            if (enumValue.getValue() == value)
            {
                return enumValue;
            }
        }

        // Any code outside 0 to 3 logs a warning and becomes START.
        Timber.w("Defaulting to START for value %d", value);
        return START;
    }
}
