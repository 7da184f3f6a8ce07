/*
 * Static logging front end over Timber that drops every message while isEnabled is false and
 * otherwise tags and forwards it at debug, info or error level.
 */
package com.quavaria.spin;

import timber.log.Timber;

public class LogDog {

    public static boolean isEnabled = true;

    public static final String globalLogTag = "Calling";

    public static void d(String tag, String msg) {
        if (! isEnabled) {
            return;
        }
        // Timber applies this tag only to the next log call, so it must come right before the
        // message.
        Timber.tag(tag);
        Timber.d(msg);
    }

    public static void i(String tag, String msg) {
        if (! isEnabled) {
            return;
        }
        Timber.tag(tag);
        Timber.i(msg);
    }

    public static void e(String tag, String msg) {
        if (! isEnabled) {
            return;
        }
        Timber.tag(tag);
        Timber.e(msg);
    }

    public static void e(Exception e) {
        if (! isEnabled) {
            return;
        }
        Timber.e(e);
    }

}
