/*
 * Registers a user account on a background IntentService. The static registerUser(Context,
 * details) puts the details into an intent, and onHandleIntent takes them back out, runs the
 * static registration flow and posts the resulting Event. The flow builds or reuses a registration
 * context, applies credentials and offline attempts, then calls server endpoints in order: an
 * optional salt fetch, a registration check, and then account termination, a password change or
 * the final registration. With a non-empty ATO code it goes straight to the final registration.
 * After a successful registration, processRegisteredUser persists keys, creates the database and
 * saves the account, the starting key pair and the username.
 */
package com.lanbetro.networking.requests;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanbetro.R;
import com.lanbetro.SelrofenCore;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.lanbetro.registration.RegistrationDetails;
import com.lanbetro.util.LockoutUtil;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenCryptoIface;
import com.lanbetro.selrofen.SelrofenDBAdapter;
import com.lanbetro.selrofen.SelrofenDBKey;
import com.lanbetro.selrofen.SelrofenDeviceMan;
import com.lanbetro.selrofen.SelrofenEnterpriseRegistrationParams;
import com.lanbetro.selrofen.SelrofenFileCache;
import com.lanbetro.selrofen.SelrofenPasswordChanger;
import com.lanbetro.selrofen.SelrofenRegistrationCtx;
import com.lanbetro.selrofen.SelrofenRegistrationJson;
import com.lanbetro.selrofen.SelrofenRegistrationReceipt;
import com.lanbetro.selrofen.SelrofenSession;
import com.lanbetro.selrofen.SelrofenStatus;
import com.selrofen.networking.NetworkClient;
import com.selrofen.repository.SelrofenKeyPairRepositoryImpl;
import com.selrofen.sdk.SelrofenDevice;
import com.selrofen.util.ExtensionsKt;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.SSLException;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Intent service that handles registering of a user
 */
public class RegistrationService extends IntentService {

    //region Fields
    private static final String EXTRA_REGISTRATION_DETAILS = "registrationDetails";

    /**
     * Preferences key under which processRegisteredUser stores the username exactly as supplied,
     * not lowercased like the copies sent to the server.
     */
    public static final String PREF_ACCOUNT_USERNAME = "accountUsername";
    //endregion Fields

    public RegistrationService() {
        // IntentService uses this name for its worker thread.
        super(RegistrationService.class.getSimpleName());
    }

    /**
     * Starts this service to register a user with the given parameters
     *
     * @param context Application/service context
     * @param details Contains user details
     */
    public static void registerUser(final Context context, final RegistrationDetails details) {
        // Intents reach onHandleIntent one at a time on the worker thread, so repeated calls queue
        // registrations rather than running them in parallel.
        Intent intent = new Intent(context, RegistrationService.class);
        intent.putExtra(EXTRA_REGISTRATION_DETAILS, details);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.i("Registering user");
        // Returns null when the extra is missing, which the static registerUser turns into a
        // failure event and an exception.
        RegistrationDetails data = intent.getParcelableExtra(EXTRA_REGISTRATION_DETAILS);

        // The whole flow, including its blocking network calls, runs synchronously on the worker
        // thread before the event is posted.
        Event event = registerUser(getApplicationContext(), data, SelrofenCore.coreContext.getNetworkClient());
        SelrofenCore.postEvent(event);
    }

    public static Event registerUser(Context context, RegistrationDetails data, NetworkClient networkClient) {
        // A failure event is posted before the throw, so when called from onHandleIntent this is
        // the only event posted and the post after the call never runs.
        if (data == null) {
            Event event = new Event(false, null,
                    context.getString(R.string.api_registration_error_missing_details));
            SelrofenCore.postEvent(event);
            throw new IllegalArgumentException("Must provide EXTRA_REGISTRATION_DETAILS");
        }

        SelrofenRegistrationCtx ctx;
        SelrofenStatus status;

        // Check the device config to see if server keys have been defined - if not, likely defaults are being used
        if (SelrofenCore.getDeviceConfig().exists()) {
            Timber.i("Server configuration exists, updating registration keys");
            SelrofenCryptoIface.cryptoSetServerKeys(SelrofenCore.getDeviceConfig().getRegistrationKeys());
        }

        // Get device salt and description
        SelrofenDevice device = SelrofenCore.coreContext.getDevice();
        byte[] deviceSalt = device.getSalt();
        String deviceDescription = device.getDescription();
        // For example, a description of "Phone" becomes "Phone - debug".
        if (data.useDebugTag()) {
            deviceDescription += " - debug";
        }
        String deviceID = device.getUuid();

        // getAtoCode() must not return null. An empty code builds a new context from the details,
        // and a non-empty code reuses the active context.
        if (data.getAtoCode().isEmpty()) {
            // Lowercasing with Locale.ROOT keeps the username identical whatever the device
            // language, for example avoiding the Turkish dotless i.
            SelrofenEnterpriseRegistrationParams enterpriseParams = new SelrofenEnterpriseRegistrationParams(
                    data.getUsername().toLowerCase(Locale.ROOT),
                    data.getTransactionID(),
                    data.getChallenge()
            );

            // Generate a registration context based on the input parameters
            ctx = new SelrofenRegistrationCtx(
                    deviceID,
                    data.isNewUser(),
                    deviceSalt,
                    data.isSync(),
                    data.isReKey(),
                    enterpriseParams
            );

            // Both branches make the same static update. Its status is checked after the if/else,
            // so a failure in either branch returns the invalid context event.
            status = SelrofenRegistrationCtx.updateRegistration(data.getUsername().toLowerCase(Locale.ROOT), data.getPassword(), "Android",
                    deviceDescription, data.getAtoCode(), data.isChangePassword()
            );
        } else {
            // Get the existing active context.
            ctx = SelrofenRegistrationCtx.getActiveCtx();

            status =
                    SelrofenRegistrationCtx.updateRegistration(data.getUsername().toLowerCase(Locale.ROOT), data.getPassword(), "Android",
                            deviceDescription, data.getAtoCode(), data.isChangePassword()
                    );

            ctx.preRegistrationCheckString();
        }

        if (status.isError()) {
            Timber.e("Error generating registration context: " + status.getValue());
            return new Event(false, data, context.getString(R.string.api_registration_invalid_context));
        }

        // Set the number of offline attempts
        status = SelrofenRegistrationCtx.setOfflineAttempts((int) LockoutUtil.getOfflineAttempts(context));

        if (status.isError()) {
            Timber.e("Error setting offline attempts: " + status.getValue());
            return new Event(false, data, context.getString(R.string.api_registration_invalid_context));
        }

        // Execute the registration check network call
        try {
            SelrofenAPICode apiCode;

            // The same empty ATO code test chooses between the full check sequence and sending the
            // final registration directly.
            if (data.getAtoCode().isEmpty()) { // Regular Account Registration
                // The salt is fetched only for an existing account being synced. New users and
                // non-sync registrations go straight to the registration check.
                if (!data.isNewUser() && data.isSync()) { // Get account salt - registering existing account
                    Timber.i("Fetching existing account salt from the server");
                    SelrofenRegistrationJson saltCheckJson = ctx.preRegistrationCheckGetSaltString();
                    // The registration check endpoint takes the JSON ID and the secure JSON as
                    // separate arguments. The last argument is null here and in every call in this
                    // file.
                    Response response = networkClient.performRequest("registerUserCheck.php", saltCheckJson.jsonID, saltCheckJson.jsonSecure, null);

                    if (!response.isSuccessful()) {
                        Timber.e("Account salt network call failed: %d", response.code());
                        try {
                            // Closing a failed response releases its connection. Any exception
                            // from close is ignored so that the network error event is still
                            // returned.
                            response.close();
                        } catch (Exception ignored) {
                        }
                        return new Event(false, data, context.getString(R.string.api_error_network));
                    }

                    // Get the salt result
                    Timber.i("Processing account salt response");
                    // OkHttp's ResponseBody.bytes() reads the whole body and closes it. The salt
                    // result goes into ctx before the registration check JSON is built below.
                    apiCode = ctx.processRegistrationCheckGetSaltResult(response.body().bytes());

                    if (apiCode.isError()) {
                        Timber.e("Error fetching account salt: " + apiCode.getValue());
                        // Carries the context's remaining invalid attempts so the caller can show
                        // the count left before lockout.
                        return new Event(
                                false,
                                data,
                                context.getString(R.string.api_registration_unable_to_fetch_account),
                                apiCode,
                                ctx.getInvalidAttemptsRemaining()
                        );
                    }
                }

                Timber.i("Generating registration json");
                final SelrofenRegistrationJson registrationCheck = ctx.preRegistrationCheckString();
                Response response = networkClient.performRequest("registerUserCheck.php", registrationCheck.jsonID, registrationCheck.jsonSecure, null);

                if (response.isSuccessful()) {
                    Timber.i("Processing registration server response");
                    apiCode = ctx.processRegistrationCheckResult(response.body().bytes());

                    // Accepted when the check has no error, or when a re-key meets USERNAME_TAKEN.
                    // Any other error code falls through to the checks after this block.
                    if (!apiCode.isError() || (apiCode.getValue() == SelrofenAPICode.USERNAME_TAKEN && data.isReKey())) {
                        Timber.i("Successfully processed registration response");
                        SelrofenRegistrationReceipt registrationInfo = ctx.getRegistrationInfo();

                         // Termination is handled before a password change or a standard
                         // registration, and every path inside it returns.
                         if (data.isTerminateAccount()) {
                            Timber.i("Handling terminate account registration");

                            final String terminateAccountSecureJson = SelrofenDeviceMan.generateTerminateAccountSecureJson(data.getPassword());
                            // If the secure JSON is empty, no request is made and the failure
                            // event carries an empty error message.
                            if (TextUtils.isEmpty(terminateAccountSecureJson)) {
                                 return new Event(false, data);
                            }

                            try {
                                // Uses the active session's app ID as the request identifier,
                                // where the registration calls use the generated JSON ID.
                                response = networkClient.performRequest("doKill.php", SelrofenSession.getActiveSession().getAppID(), terminateAccountSecureJson, null);

                                if (response.isSuccessful()) {
                                    apiCode = SelrofenDeviceMan.processTerminateAccountResponse(response.body().bytes());

                                    // An HTTP failure or an error code falls past this return to
                                    // the termination failure message below.
                                    if (!apiCode.isError()) {
                                         return new Event(true, data);
                                    }
                                } else {
                                    try {
                                        response.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            } catch (Exception e) {
                                // Exceptions here, network or parsing, are handled locally and
                                // never reach the outer catch blocks.
                                ExtensionsKt.logNetworkError(e);
                                return new Event(false, data, context.getString(R.string.api_error_network));
                            }

                            return new Event(false, data, context.getString(R.string.api_terminate_account_failure));
                        }

                        if (data.isChangePassword()) {
                            Timber.i("Handling change password registration");
                            // A password change is attempted only when a new password is given.
                            // Otherwise no request is made and the current storage keys are saved
                            // as they are.
                            if (!TextUtils.isEmpty(data.getNewPassword())) {
                                final String changePasswordSecureJson = SelrofenPasswordChanger.activeSessionInitPasswordChangeString(data.getPassword(), data.getNewPassword());
                                if (TextUtils.isEmpty(changePasswordSecureJson)) {
                                    return new Event(false, data);
                                }

                                try {
                                    response = networkClient.performRequest("doChangePw.php", SelrofenSession.getActiveSession().getAppID(), changePasswordSecureJson, null);

                                    if (response.isSuccessful()) {
                                        String result = new String(response.body().bytes());

                                        // The body must be a plain integer. For example "0"
                                        // becomes code 0, while a non-numeric body throws
                                        // NumberFormatException, which the catch below turns into
                                        // the network error event.
                                        apiCode = new SelrofenAPICode(Integer.valueOf(result));
                                        if (apiCode.isError()) {
                                            Timber.e("Error changing password: " + apiCode.getValue());
                                             return new Event(false, data, apiCode);
                                        }

                                        // Save the new storage keys
                                        boolean success = SelrofenFileCache.saveStorageKeys(context, SelrofenFileCache.exportAccountStorageKeys(data.getNewPassword()));
                                        if (!success) {
                                            Timber.e("Unable to persist updated storage keys");
                                            // A local persistence failure is reported with code -1
                                            // rather than a server code.
                                            return new Event(false, data, new SelrofenAPICode(-1));
                                        }

                                        Timber.i("Finished processing change password registration. Success: " + success);
                                         // success is always true here, because the false case
                                         // returned above.
                                         return new Event(success, data, apiCode);
                                    } else {
                                        try {
                                            response.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                } catch (Exception e) {
                                    ExtensionsKt.logNetworkError(e);
                                }

                                return new Event(false, data, context.getString(R.string.api_error_network));
                            }

                            // Save the existing storage keys, as no changes were made
                            boolean success = SelrofenFileCache.saveStorageKeys(context, ctx.getStorageKeys());
                            Timber.i("Finished processing change password registration. Success: " + success);
                             return new Event(success, data);
                        } else {
                            Timber.i("Processing standard registration");
                            // The final registration JSON comes from the receipt that the
                            // registration check produced in ctx.
                            SelrofenRegistrationJson finalJson = registrationInfo.getJson();
                            response = networkClient.performRequest("registerUser.php", finalJson.jsonID, finalJson.jsonSecure, null);

                            if (response.isSuccessful()) {
                                Timber.i("Network call succeeded, processing response");

                                apiCode = ctx.processRegistrationResult(response.body().bytes());

                                if (!apiCode.isError()) {
                                    Timber.i("Successfully registered user, preparing device");
                                    // Only a clean final result leads to local setup. An error
                                    // code falls through to the ATO and error handling below.
                                    return processRegisteredUser(context, ctx, registrationInfo, data);
                                }
                            } else {
                                Timber.e("Network error while registering user: %d", response.code());
                                try {
                                    response.close();
                                } catch (Exception ignored) {
                                }

                                return new Event(false, data, context.getString(R.string.api_error_network));
                            }
                        }
                    }

                    // Reached with the error code from the check or from the final registration.
                    // An ATO verification request returns the active device descriptions instead
                    // of an error message.
                    if (apiCode.getValue() == SelrofenAPICode.REQUIRES_ATO_VERIFICATION) {
                        ArrayList<String> deviceStrings = getDeviceStrings();
                        return new Event(
                                false,
                                data,
                                apiCode,
                                deviceStrings
                        );
                    } else {
                        Timber.e("Error registering user: " + apiCode.getValue());

                        // Generic failure carrying the server code and the context's remaining
                        // invalid attempts.
                        return new Event(false, data, context.getString(R.string.api_registration_unable_to_process_response), apiCode, ctx.getInvalidAttemptsRemaining());
                    }
                } else {
                    Timber.e("Network error while registering use: %d", response.code());
                    try {
                        response.close();
                    } catch (Exception ignored) {
                    }

                    return new Event(false, data, context.getString(R.string.api_error_network));
                }
            } else { // Import Account Registration
                // With an ATO code there is no salt fetch or check round trip. The final JSON from
                // the active context's receipt is sent directly.
                Timber.i("Processing standard registration");
                SelrofenRegistrationReceipt registrationInfo = ctx.getRegistrationInfo();
                SelrofenRegistrationJson finalJson = registrationInfo.getJson();
                Response response = networkClient.performRequest("registerUser.php", finalJson.jsonID, finalJson.jsonSecure, null);

                if (response.isSuccessful()) {
                    Timber.i("Network call succeeded, processing response");

                    apiCode = ctx.processRegistrationResult(response.body().bytes());

                    if (!apiCode.isError()) {
                        Timber.i("Successfully registered user, preparing device");
                        return processRegisteredUser(context, ctx, registrationInfo, data);
                    } else {
                        Timber.e("Error registering user: " + apiCode.getValue());

                        return new Event(false, data, context.getString(R.string.api_registration_unable_to_process_response), apiCode, ctx.getInvalidAttemptsRemaining());
                    }
                } else {
                    Timber.e("Network error while registering user: %d", response.code());
                    try {
                        response.close();
                    } catch (Exception ignored) {
                    }

                    return new Event(false, data, context.getString(R.string.api_error_network));
                }
            }
        } catch (SocketTimeoutException e) {
            Timber.e("Network timed out while registering user: %s", e.getMessage());
            ExtensionsKt.logNetworkError(e);
            return new Event(false, data, context.getString(R.string.api_error_network_timed_out));
        } catch (SSLException | UnknownHostException e) {
            Timber.e("Network error while registering user: %s", e.getMessage());
            ExtensionsKt.logNetworkError(e);
            return new Event(false, data, context.getString(R.string.api_error_network));
        } catch (Exception e) {
            ExtensionsKt.logNetworkError(e);
            Timber.e("Unknown error while registering user");
            return new Event(false, data, context.getString(R.string.api_registration_error_generic));
        }
    }

    /**
     * Builds up to two display strings from the last registration response's "active_devices"
     * array. For example, [{platform:"iphone",deviceCount:2},{platform:"mac",deviceCount:1}] gives
     * ["iPhone","macOS"], and a single {platform:"android",deviceCount:3} gives ["Android"].
     * Without the array the list is empty.
     */
    private static ArrayList<String> getDeviceStrings() {
        String responseJSON = SelrofenRegistrationCtx.selrofenRegistrationGetResponseJSON();
        ArrayList<String> list = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(responseJSON);
            if (json.has("active_devices")) {
                JSONArray arrayResponse = json.getJSONArray("active_devices");
                String prefix = "";
                String devices = "";
                int totalCount = 0;
                for (int i = 0; i < arrayResponse.length(); i++) {
                    // Only the first two device entries are read.
                    if (i == 2) break;

                    JSONObject device = arrayResponse.getJSONObject(i);

                    // An entry without deviceCount counts as 0 and leaves the running total
                    // unchanged.
                    int count = 0;
                    if (device.has("deviceCount")){
                        count = device.getInt("deviceCount");
                        totalCount += count;
                    }
                    if (device.has("platform")) {
                        String platform = device.getString("platform");
                        // Known server platform keys map to display names, and any other value
                        // becomes an empty string.
                        switch (platform) {
                            case "iphone":
                                platform = "iPhone";
                                break;
                            case "android":
                                platform = "Android";
                                break;
                            case "mac":
                                platform = "macOS";
                                break;
                            case "linux":
                                platform = "Linux";
                                break;
                            case "windows":
                                platform = "Windows";
                                break;
                            default:
                                platform = "";
                                break;

                        }

                        // For the first entry the running total equals its own count, so its
                        // platform becomes the prefix. A later entry with a positive count raises
                        // the total past its own count and goes into devices.
                        if (totalCount == count) {
                            prefix = platform;
                        } else {
                            devices = platform;
                        }
                    }
                }

                // A non-empty prefix alone gives one element. Otherwise both strings are added,
                // even when either is empty.
                if(!prefix.isEmpty() && devices.isEmpty()) {
                    list.add(prefix);
                } else {
                    list.add(prefix);
                    list.add(devices);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Sets up local state after the server accepts the registration, stopping at the first
     * failure. The database key comes from the saved storage keys, and the database is initialized
     * before the key pair repository takes its handle.
     */
    private static Event processRegisteredUser(Context context, SelrofenRegistrationCtx ctx, SelrofenRegistrationReceipt registrationReceipt, RegistrationDetails data) {
        byte[] storageKey = ctx.getStorageKeys();

        // Save the storage keys
        if (!SelrofenFileCache.saveStorageKeys(context, storageKey)) {
            return new Event(false, data, context.getString(R.string.api_registration_writing_keys));
        }

        // Generate the database key
        String dbKey = SelrofenDBKey.getKeyUsingPassword(data.getPassword(), storageKey);
        if (TextUtils.isEmpty(dbKey)) {
            return new Event(false, data, context.getString(R.string.api_registration_generate_db_key));
        }

        // Initialize the Selrofen database
        if (!SelrofenCore.coreContext.getDatabaseAdapter().initializeDB(dbKey)) {
            return new Event(false, data, context.getString(R.string.api_registration_unable_to_create_database));
        }

        registrationReceipt.getAccount().save();

        // Store the starting key pair in the db
        new SelrofenKeyPairRepositoryImpl(SelrofenDBAdapter.getDatabase()).saveKeyPair(registrationReceipt.getStartingKeyPair());

        // Save the account username to preferences
        SharedPreferencesHelper.getDefaultSharedPreferences(context).edit()
                .putString(PREF_ACCOUNT_USERNAME, data.getUsername()).apply();

        final Event event = new Event(true, data);
        // The recovery key is attached only on this path, so every other event leaves it null.
        event.recoveryKey = ctx.getRecoveryKey();

        return event;
    }

    /**
     * Result of one registration attempt, returned by the static flow and posted to listeners by
     * the service.
     */
    public static class Event {

        public boolean success;
        public RegistrationDetails details;
        public SelrofenAPICode apiCode;
        public String errorMessage;
        /**
         * -1 means no attempt count is known. Only the five-argument constructor sets a real
         * value, from the registration context.
         */
        public int attemptsRemaining = -1;
        public byte[] recoveryKey;
        public ArrayList<String> deviceStrings;

        /**
         * The other constructors delegate here, except the device-strings one.
         */
        public Event(boolean success, RegistrationDetails details, String errorMessage, SelrofenAPICode apiCode, int attemptsRemaining) {
            this.success = success;
            this.details = details;
            this.errorMessage = errorMessage;
            this.apiCode = apiCode;
            this.attemptsRemaining = attemptsRemaining;
        }

        public Event(boolean success, RegistrationDetails details, String errorMessage) {
            this(success, details, errorMessage, null, -1);
        }

        /**
         * Used for server code results, with an empty error message.
         */
        public Event(boolean success, RegistrationDetails details, SelrofenAPICode apiCode) {
            this(success, details, "", apiCode, -1);
        }

        /**
         * Used for ATO verification. It leaves errorMessage null and attemptsRemaining at its -1
         * default, where the other constructors set an empty string or a message.
         */
        public Event(boolean success, RegistrationDetails details, SelrofenAPICode apiCode, ArrayList<String> deviceStrings) {
            this.success = success;
            this.details = details;
            this.apiCode = apiCode;
            this.deviceStrings = deviceStrings;
        }

        /**
         * Gives an empty error message, used both for success and for failures where only the flag
         * matters.
         */
        public Event(boolean success, RegistrationDetails details) {
            this(success, details, "");
        }
    }
}
