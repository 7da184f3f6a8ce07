/*
 * Forces every cached user to compute its server ID hash and saves each one, succeeding only if
 * every save succeeds.
 */
package com.lanbetro.db;

import android.content.Context;

import com.lanbetro.selrofen.SelrofenUser;
import com.selrofen.bugreporter.Severity;
import com.selrofen.bugreporter.SelrofenBugReporter;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

public class SelrofenUserServerIDHashMigration implements MigrationHelper.Migration {
    @Override
    public boolean performMigration(Context adapter, SQLiteDatabase db) {
        boolean result = false;
        Timber.i("Performing SelrofenConvoUser migration");
        try {
            // The users come from the user cache rather than a query on db, so the db parameter
            // goes unused here.
            List<SelrofenUser> allUsers = SelrofenUser.getUserCacheList(true);
            boolean allSaved = true;
            for (SelrofenUser user : allUsers) {
                // The return value is discarded, and the call is made for its effect of populating
                // the hash.
                user.getServerIdHash(); //set the serverid hash
                user.changeMade();
                // A failed save does not stop the loop. An empty user list leaves allSaved true,
                // so the result is true.
                if (!user.save()) {
                    allSaved = false;
                }

            }
            result = allSaved;
        } catch (Exception e) {
            Timber.e(e);
            SelrofenBugReporter.report(e, Severity.ERROR);
        }
        return result;
    }
}
