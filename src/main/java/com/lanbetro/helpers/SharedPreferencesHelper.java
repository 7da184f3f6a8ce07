/*
 * Opens, reads and deletes preference files by name through CryptoPreferenceManager, once
 * initialize has set crypto helpers built from a device ID and salt. Every method is static and
 * the class keeps no state of its own. The helpers are set globally on CryptoPreferenceManager
 * rather than per file.
 */
package com.lanbetro.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanbetro.selrofen.SelrofenPreferencesCrypto;
import com.selrofen.crypto.sharedpreferences.CryptoPreferenceManager;
import com.selrofen.crypto.sharedpreferences.crypto.NoOpCryptoHelper;

import timber.log.Timber;

public class SharedPreferencesHelper {
    /**
     * Used by both getDefaultSharedPreferences and clearDefaultSharedPreferences, so the default
     * get and clear pair always targets the same file name.
     */
    private static final String PREFS_DEFAULT = "prefs.wic";
    public static final String PREFS_SSO = "sso";

    public static final String PREF_SSO_NETWORK_ID = "networkIdentifier";

    public static void initialize(String deviceId, byte[] deviceSalt) {
        Timber.d("Initializing shared prefs with deviceId: %s", deviceId);
        CryptoPreferenceManager.setGlobalCryptoHelper(new SelrofenPreferencesCrypto(deviceId, deviceSalt));
        // The migration helper is a no-op, while only the main helper depends on deviceId and
        // deviceSalt.
        CryptoPreferenceManager.setGlobalMigrationCryptoHelper(new NoOpCryptoHelper());
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return CryptoPreferenceManager.getSharedPreferences(context, PREFS_DEFAULT);
    }

    public static SharedPreferences getSharedPreferences(final Context context, final String prefsName) {
        return CryptoPreferenceManager.getSharedPreferences(context, prefsName);
    }

    public static void clearDefaultSharedPreferences(Context context) {
        Timber.i("Clearing default shared preferences");
        CryptoPreferenceManager.deleteSharedPreferences(context, PREFS_DEFAULT);
    }

    public static void clearSharedPreferences(Context context, final String prefsName) {
        Timber.i("Clearing shared preferences: %s", prefsName);
        CryptoPreferenceManager.deleteSharedPreferences(context, prefsName);
    }

    /**
     * Unlike the two clear methods above, this passes no file name and leaves the choice of files
     * to deleteAllSharedPreferences.
     */
    public static void clearAllSharedPreferences(Context context) {
        Timber.i("Clearing all shared preferences");
        CryptoPreferenceManager.deleteAllSharedPreferences(context);
    }
}
