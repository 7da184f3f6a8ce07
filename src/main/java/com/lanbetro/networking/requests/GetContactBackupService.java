/*
 * Downloads the contact backup for the active session, either queued as JobIntentService work or
 * run directly on the calling thread. getContactBackup drops the request when no session is
 * active, or when the contact manager reports the given timestamp needs no download unless force
 * is set, in which case the timestamp becomes -1. fetchContactBackup repeats both checks, posts
 * the download string built by the contact manager and hands the reply back to it for processing.
 * When the stored backup timestamp read before the request was zero or less, a successful download
 * is followed by a status refresh of every cached user in chunks of 100.
 */
package com.lanbetro.networking.requests;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.lanbetro.SelrofenCore;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenContactMan;
import com.lanbetro.selrofen.SelrofenStatus;
import com.lanbetro.selrofen.SelrofenUser;
import com.selrofen.networking.NetworkClient;
import com.selrofen.session.Session;
import com.selrofen.util.ExtensionsKt;

import java.util.List;

import kotlin.collections.CollectionsKt;

import okhttp3.Response;

import timber.log.Timber;

public class GetContactBackupService extends JobIntentService {
    private static final String EXTRA_TIMESTAMP = "timestamp";
    /**
     * Passed to enqueueWork; JobIntentService expects the same job ID for all work enqueued for
     * this service class.
     */
    private static final int JOB_ID = 1000;
    private NetworkClient networkClient;

    public GetContactBackupService() {
        super();
        networkClient = SelrofenCore.coreContext.getNetworkClient();
    }

    public static void getContactBackup(Context context, long timestamp, boolean async, boolean force) {
        final Session session = SelrofenCore.coreContext.getSessionManager().getActiveSession();
        if (session == null) {
            Timber.e("Ignoring contact backup, session is logged out");
            return;
        }

        final SelrofenContactMan contactManager = session.getContactManager();
        if (!force && !contactManager.needsContactBackupDownload(timestamp)) {
            Timber.e("Ignoring contact backup, timestamp is too old");
            return;
        }

        if (force) {
            Timber.i("Forcing refresh of contact backup");
        }

        Timber.i("Fetching new contact backup. async: %b", async);
        if (async) {
            final Intent intent = new Intent(context, GetContactBackupService.class);
            // A forced call sends -1 in place of the timestamp so the handler skips its own
            // freshness check.
            intent.putExtra(EXTRA_TIMESTAMP, force ? -1 : timestamp);
            enqueueWork(context, GetContactBackupService.class, JOB_ID, intent);
        } else {
            // This path builds the service object directly and blocks the caller for the whole
            // network round trip.
            final GetContactBackupService service = new GetContactBackupService();
            service.fetchContactBackup(force ? -1 : timestamp);
        }
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        if (intent == null) {
            Timber.d("Unable to download contact backup, intent is missing");
            return;
        }

        // A missing extra reads as 0, which goes through the freshness check like any real
        // timestamp.
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        fetchContactBackup(timestamp);
    }

    private void fetchContactBackup(final long timestamp) {
        final Session session = SelrofenCore.coreContext.getSessionManager().getActiveSession();
        if (session == null) {
            Timber.e("Session is logged out");
            return;
        }

        final SelrofenContactMan contactManager = session.getContactManager();
        // The freshness check runs again here, and only a timestamp of -1 or lower skips it. A
        // forced call passes -1, so it skips the check.
        if (timestamp <= -1 || contactManager.needsContactBackupDownload(timestamp)) {
            // Filled in by generateContactDownloadString; an error in it or an empty string stops
            // the request before any network call.
            final SelrofenStatus stringSelrofenStatus = new SelrofenStatus(1);
            final String json =  contactManager.generateContactDownloadString(stringSelrofenStatus);

            if (!stringSelrofenStatus.isError() && !TextUtils.isEmpty(json)) {
                Response response = null;
                try {
                    // Read before the reply is processed; a value of zero or less decides below
                    // that cached users get a status refresh.
                    final long lastContactBackupTs = contactManager.storage.getLastContactBackupTimestamp();
                    response = networkClient.performRequest("getContacts.php", session.getAppID(), json, null);
                    if (response.isSuccessful()) {
                        SelrofenAPICode resultCode = new SelrofenAPICode(0);
                        SelrofenStatus resultStatus = new SelrofenStatus(1);
                        contactManager.processContactBackupDownloadResponse(response.body().bytes(), resultCode, resultStatus);

                        if (!resultCode.isError() && !resultStatus.isError()) {
                            Timber.i("Successfully downloaded contact backup response");
                            if (lastContactBackupTs <= 0) {
                                Timber.i("Refreshing status of backed up users");
                                // Splits the user cache into lists of at most 100; for example,
                                // 250 cached users give chunks of 100, 100 and 50, logged as
                                // chunks 0, 1 and 2.
                                List<List<SelrofenUser>> subLists = CollectionsKt.chunked(SelrofenUser.getUserCacheList(), 100);
                                int i = 0;
                                for (List<SelrofenUser> subList: subLists) {
                                    // A copy of i is needed because the callback may only capture
                                    // an effectively final variable, and i changes on each pass.
                                    int counter = i;
                                    Timber.i("Refreshing status of users in chunk %d", counter);
                                    // The callback only logs that its chunk finished; the lambda
                                    // must return a value, so it returns null.
                                    session.getUserStatusManager().refreshUsers(subList, true, true, result -> {
                                        Timber.i("Finished refreshing users in chunk %d after contact backup download", counter);
                                        return null;
                                    });
                                    i++;
                                }
                            }

                        } else {
                            Timber.e("Unable to download contact backup. ApiCode: " + resultCode.getValue() + " SelrofenStatus: " + resultStatus.getValue());
                        }
                    }
                }
                catch (Exception ex) {
                    ExtensionsKt.logNetworkError(ex);
                }
                finally {
                    // Errors while closing the response are ignored, since the outcome has already
                    // been logged.
                    try {
                        if (response != null) {
                            response.close();
                        }
                    }
                    catch (Exception ex){
                        // noop
                    }
                }
            } else {
                Timber.e("Unable to generate contact backup download: %d", stringSelrofenStatus.getValue());
            }
        } else {
            Timber.e("Timestamp is too old. given: %s local: %d", timestamp, session.getSettings().getLastContactBackupTimestamp());
        }
    }
}
