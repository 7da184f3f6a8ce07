/*
 * Maps the stored integer username setting to a mode, falling back to EMAIL for unknown values.
 */
package com.lanbetro.config;

import timber.log.Timber;

public enum UsernameMode {

    USERNAME(0),
    EMAIL(1);
    
    int value;

    UsernameMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    /**
     * Linear scan over the two constants; for example, 5 matches nothing, so a warning is logged
     * and EMAIL is returned.
     */
    public static UsernameMode fromValue(int value) {
        for (UsernameMode type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        Timber.w("Unable to match UsernameMode for value: %d, defaulting to Email(1)", value);
        return EMAIL;
    }

}
