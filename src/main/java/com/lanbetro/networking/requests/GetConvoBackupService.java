/*
 * Downloads the active session's conversation backups and restores each one locally.
 * fetchConvoBackups starts the service, and onHandleIntent posts the download string to
 * getGroupBackup.php, turns the reply into backup records, restores each, and adds the restored
 * conversation to the conversation repository. Secure rooms and group conversations also get a
 * sync request through the secure room manager. Nothing is posted back to callers; results show
 * only in logs and in the repository.
 */
package com.lanbetro.networking.requests;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lanbetro.SelrofenCore;
import com.lanbetro.interfaces.SelrofenConvoInterface;
import com.lanbetro.messaging.SecureRoomManager;
import com.lanbetro.repository.ConvoRepository;
import com.lanbetro.selrofen.SelrofenConvo;
import com.lanbetro.selrofen.SelrofenConvoBackup;
import com.lanbetro.selrofen.SelrofenSession;
import com.lanbetro.selrofen.SelrofenStatus;
import com.selrofen.networking.NetworkClient;
import com.selrofen.session.Session;
import com.selrofen.util.ExtensionsKt;

import okhttp3.Response;

import timber.log.Timber;

public class GetConvoBackupService extends IntentService {
    private NetworkClient networkClient;
    private ConvoRepository convoRepository;
    private SecureRoomManager secureRoomManager;

    /**
     * All three collaborators come from the shared core context at construction, which must
     * therefore already be set up.
     */
    public GetConvoBackupService() {
        super(GetConvoBackupService.class.getSimpleName());
        networkClient = SelrofenCore.coreContext.getNetworkClient();
        convoRepository = SelrofenCore.coreContext.getConvoRepository();
        secureRoomManager = SelrofenCore.coreContext.getSecureRoomManager();
    }

    public static void fetchConvoBackups(Context context) {
        Timber.i("Scheduling GetConvoBackupService");
        final Intent intent = new Intent(context, GetConvoBackupService.class);
        context.startService(intent);
    }

    /**
     * Handles every intent the same way, without reading its contents or checking it for null, on
     * the IntentService worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.i("Fetching convo backup");

        Response response = null;
        try {
            // The same status object is handed to both the download string builder and the
            // response parser.
            final SelrofenStatus result_code = new SelrofenStatus(1);
            final String json = SelrofenConvo.activeSessionGetConvoDownloadString(result_code);
            final Session session = SelrofenSession.getActiveSession();
            response = networkClient.performRequest("getGroupBackup.php", session.getAppID(), json, null);

            if (response.isSuccessful()) {
                final SelrofenConvoBackup[] backups = SelrofenConvo.processConvoDownloadResponse(response.body().bytes(), result_code);
                if (backups != null) {
                    Timber.i("Downloaded %d convo backups", backups.length);
                    // A backup that fails to restore is logged and skipped, and the loop carries
                    // on with the rest.
                    for (final SelrofenConvoBackup backup : backups) {
                        final SelrofenConvoInterface convo = SelrofenConvo.restoreFromBackup(backup, false);
                        if (convo != null) {
                            convoRepository.add(convo);
                            // Only secure rooms and group conversations get a SYNC_REQUEST room
                            // operation; other conversations are just stored.
                            if(convo.isSecureRoom() || convo.isGroupConversation()){
                                Timber.i("Sending room recovery request for room %s", backup.getVgroupid());
                                // The title goes only to the debug log, while the info line above
                                // carries the group ID.
                                Timber.d("Sending room recovery request for room %s", backup.getTitle());
                                secureRoomManager.processRoomOperationEvent(new SecureRoomManager.RoomOperation.Builder()
                                        .setvGroupID(convo.getVGroupID())
                                        .setOperation(SecureRoomManager.Operation.SYNC_REQUEST).build());
                            }
                        }
                        else {
                            Timber.e("Unable to restore convo: %s", backup.getVgroupid());
                        }
                    }
                }
                else {
                    Timber.e("Convo backups are null");
                }
            }
            else {
                Timber.e("Server returned an http error: %d", response.code());
            }
        }
        catch (Exception ex) {
            ExtensionsKt.logNetworkError(ex);
        }
        finally {
            // Closing releases the HTTP response whatever the outcome; errors from close are
            // ignored.
            try {
                if (response != null) {
                    response.close();
                }
            }
            catch (Exception ex){
                // noop
            }
        }
    }
}
