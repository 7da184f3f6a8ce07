/*
 * Stand-in for com.selrofen.crypto.sharedpreferences.CryptoPreferenceManager of the maker's
 * encrypted-preferences library: hands out CryptoSharedPreferences by name and holds the crypto
 * helpers they use. Before a global helper is set, values are stored unencrypted.
 */
package com.selrofen.crypto.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrofen.crypto.sharedpreferences.crypto.CryptoHelper;
import com.selrofen.crypto.sharedpreferences.crypto.NoOpCryptoHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CryptoPreferenceManager {
    private static volatile CryptoHelper globalCryptoHelper;
    private static volatile CryptoHelper globalMigrationCryptoHelper;
    private static final Map<String, CryptoSharedPreferences> OPENED = new ConcurrentHashMap<>();

    private CryptoPreferenceManager() {
    }

    public static void setGlobalCryptoHelper(CryptoHelper helper) {
        globalCryptoHelper = helper;
    }

    /** The helper that reads values the global helper cannot (older data). */
    public static void setGlobalMigrationCryptoHelper(CryptoHelper helper) {
        globalMigrationCryptoHelper = helper;
    }

    static CryptoHelper cryptoHelper() {
        CryptoHelper helper = globalCryptoHelper;
        return helper != null ? helper : new NoOpCryptoHelper();
    }

    static CryptoHelper migrationCryptoHelper() {
        return globalMigrationCryptoHelper;
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return OPENED.computeIfAbsent(name, n -> new CryptoSharedPreferences(context, n));
    }

    /** Removes every value of the named preferences and their file. */
    public static void deleteSharedPreferences(Context context, String name) {
        CryptoSharedPreferences prefs = OPENED.remove(name);
        SharedPreferences backing = prefs != null ? prefs.getBacking() : context.getSharedPreferences(name, Context.MODE_PRIVATE);
        backing.edit().clear().commit();
        context.deleteSharedPreferences(name);
    }

    /** deleteSharedPreferences for every preferences file of the app. */
    public static void deleteAllSharedPreferences(Context context) {
        Set<String> names = new HashSet<>(OPENED.keySet());
        File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".xml")) {
                    names.add(file.getName().substring(0, file.getName().length() - 4));
                }
            }
        }
        for (String name : names) {
            deleteSharedPreferences(context, name);
        }
    }
}
