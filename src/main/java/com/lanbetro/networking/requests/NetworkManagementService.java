/*
 * Queues network-membership work (fetching invites, joining or leaving a network, refusing
 * invites, refreshing network info) as background jobs and reports each outcome by posting an
 * Event. Static helpers put an op-type ordinal and an optional network name into an Intent and
 * enqueue it under one job id. onHandleWork decodes the ordinal and dispatches to a handler, but
 * only while a session is logged in. Each handler builds a request body through
 * SelrofenNetworkManagement, sends it through the network client, parses the reply the same way,
 * and updates the active session's settings and cached users. The static name-to-code map filled
 * by an invite fetch is what joining by name and refusing later read, so those only have codes to
 * send after invites have been fetched in this process.
 */
package com.lanbetro.networking.requests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.core.app.JobIntentService;

import com.lanbetro.SelrofenCore;
import com.lanbetro.interfaces.SelrofenUserInterface;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenNetworkInvite;
import com.lanbetro.selrofen.SelrofenNetworkManagement;
import com.lanbetro.selrofen.SelrofenSession;
import com.lanbetro.selrofen.SelrofenSettings;
import com.lanbetro.selrofen.SelrofenStatus;
import com.lanbetro.selrofen.SelrofenUser;
import com.selrofen.networking.NetworkClient;
import com.selrofen.registration.LoginDetails;
import com.selrofen.session.Session;
import com.selrofen.session.SessionManager;
import com.selrofen.util.ExtensionsKt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

import timber.log.Timber;

public class NetworkManagementService extends JobIntentService {
    /**
     * Maps invite network names to network codes. Each successful invite fetch clears and refills
     * it, and join and refuse read it. Because it is static it outlives any one service instance,
     * and a duplicate name keeps the code of the last invite with that name.
     */
    private static HashMap<String, String> networkNameCodeMap = new HashMap<>();
    public static final String EXTRA_NETWORK_OPTYPE = "NetworkOpType";
    public static final String EXTRA_NETWORK_NAME_TO_JOIN = "networkNameToJoin";
    public static final String EXTRA_INVITED_NETWORK_NAMES = "InvitedNetworkNames";
    /**
     * Every enqueue call uses this id, so all op types go onto the same JobIntentService work
     * queue.
     */
    private static final int JOB_ID = 1200;

    /**
     * Taken from the core context when the service is constructed and used by the instance
     * handlers. handleGetNetworkInfo is static, so it fetches its own client instead.
     */
    private NetworkClient networkClient;

    /**
     * The ordinal is what travels in the Intent extra, so reordering these constants changes how
     * already-queued intents decode.
     */
    public enum OpTypes {
        GOT_INVITE,
        JOIN_NETWORK,
        REFUSE_NETWORK,
        GET_NETWORK_INFO
    }

    public NetworkManagementService() {
        networkClient = SelrofenCore.coreContext.getNetworkClient();
    }

    public static void fetchInvites(Context context) {
        Timber.d("Fetching network invites");

        Intent intent = new Intent(context, NetworkManagementService.class);
        // Stored as an ordinal; onHandleWork turns it back into a constant by indexing values().
        intent.putExtra(EXTRA_NETWORK_OPTYPE, OpTypes.GOT_INVITE.ordinal());

        enqueueWork(context, NetworkManagementService.class, JOB_ID, intent);
    }

    public static void joinNetwork(Context context, String networkNameToJoin) {
        Timber.d("Joining network %s", networkNameToJoin);

        Intent intent = new Intent(context, NetworkManagementService.class);
        intent.putExtra(EXTRA_NETWORK_OPTYPE, OpTypes.JOIN_NETWORK.ordinal());
        intent.putExtra(EXTRA_NETWORK_NAME_TO_JOIN, networkNameToJoin);

        enqueueWork(context, NetworkManagementService.class, JOB_ID, intent);
    }

    public static void leaveNetwork(Context context) {
        Timber.d("Leaving current network");
        // An empty name is the leave signal. handleJoinNetwork turns it into network code "0", or
        // posts a success event at once if the session is already in network "0".
        joinNetwork(context, "");
    }

    public static void refreshNetworkInfo(Context context) {
        Timber.d("Refreshing network info");

        Intent intent = new Intent(context, NetworkManagementService.class);
        intent.putExtra(EXTRA_NETWORK_OPTYPE, OpTypes.GET_NETWORK_INFO.ordinal());

        enqueueWork(context, NetworkManagementService.class, JOB_ID, intent);
    }

    public static void refuseNetworks(Context context) {
        Timber.d("Refusing network invites");

        Intent intent = new Intent(context, NetworkManagementService.class);
        intent.putExtra(EXTRA_NETWORK_OPTYPE, OpTypes.REFUSE_NETWORK.ordinal());

        enqueueWork(context, NetworkManagementService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {

        // Without extras there is no op type, so the work is dropped and no event is posted.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        SessionManager sessionManager = SelrofenCore.coreContext.getSessionManager();
        // Work that arrives while logged out is dropped without an event, so listeners waiting on
        // a result receive none.
        if (!sessionManager.isLoggedIn()) {
            Timber.d("Ignoring NetworkManagementService because user is not logged in");
            return;
        }

        // getInt returns 0 when the key is absent, which decodes as GOT_INVITE.
        int opTypeInt = extras.getInt(EXTRA_NETWORK_OPTYPE);
        OpTypes opType = NetworkManagementService.OpTypes.values()[opTypeInt];

        switch (opType) {
            case GOT_INVITE:
                handleInvite(this);
                break;
            case JOIN_NETWORK:
                String networkNameToJoin = extras.getString(EXTRA_NETWORK_NAME_TO_JOIN);
                handleJoinNetwork(networkNameToJoin);
                break;
            case REFUSE_NETWORK:
                handleRefuseNetwork();
                break;
            case GET_NETWORK_INFO:
                // The network ID is read from the active session when the work runs, not when it
                // was queued.
                String currentNetworkID = sessionManager.getActiveSession().getSettings().getNetworkID();
                handleGetNetworkInfo(currentNetworkID);
                break;
        }
    }

    /**
     * Public and static so it can be called directly on a worker thread. Returns true once a reply
     * longer than one byte parses, even when the name is empty and nothing is saved. Returns false
     * on an HTTP failure, a body of zero or one byte, a parse failure or an IOException.
     */
    @WorkerThread
    public static boolean handleGetNetworkInfo(final String currentNetworkID) {
        Timber.i("Refreshing network info");

        // The helper calls write their outcome into this holder, and its value is logged when
        // parsing fails.
        SelrofenStatus status = new SelrofenStatus(1);
        String networkInfoInputString = SelrofenNetworkManagement.activeSessionGetNetworkInfoString(status);

        try {
            Session session = SelrofenSession.getActiveSession();
            Response response = SelrofenCore.coreContext.getNetworkClient().performRequest("getNetworkInfo.php", session.getAppID(), networkInfoInputString, null);
            if (response.isSuccessful()) {
                byte[] networkResultBuffer = response.body().bytes();
                // A body of zero or one byte is treated as carrying no info and falls through to
                // return false.
                if (networkResultBuffer.length > 1) {
                    SelrofenNetworkInvite networkInfoResponse = SelrofenNetworkManagement.activeSessionGetNetworkInfoResult(networkResultBuffer, status);
                    Timber.i("got network invites");
                    if (networkInfoResponse != null) {
                        boolean updated = false;
                        String name = networkInfoResponse.getName();
                        // An empty name leaves the settings untouched and suppresses the event,
                        // yet the method still returns true below.
                        if (!TextUtils.isEmpty(name)) {
                            Timber.d("Updating network name with %s and code %s", networkInfoResponse.getName(), currentNetworkID);
                            updated = true;
                            SelrofenSettings settings = session.getSettings();
                            // The old ID is read before it is overwritten so that the change check
                            // below has something to compare against.
                            String oldID = settings.getNetworkID();
                            settings.setNetworkID(currentNetworkID);
                            settings.setNetworkName(networkInfoResponse.getName());
                            settings.setNetworkInfoTimestamp(networkInfoResponse.getModified());
                            settings.save();

                            session.getUser().setNetworkID(currentNetworkID);
                            session.getUser().save();

                            // If the network ID changed, mark all other user cache info as dirty so that it can be refetched
                            if (oldID == null || !oldID.equals(settings.getNetworkID())) {
                                // Runs only when the old ID was null or differs from the new one.
                                // Cached users whose network ID is null or empty are skipped.
                                for (SelrofenUserInterface user : SelrofenUser.getUserCacheList()) {
                                    if (user.getNetworkID() != null && !user.getNetworkID().isEmpty()) {
                                        user.setNeedsProfileUpdate(true);
                                        user.save();
                                    }
                                }
                            }
                        }
                        // Only fire the event if we actually got a name, else do nothing
                        if (updated) {
                            Timber.i("Successfully updated network info, posting event");
                            SelrofenCore.postEvent(new Event(true, OpTypes.GET_NETWORK_INFO));
                        }
                        return true;
                    } else {
                        Timber.e("Unable to parse result, status code: %d", status.getValue());
                    }
                }
            } else {
                Timber.e("Server returned http code %d", response.code());
                // Any error while closing is swallowed so that the method still reaches return
                // false.
                try {
                    response.close();
                } catch (Exception ignore) {
                }
            }
        } catch (IOException e) {
            ExtensionsKt.logNetworkError(e);
        }

        return false;
    }

    /**
     * Fetches pending invites, rebuilds the name-to-code map from them, and posts a GOT_INVITE
     * event listing the names. No event is posted on an HTTP failure, on a caught exception, or
     * when the reply holds no invites. The map is cleared on any successful HTTP reply that parses
     * without throwing, so a reply with no invites drops the codes from earlier fetches.
     */
    private void handleInvite(final Context context) {
        SelrofenStatus status = new SelrofenStatus(1);
        Session session = null;
        String networkInviteString;
        Response response = null;
        SelrofenNetworkInvite inviteResult[] = null;
        try {
            networkInviteString = SelrofenNetworkManagement.activeSessionGetNetworkInvitesString(status);
            Timber.d("NetworkManagementService::handleInvite() : networkInviteString = " + networkInviteString);

            session = SelrofenSession.getActiveSession();
            response = networkClient.performRequest("getNetworkInvites.php", session.getAppID(), networkInviteString, null);

            if (response.isSuccessful()) {
                SelrofenStatus status2 = new SelrofenStatus(1);
                byte[] result = response.body().bytes();
                inviteResult = SelrofenNetworkManagement.activeSessionGetNetworkInvitesResult(result, status2);
                networkNameCodeMap.clear();
                if (inviteResult != null && inviteResult.length > 0) {
                    String networkName, networkCode;
                    for (SelrofenNetworkInvite eachInvite : inviteResult) {
                        if (eachInvite != null) {
                            networkName = eachInvite.getName();
                            networkCode = eachInvite.getNetwork();
                            Timber.d("NetworkManagementService::handleInvite() :  networkName = " + networkName + ", networkCode = " + networkCode);
                            // Invites missing a name or a code are skipped. When two invites share
                            // a name, the later one's code replaces the earlier one's.
                            if (networkName != null && networkCode != null) {
                                networkNameCodeMap.put(networkName, networkCode);
                            }
                        }
                    }
                    // The event carries names only. Callers pass a name back to joinNetwork, which
                    // resolves it through the map, and the order follows HashMap iteration rather
                    // than the server's order.
                    ArrayList<String> networkList = new ArrayList<>(networkNameCodeMap.keySet());
                    SelrofenCore.postEvent(new Event(true, OpTypes.GOT_INVITE, networkList));
                }
            }
        } catch (Exception e) {
            ExtensionsKt.logNetworkError(e);
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns every mapped code except the first occurrence of networkCode, or all of them when
     * networkCode is null. For example, a map {A→1, B→2, C→3} with code "2" gives codes 1 and 3,
     * in map order.
     */
    private String[] getRefusals(final String networkCode) {
        Collection<String> networkCodeSet = new ArrayList<>(networkNameCodeMap.values());
        if (networkCode != null) {
            networkCodeSet.remove(networkCode);
        }
        return networkCodeSet.toArray(new String[networkCodeSet.size()]);
    }

    /**
     * Joins the named network while refusing every other invited network, or leaves the current
     * network when the name is empty. Every exit from the method posts a JOIN_NETWORK event.
     */
    private void handleJoinNetwork(final String networkNameToJoin) {
        Timber.d("NetworkManagementService::handleJoinNetwork() : networkNameToJoin: " + networkNameToJoin);

        SelrofenStatus status = new SelrofenStatus(1);
        Session session;
        // If there is no networkNameToJoin and we are in no network, no-op
        if ("0".equals(SelrofenSession.getActiveSession().getSettings().getNetworkID()) && TextUtils.isEmpty(networkNameToJoin)) {
            SelrofenCore.postEvent(new Event(true, OpTypes.JOIN_NETWORK));
            return;
        }

        // If there is a networkNameToJoin, look up the network code for that name, else leave
        String[] pendingRefusals;
        String networkCode;
        // Leaving sends code "0" with no refusals, so any pending invites stay in the map.
        if (TextUtils.isEmpty(networkNameToJoin)) {
            networkCode = "0";
            pendingRefusals = new String[0];
        } else {
            // Grab the network code to access
            networkCode = networkNameCodeMap.get(networkNameToJoin);
            // Generate a list of all the other networks to refuse
            pendingRefusals = getRefusals(networkCode);
        }

        Response response = null;
        try {
            String joinNetworkString = SelrofenNetworkManagement.activeSessionJoinNetworkString(networkCode, pendingRefusals, status);
            Timber.d("NetworkManagementService::handleJoinNetwork() : joinNetworkString from native call = " + joinNetworkString);

            // A null request string skips the request and falls through to the failure event at
            // the end.
            if (joinNetworkString != null) {
                session = SelrofenSession.getActiveSession();
                response = networkClient.performRequest("joinNetwork.php", session.getAppID(), joinNetworkString, null);
                if (response.isSuccessful()) {
                    byte[] result = response.body().bytes();
                    SelrofenAPICode apiResponse = SelrofenNetworkManagement.activeSessionJoinNetworkResult(result);
                    // -1 is logged when parsing returned no API code.
                    int value = apiResponse != null ? apiResponse.getValue() : -1;
                    boolean success = apiResponse != null && !apiResponse.isError();
                    Timber.d("NetworkManagementService::handleJoinNetwork() : Join Network [" + networkNameToJoin + "] server call success:" + success);
                    if (success) {
                        // When leaving, the stored name becomes the empty string and the stored ID
                        // becomes "0".
                        SelrofenSession.getActiveSession().getSettings().setNetworkName(networkNameToJoin);
                        SelrofenSession.getActiveSession().getSettings().setNetworkID(networkCode);
                        // After any successful join or leave, every cached user is flagged for a
                        // profile refetch.
                        for (SelrofenUser user : SelrofenUser.getUserCacheList()) {
                            user.setNetworkID(user.getNetworkID());
                            user.setNeedsProfileUpdate(true);
                            user.save();
                        }

                        // The re-login is started and its result is not observed, so the
                        // JOIN_NETWORK event below is posted without waiting for it.
                        if (!networkCode.equals("0")) {
                            // After joining a real network, log in again
                            Timber.d("Logging in after joining network %s (%s)", networkNameToJoin, networkCode);
                            SelrofenCore.coreContext.getLoginManager().login(new LoginDetails())
                                    .subscribe();
                        }
                        SelrofenCore.postEvent(new Event(true, OpTypes.JOIN_NETWORK));
                        return;
                    } else {
                        Timber.e("Server returned an error: " + value);
                        // The failure event carries the API code, which may be null, so listeners
                        // can read the server's reason.
                        SelrofenCore.postEvent(new Event(false, OpTypes.JOIN_NETWORK, apiResponse));
                        return;
                    }
                }
            }
        } catch (Exception e) {
            ExtensionsKt.logNetworkError(e);
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignore) {
            }
        }
        // Reached when no request string was built, when the HTTP call was unsuccessful, or when
        // an exception was caught.
        SelrofenCore.postEvent(new Event(false, OpTypes.JOIN_NETWORK));
    }

    /**
     * Refuses every network code currently in the map and reports the outcome as a single
     * REFUSE_NETWORK event. When the map is empty, an empty array is passed to the request
     * builder.
     */
    private void handleRefuseNetwork() {
        Timber.i("NetworkManagementService::handleRefuseNetwork()");
        boolean succeeded = false;

        Session session;
        String refuseNetworkString;
        SelrofenStatus status = new SelrofenStatus(1);
        Response response = null;
        String[] networkCodeList = getRefusals(null);
        try {
            refuseNetworkString = SelrofenNetworkManagement.activeSessionRefuseNetworkString(networkCodeList, status);
            Timber.d("NetworkManagementService::handleRefuseNetwork() : refuseNetworkString from native call = " + refuseNetworkString);

            if (refuseNetworkString != null) {
                session = SelrofenSession.getActiveSession();
                response = networkClient.performRequest("refuseNetwork.php", session.getAppID(), refuseNetworkString, null);
                if (response.isSuccessful()) {
                    byte[] result = response.body().bytes();
                    SelrofenAPICode apiCode = SelrofenNetworkManagement.activeSessionRefuseNetworkResult(result);
                    Timber.d("code value: " + (apiCode != null ? apiCode.getValue() : -1));
                    succeeded = apiCode != null && !apiCode.isError();
                    if (succeeded) {
                        // Only the network name is cleared; the network ID and the invite map are
                        // left unchanged.
                        SelrofenSession.getActiveSession().getSettings().setNetworkName(null);
                    }

                    Timber.d("NetworkManagementService::handleRefuseNetwork() : Refuse Network server call " + (succeeded ? "Success" : "Fail"));
                }
            }
        } catch (Exception e) {
            ExtensionsKt.logNetworkError(e);
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignore) {
            }
            // Posted from finally, so it fires on success, on an HTTP failure and on a caught
            // exception alike. succeeded stays false unless a parsed code came back that was not
            // an error.
            SelrofenCore.postEvent(new Event(succeeded, OpTypes.REFUSE_NETWORK));
        }
    }

    /**
     * The result posted by the handlers. availableNetworkNames is set only for GOT_INVITE, and
     * apiCode only for a join that the server rejected.
     */
    public static class Event {
        public boolean success;
        public OpTypes opType;
        public List<String> availableNetworkNames;
        public SelrofenAPICode apiCode;

        public Event(boolean success, OpTypes opType) {
            // The cast selects the list constructor over the API-code one, because a bare null
            // would be ambiguous between them.
            this(success, opType, (List<String>)null);
        }

        public Event(boolean success, OpTypes opType, SelrofenAPICode apiCode) {
            this(success, opType, (List<String>)null);
            this.apiCode = apiCode;
        }

        public Event(boolean success, OpTypes opType, List<String> networkNames) {
            this.success = success;
            this.opType = opType;
            this.availableNetworkNames = networkNames;
        }
    }
}
