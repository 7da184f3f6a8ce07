/*
 * Uploads a backup of every cached conversation that has one, as a JobIntentService job.
 * uploadConvoBackup enqueues the work. onHandleWork collects backups from the conversation
 * repository and builds a receipt with SelrofenConvo.getConvoUploadString. It posts the receipt
 * JSON and encoded blob with REQUEST_SET_CONVO_BACKUP for the active session's app ID, then hands
 * the response bytes to SelrofenConvo for processing. Results are only logged, and no event is
 * posted to callers.
 */
package com.lanbetro.networking.requests;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.lanbetro.SelrofenCore;
import com.lanbetro.interfaces.SelrofenConvoInterface;
import com.lanbetro.repository.ConvoRepository;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenConvo;
import com.lanbetro.selrofen.SelrofenConvoBackup;
import com.lanbetro.selrofen.SelrofenConvoBackupReceipt;
import com.lanbetro.selrofen.SelrofenSession;
import com.lanbetro.selrofen.SelrofenStatus;
import com.selrofen.networking.NetworkClient;
import com.selrofen.session.Session;
import com.selrofen.util.ExtensionsKt;
import com.selrofen.util.SelrofenAppClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Response;

import timber.log.Timber;

public class SetConvoBackupService extends JobIntentService {

    /**
     * Job ID passed to enqueueWork for this service class; it differs from SuspendDeviceService's
     * 1020.
     */
    private static final int JOB_ID = 1030;

    /**
     * These are read when the service instance is constructed, so SelrofenCore.coreContext must
     * already be set up.
     */
    private SelrofenAppClock appClock = SelrofenCore.coreContext.getAppClock();
    private NetworkClient networkClient = SelrofenCore.coreContext.getNetworkClient();
    private ConvoRepository convoRepository = SelrofenCore.coreContext.getConvoRepository();

    public static void uploadConvoBackup(final Context context) {
        // The intent carries no extras, so each enqueued job uploads the full current cache.
        enqueueWork(context, SetConvoBackupService.class, JOB_ID, new Intent(context, SetConvoBackupService.class));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Response response = null;

        try {
            // An empty cache yields a zero-length array, which is still passed on to build the
            // receipt.
            SelrofenConvoBackup[] convoBackups = getConvoBackups();

            Timber.i("Convo backup size: " + convoBackups.length);

            long timestamp = this.appClock.getCurrentTime();
            // Generate convo backup into blob
            SelrofenStatus status = new SelrofenStatus(1);
            // The same status object goes to this build step and to the response step below, and
            // it is checked for an error only at the end.
            SelrofenConvoBackupReceipt receipt = SelrofenConvo.getConvoUploadString(convoBackups, timestamp, status);

            // A null receipt ends the job with no network call or log; response stays null, so the
            // finally block has nothing to close.
            if (receipt == null) {
                return;
            }

            Session activeSession = SelrofenSession.getActiveSession();
            response = networkClient.performRequest(SelrofenRequest.REQUEST_SET_CONVO_BACKUP, activeSession.getAppID(), receipt.getJson(), receipt.getEncodedBackupBlob());

            // A non-successful HTTP status is not logged here; the job just ends, and the response
            // is closed in finally.
            if (response.isSuccessful()) {
                // Starts at 0 and is handed to the response processing, and the outcome is read
                // from it afterwards.
                SelrofenAPICode apiCode = new SelrofenAPICode(0);

                // Process response
                SelrofenConvo.activeSessionProcessConvoUploadResponse(response.body().bytes(), apiCode, status);

                if (apiCode.isError() || status.isError()) {
                    Timber.e("Unable to upload convo backup. ApiCode: " + apiCode.getValue() + " SelrofenStatus: " + status.getValue());
                } else {
                    Timber.i("Successfully uploaded convo backup");
                }
            }
        } catch (Exception ex) {
            ExtensionsKt.logNetworkError(ex);
        } finally {
            //Make sure to close the response. We are done here.
            try {
                if (response != null) {
                    // Runs on every path after the request is made, and any exception from close
                    // is ignored.
                    response.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private SelrofenConvoBackup[] getConvoBackups() {
        Collection<SelrofenConvoInterface> convoCache = this.convoRepository.getCache();
        List<SelrofenConvoBackup> list = new ArrayList<>();
        for (SelrofenConvoInterface aConvo : convoCache) {
            SelrofenConvoBackup backup = aConvo.getConvoBackup();
            // Conversations whose getConvoBackup returns null are left out of the upload.
            if (backup == null) {
                continue;
            }

            Timber.i("Adding %s to backup", backup.getVgroupid());

            list.add(backup);
        }

        return list.toArray(new SelrofenConvoBackup[list.size()]);
    }
}
