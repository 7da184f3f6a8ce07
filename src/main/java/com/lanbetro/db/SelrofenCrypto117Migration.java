package com.lanbetro.db;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.lanbetro.selrofen.SelrofenAccount;
import com.selrofen.bugreporter.Severity;
import com.selrofen.bugreporter.SelrofenBugReporter;

import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

/**
 * Crypto 117 needs a server refresh key on the account (the v14 upgrade added its column). Loading
 * an account generates and stores one when it is missing, so every account row is loaded once.
 * Returns false when any account still has no key, so the flag stays set for a retry.
 */
public class SelrofenCrypto117Migration implements MigrationHelper.Migration {
    @Override
    public boolean performMigration(Context adapter, SQLiteDatabase db) {
        Timber.i("Performing crypto 117 migration");
        boolean result = true;
        Cursor cursor = null;
        try {
            cursor = db.query("Selrofen_Account", new String[] { BaseColumns._ID }, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    SelrofenAccount account = new SelrofenAccount(cursor.getInt(0));
                    if (account.getServerRefreshKey() == null) {
                        Timber.e("Unable to generate a server refresh key for account %d", cursor.getInt(0));
                        result = false;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Timber.e(e);
            SelrofenBugReporter.report(e, Severity.ERROR);
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
