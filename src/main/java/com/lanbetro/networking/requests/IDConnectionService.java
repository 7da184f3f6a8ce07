/*
 * Adds, removes or confirms an external ID linked to the account, or opts the account out, by
 * queuing intents that this IntentService handles one at a time. Four static helpers pack an
 * Action and its extras into an intent; onHandleIntent checks the intent, the active session and
 * the action, then sends the request. OPT_OUT always goes through the REST API, while the other
 * actions need a link ID and a type and use either the REST API or a legacy secure JSON POST,
 * chosen by SelrofenCore.enableNewDeviceManager. Results reach listeners as posted Events, and a
 * successful REMOVE or CONFIRM also updates the session's device manager.
 */
package com.lanbetro.networking.requests;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanbetro.SelrofenCore;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenDeviceMan;
import com.lanbetro.selrofen.SelrofenDeviceManager;
import com.lanbetro.selrofen.SelrofenHashHelper;
import com.lanbetro.selrofen.SelrofenIDConnection;
import com.lanbetro.selrofen.SelrofenIDConnectionType;
import com.lanbetro.selrofen.SelrofenSession;
import com.selrofen.networking.NetworkClient;
import com.selrofen.networking.model.ConfirmIDConnectionRequest;
import com.selrofen.networking.model.ConfirmIDConnectionResponse;
import com.selrofen.networking.model.IDConnectOptOutRequest;
import com.selrofen.networking.model.IDConnectOptOutResponse;
import com.selrofen.networking.model.ManageIDConnectionRequest;
import com.selrofen.networking.model.ManageIDConnectionResponse;
import com.selrofen.session.Session;
import com.selrofen.util.ExtensionsKt;
import com.selrofen.utils.Base64Utils;

import okhttp3.Response;

import timber.log.Timber;

public class IDConnectionService extends IntentService {
    /**
     * Extra keys shared by the static helpers that write them and by onHandleIntent, which reads
     * them.
     */
    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_CONFIRMATION_CODE = "confirmationCode";
    private static final String EXTRA_ID_TYPE = "type";
    private static final String EXTRA_LINK_ID = "linkID";
    private NetworkClient networkClient;

    public IDConnectionService() {
        super(IDConnectionService.class.getSimpleName());
        networkClient = SelrofenCore.coreContext.getNetworkClient();
    }

    /**
     * Result posted to listeners; linkID defaults to the empty string and action stays null when
     * only the success flag is given, as in the early failures of onHandleIntent.
     */
    public static final class Event {

        public boolean success = false;
        public String linkID = "";
        public Action action;

        public Event(boolean success_in) {
            success = success_in;
        }

        public Event(boolean success_in, String linkID_in, Action action) {
            success = success_in;
            linkID = linkID_in;
            this.action = action;
        }

        public Event(boolean success_in, Action action) {
            this(success_in, "", action);
        }
    }

    /**
     * Java enums are Serializable, so an Action travels in the intent as a serializable extra and
     * is read back with getSerializableExtra.
     */
    public enum Action {ADD, REMOVE, CONFIRM, OPT_OUT}

    public static void addConnection(Context context, String linkID, SelrofenIDConnectionType type) {
        Timber.i("Scheduling IDConnectionService to add a new %s", type.name());
        final Intent intent = new Intent(context, IDConnectionService.class);
        intent.putExtra(EXTRA_ACTION, Action.ADD);
        intent.putExtra(EXTRA_LINK_ID, linkID);
        // The type travels as its integer value and is turned back into a type with fromValue in
        // onHandleIntent.
        intent.putExtra(EXTRA_ID_TYPE, type.getValue());
        context.startService(intent);
    }

    public static void removeConnection(Context context, SelrofenIDConnection connection) {
        Timber.i("Scheduling IDConnectionService to delete a %s", connection.getType().name());
        final Intent intent = new Intent(context, IDConnectionService.class);
        intent.putExtra(EXTRA_ACTION, Action.REMOVE);
        // For a removal, the connection's own value is sent as the link ID.
        intent.putExtra(EXTRA_LINK_ID, connection.getValue());
        intent.putExtra(EXTRA_ID_TYPE, connection.getType().getValue());
        context.startService(intent);
    }

    public static void confirmConnection(Context context, String linkID, String confirmationCode,
                                         SelrofenIDConnectionType type) {
        Timber.i("Scheduling IDConnectionService to confirm a %s", type.name());
        final Intent intent = new Intent(context, IDConnectionService.class);
        intent.putExtra(EXTRA_ACTION, Action.CONFIRM);
        intent.putExtra(EXTRA_LINK_ID, linkID);
        intent.putExtra(EXTRA_ID_TYPE, type.getValue());
        // Only CONFIRM carries a confirmation code; for the other actions this extra reads back as
        // null.
        intent.putExtra(EXTRA_CONFIRMATION_CODE, confirmationCode);
        context.startService(intent);
    }

    /**
     * Sends only the action, since opting out needs no link ID or type.
     */
    public static void optOut(Context context) {
        Timber.i("Scheduling IDConnectionService to opt out");
        final Intent intent = new Intent(context, IDConnectionService.class);
        intent.putExtra(EXTRA_ACTION, Action.OPT_OUT);
        context.startService(intent);
    }

    /**
     * Runs on the IntentService worker thread, so the blocking REST and HTTP calls below stay off
     * the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Timber.e("Intent is missing");
            final Event event = new Event(false);
            SelrofenCore.postEvent(event);
            return;
        }

        // Each early return here posts a failure event with no link ID or action, since neither
        // has been read yet.
        final Session session = SelrofenCore.coreContext.getSessionManager().getActiveSession();
        if (session == null) {
            Timber.e("Session is logged out");
            final Event event = new Event(false);
            SelrofenCore.postEvent(event);
            return;
        }

        final Action action = (Action) intent.getSerializableExtra(EXTRA_ACTION);
        if (action == null) {
            Timber.e("Missing action");
            final Event event = new Event(false);
            SelrofenCore.postEvent(event);
            return;
        }

        final String linkID = intent.getStringExtra(EXTRA_LINK_ID);
        final String confirmationCode = intent.getStringExtra(EXTRA_CONFIRMATION_CODE);
        // A missing type extra reads as -1; the check before the request paths rejects a null type
        // as well as an empty or missing link ID.
        final SelrofenIDConnectionType type = SelrofenIDConnectionType.fromValue(intent.getIntExtra(EXTRA_ID_TYPE, -1));

        // Opting out skips the link ID and type checks and ignores the reply body: a completed
        // call posts success, and any exception posts failure.
        if(action == Action.OPT_OUT){
            // Dispatch opt out request
            IDConnectOptOutRequest request = new IDConnectOptOutRequest();
            try{
                IDConnectOptOutResponse response1 = networkClient.getSelrofenRestAPI().optOutIDConnect(request).blockingGet();
                final Event event = new Event(true, action);
                SelrofenCore.postEvent(event);
            } catch(Exception e){
                final Event event = new Event(false, action);
                SelrofenCore.postEvent(event);
            }
            return;
        }

        Timber.i("Performing action %s", action.name());
        // Set only after a request succeeds; success paths post their own event and return, so the
        // final check posts a failure event for the outcomes that leave it false.
        boolean success = false;
        if (!TextUtils.isEmpty(linkID) && type != null) {
            if(SelrofenCore.enableNewDeviceManager) {
                try {
                    // The link ID is enciphered with the session's remote cipher, serialized and
                    // Base64-encoded; ADD and REMOVE send it alongside the plain link ID.
                    String encodedValue = Base64Utils.toBase64String(session.getCryptoContext().cipherRemote(linkID.getBytes()).serialize());
                    switch (action) {
                        case ADD:
                            ManageIDConnectionRequest addConnectionRequest = new ManageIDConnectionRequest(type.getValue(), linkID, encodedValue,false);
                            ManageIDConnectionResponse manageIDConnectionResponse = networkClient.getSelrofenRestAPI().manageIDConnection(addConnectionRequest).blockingGet();
                            // An API code of 0 counts as success; ADD changes nothing in the local
                            // device manager.
                            if(manageIDConnectionResponse.getApiCode() == 0){
                                success=true;
                            }
                            break;
                        case REMOVE:
                            // Differs from the ADD request only in its last argument, true here.
                            ManageIDConnectionRequest removeConnectionRequest = new ManageIDConnectionRequest(type.getValue(), linkID, encodedValue,true);
                            ManageIDConnectionResponse removeConnectionResponse = networkClient.getSelrofenRestAPI().manageIDConnection(removeConnectionRequest).blockingGet();
                            if(removeConnectionResponse.getApiCode() == 0){
                                success=true;
                                SelrofenSession.getActiveSession().getDeviceManager().removeConnection(linkID);
                            }
                            break;
                        case CONFIRM:
                            // CONFIRM sends the hash from getServerExternalIDHash together with
                            // the code, not the enciphered value.
                            String hashedLinkID = SelrofenHashHelper.getServerExternalIDHash(linkID);
                            ConfirmIDConnectionRequest confirmIDConnectionRequest = new ConfirmIDConnectionRequest(hashedLinkID, confirmationCode);
                            ConfirmIDConnectionResponse confirmIDConnectionResponse = networkClient.getSelrofenRestAPI().confirmIDConnection(confirmIDConnectionRequest).blockingGet();
                            if(confirmIDConnectionResponse.getApiCode() == 0){
                                success=true;
                                // On confirmation the connection is added locally with its flag
                                // set to true.
                                SelrofenSession.getActiveSession().getDeviceManager().addConnection(new SelrofenIDConnection(type.getValue(), linkID, true));
                            }
                            break;
                    }
                    if(success) {
                        Timber.i("Successfully finished action: %s", action.name());
                        final Event event = new Event(true, linkID, action);
                        SelrofenCore.postEvent(event);
                        return;
                    }
                } catch (Exception ex) {
                    // A failed call lands here with success still false, so the failure event at
                    // the end is posted.
                    ExtensionsKt.logNetworkError(ex);
                }
            } else {
                // Legacy path: the JSON body is built per action, and an empty result stops the
                // request before any network call.
                String json = "";
                switch (action) {
                    case ADD:
                        json = SelrofenDeviceMan.getAddConnectionSecureJson(linkID, type);
                        break;
                    case REMOVE:
                        json = SelrofenDeviceMan.getRemoveConnectionSecureJson(linkID, type);
                        break;
                    case CONFIRM:
                        json = SelrofenDeviceMan.getConfirmConnectionSecureJson(linkID, confirmationCode);
                        break;
                }

                if (!TextUtils.isEmpty(json)) {
                    Response httpResponse = null;
                    try {
                        switch (action) {
                            // CONFIRM goes to the registration code endpoint, while ADD and REMOVE
                            // share the external ID link endpoint.
                            case CONFIRM:
                                httpResponse = networkClient.performRequest("verifyUserRegistrationCode.php", session.getAppID(), json, null);
                                break;
                            default:
                                httpResponse = networkClient.performRequest("linkExternalID.php", session.getAppID(), json, null);
                                break;
                        }

                        if (httpResponse.isSuccessful()) {
                            SelrofenAPICode resultCode = SelrofenDeviceMan.processIDConnectionResponse(httpResponse.body().bytes());
                            if (!resultCode.isError()) {
                                Timber.i("Successfully finished action: %s", action.name());
                                final SelrofenDeviceManager deviceManager = SelrofenSession.getActiveSession().getDeviceManager();
                                // Only REMOVE and CONFIRM change the local connection list, as in
                                // the REST path.
                                switch (action) {
                                    case REMOVE:
                                        deviceManager.removeConnection(linkID);
                                        break;
                                    case CONFIRM:
                                        deviceManager.addConnection(new SelrofenIDConnection(type.getValue(), linkID, true));
                                        break;
                                }
                                final Event event = new Event(true, linkID, action);
                                SelrofenCore.postEvent(event);
                                return;
                            } else {
                                Timber.e("Unable to process response: %d", resultCode.getValue());
                            }
                        } else {
                            Timber.e("Server returned an http error: %d", httpResponse.code());
                        }
                    } catch (Exception ex) {
                        ExtensionsKt.logNetworkError(ex);
                    } finally {
                        // Closing releases the HTTP response; errors from close are ignored.
                        try {
                            if (httpResponse != null) {
                                httpResponse.close();
                            }
                        } catch (Exception ex) {
                            // noop
                        }
                    }
                } else {
                    Timber.e("Unable to generate json");
                }
            }
        }
        else {
            Timber.e("Missing linkID or type");
        }
        // For example, an ADD whose reply carries a nonzero API code arrives here and posts
        // Event(false, linkID, ADD).
        if (!success) {
            final Event event = new Event(false, linkID, action);
            SelrofenCore.postEvent(event);
        }
    }
}
