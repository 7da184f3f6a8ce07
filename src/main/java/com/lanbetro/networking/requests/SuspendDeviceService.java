/*
 * Asks the server to suspend one device as a JobIntentService job and posts an Event with the
 * outcome through SelrofenCore.postEvent. suspendDevice enqueues the device as an extra, and
 * onHandleWork reads it back and uses the active session's network client.
 * SelrofenCore.enableNewDeviceManager picks the route: a REST SuspendDeviceRequest by app ID, or a
 * secure JSON built by SelrofenDeviceMan and sent with REQUEST_SUSPEND_DEVICE. On either route the
 * device is removed from the session's device manager only after the server reports success, and
 * that success Event carries the device.
 */
package com.lanbetro.networking.requests;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.lanbetro.SelrofenCore;
import com.lanbetro.selrofen.SelrofenDevice;
import com.lanbetro.selrofen.SelrofenDeviceMan;
import com.lanbetro.selrofen.SelrofenSession;
import com.selrofen.networking.NetworkClient;
import com.selrofen.networking.model.SuspendDeviceRequest;
import com.selrofen.networking.model.SuspendDeviceResponse;
import com.selrofen.session.Session;
import com.selrofen.util.ExtensionsKt;

import okhttp3.Response;

public class SuspendDeviceService extends JobIntentService {

    private static final int JOB_ID = 1020;
    private static final String EXTRA_DEVICE = "device";

    public static void suspendDevice(final Context context, final SelrofenDevice device) {
        Intent intent = new Intent(context, SuspendDeviceService.class);
        // SelrofenDevice travels as a Parcelable extra and is read back with getParcelableExtra.
        intent.putExtra(EXTRA_DEVICE, device);
        enqueueWork(context, SuspendDeviceService.class, JOB_ID, intent);
    }

    /**
     * Success events carry the suspended device; every failure uses the one-argument constructor,
     * which leaves device null.
     */
    public static final class Event {
        public boolean success = false;
        public SelrofenDevice device;

        public Event(boolean success) {
            this.success = success;
        }

        public Event(final boolean success, final SelrofenDevice device) {
            this.success = success;
            this.device = device;
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // A null intent or a missing device posts a failure right away, before any session or
        // network access.
        if (intent == null) {
            SelrofenCore.postEvent(new Event(false));
            return;
        }

        SelrofenDevice device = intent.getParcelableExtra(EXTRA_DEVICE);
        if (device == null) {
            SelrofenCore.postEvent(new Event(false));
            return;
        }

        Session activeSession = SelrofenSession.getActiveSession();
        // Unlike the other services here, this uses the active session's network client rather
        // than the one on coreContext.
        NetworkClient networkClient = activeSession.getNetworkClient();

        Response response = null;
        try {

            if (SelrofenCore.enableNewDeviceManager) {
                SuspendDeviceRequest request = new SuspendDeviceRequest(device.getAppID());
                SuspendDeviceResponse suspendDeviceResponse = networkClient.getSelrofenRestAPI()
                        .suspendDevice(request)
                        .blockingGet();

                // Only API code 0 counts as success; any other code skips the return and reaches
                // the failure post at the end.
                if (suspendDeviceResponse.getApiCode() == 0) {
                    SelrofenSession.getActiveSession().getDeviceManager().removeDevice(device);
                    SelrofenCore.postEvent(new Event(true, device));
                    return;
                }
            } else {

                String suspendJson = SelrofenDeviceMan.getSuspendDeviceSecureJson(device);
                // A null or empty secure JSON fails without contacting the server.
                if (TextUtils.isEmpty(suspendJson)) {
                    SelrofenCore.postEvent(new Event(false));
                    return;
                }

                // No binary blob is sent with this request, hence the null last argument.
                response = networkClient.performRequest(SelrofenRequest.REQUEST_SUSPEND_DEVICE, activeSession.getAppID(), suspendJson, null);
                if (response.isSuccessful()) {
                    // Process response
                    byte[] responseBody = response.body().bytes();
                    if (responseBody == null) {
                        SelrofenCore.postEvent(new Event(false));
                        return;
                    }

                    // SelrofenDeviceMan parses the response bytes; an error result posts a failure
                    // and keeps the device in the list.
                    if (SelrofenDeviceMan.processSuspendDeviceResponse(responseBody).isError()) {
                        SelrofenCore.postEvent(new Event(false));
                        return;
                    }

                    // Remove device from device list and post success event back
                    SelrofenSession.getActiveSession().getDeviceManager().removeDevice(device);
                    SelrofenCore.postEvent(new Event(true, device));
                    return;
                }
            }
        } catch (Exception exception) {
            ExtensionsKt.logNetworkError(exception);
        } finally {
            // Make sure to close the response. We are done here.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignored) {
            }
        }

        // Reached when the REST code is non-zero, the HTTP status is not successful, or an
        // exception was logged above.
        SelrofenCore.postEvent(new Event(false));
    }
}
