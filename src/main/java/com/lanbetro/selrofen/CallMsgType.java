/*
 * Maps each call message kind to a fixed integer code and converts codes back to kinds.
 */
package com.lanbetro.selrofen;

import timber.log.Timber;

public enum CallMsgType
{
    CALL_START(0),
    CALL_SUMMARY(1),
    SILENT_RING(2);

    private int value;

    CallMsgType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static CallMsgType fromValue(int value)
    {
        for (CallMsgType enumValue : values())
        {
            if (enumValue.getValue() == value)
            {
                return enumValue;
            }
        }

        // Unknown codes, such as 7, log a warning and resolve to CALL_START rather than null.
        Timber.w("Defaulting to CALL_START for value %d", value);
        return CALL_START;
    }
}
