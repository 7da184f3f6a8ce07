package com.selrofen.enterprise;

/**
 * Build constants, as the Android build would generate them for the enterprise production build.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.selrofen.enterprise";
}
