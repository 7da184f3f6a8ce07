/*
 * Refreshes the signed-in account's device list on a background worker and reports the outcome
 * through events posted with SelrofenCore.postEvent. fetchAccountInfo starts the service, and
 * onHandleIntent takes one of two request paths chosen by SelrofenCore.enableNewDeviceManager: a
 * blocking REST call whose device list is synced into the session's device manager, or a secure
 * JSON POST whose reply body is handed off for processing. On success either path posts the device
 * manager's active devices, and every other outcome ends in a failure Event with no device list.
 */
package com.lanbetro.networking.requests;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lanbetro.SelrofenCore;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenDevice;
import com.lanbetro.selrofen.SelrofenDeviceMan;
import com.lanbetro.selrofen.SelrofenDeviceManager;
import com.lanbetro.selrofen.SelrofenSession;
import com.selrofen.networking.NetworkClient;
import com.selrofen.networking.model.GetSelfDevicesRequest;
import com.selrofen.networking.model.GetSelfDevicesResponse;
import com.selrofen.session.Session;
import com.selrofen.util.ExtensionsKt;

import java.util.List;

import okhttp3.Response;

import timber.log.Timber;

public class GetAccountInfoService extends IntentService {
    /**
     * Taken from the shared core context when the service object is built, so that context must
     * already be set up before the system creates this service.
     */
    private NetworkClient networkClient;

    public GetAccountInfoService() {
        super(GetAccountInfoService.class.getSimpleName());
        networkClient = SelrofenCore.coreContext.getNetworkClient();
    }

    /**
     * Payload for listeners; devices stays null in failure events built with the one-argument
     * constructor.
     */
    public static final class Event {

        public boolean success = false;
        public List<SelrofenDevice> devices;

        public Event(boolean success_in) {
            success = success_in;
        }

        public Event(boolean success_in, List<SelrofenDevice> devices_in) {
            success = success_in;
            devices = devices_in;
        }
    }

    public static void fetchAccountInfo(Context context) {
        Timber.i("Scheduling get account info service");
        final Intent intent = new Intent(context, GetAccountInfoService.class);
        context.startService(intent);
    }

    /**
     * Runs on the IntentService worker thread, so the blocking blockingGet and performRequest
     * calls stay off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Timber.e("Missing intent");
            final Event event = new Event(false);
            SelrofenCore.postEvent(event);
            return;
        }

        Timber.i("Refreshing account info");

        // Only the two success branches set this; the check at the end turns every other exit,
        // including a caught exception, into a failure event.
        boolean success = false;
        // Stays null on the REST path, so the finally block only closes a response from the legacy
        // request.
        Response response = null;
        try {
            final Session session = SelrofenSession.getActiveSession();
            final SelrofenDeviceManager deviceManager = session.getDeviceManager();
            if(SelrofenCore.enableNewDeviceManager) {
                GetSelfDevicesRequest request = new GetSelfDevicesRequest();
                GetSelfDevicesResponse response1 = networkClient.getSelrofenRestAPI().getSelfAcctInfo(request).blockingGet();
                deviceManager.syncActiveDevices(response1.getDevices());
                final Event event = new Event(true, deviceManager.getActiveDevices());
                SelrofenCore.postEvent(event);
                success = true;
            } else {
                final String json =  SelrofenDeviceMan.getAccountInfoSecureJson();
                response= networkClient.performRequest("getSelfInfo.php", session.getAppID(), json, null);

                if (response.isSuccessful()) {
                    SelrofenAPICode resultCode;

                    // The body is read in full before processing; a null result skips the success
                    // branch and falls through to the failure event.
                    final byte[] responseBodyData = response.body().bytes();
                    if (responseBodyData != null) {
                        resultCode = SelrofenDeviceMan.processAccountInfoResponse(responseBodyData);
                        if (!resultCode.isError()) {
                            success = true;
                            // The event lists the device manager's active devices, not anything
                            // returned by the processing call.
                            final Event event = new Event(true, deviceManager.getActiveDevices());
                            SelrofenCore.postEvent(event);
                        } else {
                            Timber.e("Unable to process response: %d", resultCode.getValue());
                        }
                    }
                }
                else {
                    Timber.e("Server returned an http error: %d", response.code());
                }
            }
        }
        catch (Exception ex) {
            ExtensionsKt.logNetworkError(ex);
        }
        finally {
            // Closing releases the HTTP response; any error while closing is ignored so it cannot
            // change the outcome already decided.
            try {
                if (response != null) {
                    response.close();
                }
            }
            catch (Exception ex){
                // noop
            }
        }

        if (!success) {
            final Event event = new Event(false);
            SelrofenCore.postEvent(event);
        }
    }
}
