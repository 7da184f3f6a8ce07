/*
 * Runs one step of user provisioning on a background IntentService and posts the outcome as an
 * Event. provisionUser(Context, details) packs the details into an Intent; onHandleIntent unpacks
 * them and calls the static worker. For step 0 the worker builds the request from the username and
 * registration token, and for later steps from the invite, transaction, email and phone fields.
 * The reply is decoded into an API code and JSON text, and the Event constructor parses that JSON
 * into a response and optional password requirements. Network and parse failures become
 * unsuccessful Events carrying a localized message rather than thrown exceptions.
 */
package com.lanbetro.networking.requests;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanbetro.R;
import com.lanbetro.SelrofenCore;
import com.lanbetro.registration.ProvisionUserDetails;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenCryptoIface;
import com.lanbetro.selrofen.SelrofenRegistrationCtx;
import com.lanbetro.selrofen.SelrofenRegistrationJson;
import com.lanbetro.selrofen.SelrofenStatus;
import com.lanbetro.selrofen.SelrofenUserProvisionOnPremParams;
import com.lanbetro.selrofen.SelrofenUserProvisionParams;
import com.selrofen.networking.NetworkClient;
import com.selrofen.registration.model.PasswordRequirements;
import com.selrofen.registration.model.ProvisionUserResponse;
import com.selrofen.util.ExtensionsKt;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import okhttp3.Response;

import timber.log.Timber;

/**
 * Service for provision user step
 */
public class ProvisionUserService extends IntentService {

    private static final String EXTRA_PROVISION_DETAILS = "provisioningDetails";

    private NetworkClient networkClient;

    /**
     * The client is fetched once per service instance and handed to the static worker, which takes
     * it as a parameter rather than reading it from the core context.
     */
    public ProvisionUserService() {
        super(ProvisionUserService.class.getSimpleName());
        networkClient = SelrofenCore.coreContext.getNetworkClient();
    }

    public static void provisionUser(final Context context, final ProvisionUserDetails provisioningDetails) {
        Intent i = new Intent(context, ProvisionUserService.class);
        i.putExtra(EXTRA_PROVISION_DETAILS, provisioningDetails);
        // Uses startService, so each call queues one intent, and IntentService handles the intents
        // in turn on its worker thread.
        context.startService(i);
    }

    @WorkerThread
    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        Timber.i("Provisioning user");
        ProvisionUserDetails details = intent.getParcelableExtra(EXTRA_PROVISION_DETAILS);
        // The Event returned by the worker is posted here. The worker posts an event itself only
        // on its null-details path.
        SelrofenCore.postEvent(provisionUser(getApplicationContext(), details, networkClient));
    }

    @WorkerThread
    public static Event provisionUser(Context context, ProvisionUserDetails details, NetworkClient networkClient) {
        // Null details post a failure event and then throw, so onHandleIntent never reaches its
        // own post for that call.
        if (details == null) {
            SelrofenCore.postEvent(new Event(false, details, context.getString(R.string.api_provision_error_missing_details)));
            throw new IllegalArgumentException("Must provide EXTRA_PROVISION_DETAILS");
        }
        try {
            Timber.i("Provisioning step: " + details.getCurrentStep());

            final SelrofenRegistrationJson jsonStruct;
            // Step 0 is the on-premises start. When a device config exists its registration keys
            // are installed first, and then only the username and token are sent.
            if (details.getCurrentStep() == 0) {
                if (SelrofenCore.getDeviceConfig().exists()) {
                    SelrofenCryptoIface.cryptoSetServerKeys(SelrofenCore.getDeviceConfig().getRegistrationKeys());
                }

                SelrofenUserProvisionOnPremParams params = new SelrofenUserProvisionOnPremParams(details.getUsername(), details.getRegistrationToken());
                jsonStruct = SelrofenRegistrationCtx.provisionUserOnPremString(params);
            } else {
                SelrofenUserProvisionParams params = new SelrofenUserProvisionParams.Builder()
                                                      .setStep(details.getCurrentStep())
                                                      .setInviteCode(details.getInviteCode())
                                                      .setTransactionID(details.getTransactionId())
                                                      .setEmail(details.getEmail())
                                                      .setCell(details.getPhoneNumber())
                                                      .setCellAuth(details.getPhoneConfirmation())
                                                      .build();

                jsonStruct = SelrofenRegistrationCtx.provisionUserString(params);
            }
            // The registration struct supplies both the identifier and the body that are passed to
            // the request.
            Response response = networkClient.performRequest("provisionUser.php", jsonStruct.jsonID, jsonStruct.jsonSecure, null);

            if (response.isSuccessful()) {
                byte[] resultBuffer = response.body().bytes();
                SelrofenStatus status = new SelrofenStatus(1);
                // Both holders are handed to provisionUserProcessResult, and resultCode is read
                // afterwards for the server's code.
                SelrofenAPICode resultCode = new SelrofenAPICode(0);
                String json = SelrofenRegistrationCtx.provisionUserProcessResult(resultBuffer, resultCode, status);
                Timber.i("Got apiCode %d for step %d", resultCode.getValue(), details.getCurrentStep());
                Timber.d("Response json: %s", json);
                // An error code yields a failure Event whose message is the code's own text, so no
                // JSON parsing is attempted.
                if (resultCode.isError()) {
                    return new Event(false, details, resultCode.toString(context), resultCode);
                }
                // On success the JSON goes to the Event constructor, which can still flip success
                // to false if the JSON does not parse.
                return new Event(true, details, json, resultCode);
            } else {
                Timber.i("Network error while provisioning user: %d", response.code());
                try {
                    response.close();
                } catch (Exception ignore) {
                }
                return new Event(false, details, context.getString(R.string.api_error_network));
            }
        } catch (SocketTimeoutException e) {
            ExtensionsKt.logNetworkError(e);
            return new Event(false, details, context.getString(R.string.api_error_network_timed_out));
        } catch (SSLException | UnknownHostException e) {
            ExtensionsKt.logNetworkError(e);
            return new Event(false, details, context.getString(R.string.api_error_network));
        } catch (Exception e) {
            ExtensionsKt.logNetworkError(e);
            return new Event(false, details, context.getString(R.string.api_provision_error_generic));
        }
    }

    public static class Event {
        public boolean success;
        public ProvisionUserResponse response;
        public String rawResponse;
        public SelrofenAPICode apiCode;
        public ProvisionUserDetails details;
        /**
         * Stays null unless the response carries a non-empty password-requirements string that
         * parses.
         */
        public PasswordRequirements passwordRequirements = null;

        public Event(boolean success, ProvisionUserDetails details) {
            this(success, details, "", null);
        }

        public Event(boolean success, ProvisionUserDetails details, String message) {
            this(success, details, message, null);
        }

        public Event(boolean success, ProvisionUserDetails details, String message, @Nullable SelrofenAPICode apiCode) {
            this.success = success;
            this.rawResponse = message;
            this.apiCode = apiCode;
            this.details = details;
            // JSON is parsed only for successful events that carry text. For example, the
            // two-argument constructor passes "" and so skips parsing.
            if (success && message != null && !message.isEmpty()) {
                try {
                    Gson gson = new GsonBuilder().create();
                    response = gson.fromJson(rawResponse, ProvisionUserResponse.class);
                    if (response.getPasswordRequirements() != null && !response.getPasswordRequirements().isEmpty()) {
                        // The requirements field is itself a JSON string, so it is decoded in a
                        // second pass.
                        passwordRequirements = gson.fromJson(response.getPasswordRequirements(), PasswordRequirements.class);
                    }
                } catch (Exception e) {
                    Timber.e(e);
                    // Any exception during parsing downgrades the event to a failure and clears
                    // both parsed fields, while rawResponse keeps the original text.
                    this.success = false;
                    response = null;
                    passwordRequirements = null;
                }
            }
        }
    }
}
