/*
 * Converts the stored integer verification setting to one of three modes, logging a warning and
 * using OPTIONAL when the value matches none.
 */
package com.lanbetro.config;

import timber.log.Timber;

public enum VerificationMode {

    REQUIRED(0),
    OPTIONAL(1),
    NONE(2);

    private int value;
    VerificationMode(int mode) {
        value = mode;
    }

    public int getValue() {
        return value;
    }

    /**
     * For example, 2 returns NONE, while -1 or 3 falls through the loop to OPTIONAL.
     */
    public static VerificationMode fromValue(int value) {
        for (VerificationMode verificationMode : values()) {
            if (verificationMode.getValue() == value) {
                return verificationMode;
            }
        }
        Timber.w("Unable to match VerificationMode for value: %d, defaulting to Optional(1)", value);
        return OPTIONAL;
    }

}
