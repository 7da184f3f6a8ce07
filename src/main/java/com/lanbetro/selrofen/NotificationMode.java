package com.lanbetro.selrofen;

import timber.log.Timber;

/**
 * Database values start at 1, so they differ from ordinal(). A value of 0 or any unknown value
 * logs a warning and reads back as ALL.
 */
public enum NotificationMode
{
    ALL(1),
    MENTIONS(2);

    private int databaseValue;

    NotificationMode(final int dbValue)
    {
        this.databaseValue = dbValue;
    }

    public int getDatabaseValue()
    {
        return this.databaseValue;
    }

    public static NotificationMode fromDatabaseValue(final int value)
    {
        for(NotificationMode notificationMode : values())
        {
            if(notificationMode.getDatabaseValue() == value)
            {
                return notificationMode;
            }
        }

        Timber.w("Defaulting to ALL for value %d", value);
        return ALL;
    }
}
