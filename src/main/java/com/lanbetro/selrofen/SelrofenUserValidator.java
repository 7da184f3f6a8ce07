/*
 * Asks the server, through getUserInfo.php, for current signing keys and per-app public keys of a
 * set of users, or for a single user found by a search term. One constructor fills the users map
 * from invitees and optional member keys; the other stores a search term and leaves the map empty.
 * makeServerCall builds the request from that state, encrypts its JSON with the active session key
 * and sends it, and processServerResponse hands the reply, the same map and the search term to
 * SelrofenUserValidatorMultiThread for parsing.
 */
package com.lanbetro.selrofen;

import android.text.TextUtils;
import android.util.Patterns;

import com.lanbetro.SelrofenCore;
import com.lanbetro.interfaces.SelrofenUserInterface;
import com.selrofen.di.SelrofenCoreContext;
import com.selrofen.networking.NetworkClient;
import com.selrofen.networking.model.GetUserInfoApp;
import com.selrofen.networking.model.GetUserInfoApps;
import com.selrofen.networking.model.GetUserInfoRequest;
import com.selrofen.networking.model.GetUserInfoTarget;
import com.selrofen.sdk.SelrofenCipher;
import com.selrofen.session.Session;
import com.selrofen.utils.Base64Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

import timber.log.Timber;

/**
 * Used to check to see if players being invited to a room have updated
 * public/private keys and new apps that are associated to them.
 */
public class SelrofenUserValidator {

    /**
     * Hashmap of users we need to validate
     */
    protected HashMap<String,ValidatorUser> users = new HashMap<>();

    private String searchTerm = null;
    private SelrofenAliasType searchTermType = null;

    /**
     * Both flags stay false when the search constructor is used; refresh is sent as the request's
     * 0/1 refresh field and getUserSigningKey forces a signing-key request for every user.
     */
    private boolean refresh;
    private boolean getUserSigningKey;

    public SelrofenUserValidator(String searchTerm, SelrofenAliasType searchTermType)
    {
        // searchTermType is dereferenced for logging, so a null type throws here.
        Timber.d("Creating new user validator for searching %s", searchTermType.name());

        this.searchTerm = searchTerm;
        this.searchTermType = searchTermType;
    }

    /**
     * Creates SelrofenUserValidator object and adds the Selrofen Users to
     * our hashmap for evaluation.
     *
     * @param invitees list of players we will be inviting to the room
     */
    public SelrofenUserValidator(SelrofenUser[] invitees, SelrofenMemberKeys[] memberKeys, boolean refresh, boolean getUserSigningKey, boolean allowKeySwap) {

        Timber.d("Creating new user validator with args: refresh: %b, getSigningKey: %b, allowKeySwap: %b", refresh, getUserSigningKey, allowKeySwap);

        this.refresh = refresh;
        this.getUserSigningKey = getUserSigningKey;

        // When memberKeys is non-empty it is read by the same index as invitees, so it must be at
        // least as long and in the same order; otherwise every memberKey is null.
        for (int i = 0; i < invitees.length; i++)
        {
            SelrofenUser user = invitees[i];
            ValidatorUser validatorUser;
               if (memberKeys != null && memberKeys.length > 0) {
                   validatorUser = new ValidatorUser(user, memberKeys[i].getUserSigningKey());
               } else {
                   validatorUser = new ValidatorUser(user, null);
               }
               // Users are keyed by server ID hash, so a repeated invitee replaces the earlier
               // entry.
               users.put(user.getServerIdHash(), validatorUser);
        }
    }

    /**
     * Performs the API call to the server to get the latest user info.
     *
     * @return the server response, or null on failure
     */
    public Response makeServerCall (long timeStart) throws Exception {
        // Stays null if building the request or its JSON fails, or if any step throws, so callers
        // must treat null as no response.
        Response result = null;
        try {
            Timber.d("Generating getUserInfo json");

            final SelrofenCoreContext context = SelrofenCore.coreContext;
            final SelrofenCipher cipher = context.getCipher();
            final NetworkClient nc = context.getNetworkClient();
            final Session session = context.getSessionManager().getActiveSession();

            // The caller is validated only when the active session's username hash is a key in
            // users, and search mode is chosen by whether searchTerm is non-empty; invitee-built
            // validators have a null term and take the per-user branch.
            GetUserInfoRequest requestObject = generateRequestObject(
                    session,
                    cipher,
                    users.containsKey(session.getUsernameHash()),
                    !TextUtils.isEmpty(searchTerm)
            );

            String cipherText = null;
            String requestJson = null;
            requestJson = requestObject != null ? nc.convertRequestToJson(requestObject, GetUserInfoRequest.class, true) : null;

            if (requestJson != null)
            {
                // The JSON is encrypted with the session key and Base64-encoded before being
                // passed to performRequest with the session's app ID.
                byte[] data = context.getCipher().cipherSessionData(requestJson, session.getSessionKey());
                cipherText = Base64Utils.toBase64String(data);

                // set request data and fire away
                Timber.d("Created getUserInfo JSON: %s", requestJson);
                Timber.d("Benchmark getUserInfo.php Query Build total time:" + (System.currentTimeMillis() - timeStart));

                result = nc.performRequest(
                        "getUserInfo.php",
                        session.getAppID(),
                        cipherText,
                        null
                );
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
        return result;
    }

    /**
     * Create getUserInfo request object specific to user validator needs
     *
     * @return request object or null on failure
     */
    private GetUserInfoRequest generateRequestObject(final Session session, final SelrofenCipher cipher, final boolean validateCaller, final boolean isSingleUserSearch) {
        try {
            Timber.d("Generating getUserInfo json");

            final List<GetUserInfoTarget> targets = new ArrayList<>();
            // Search mode sends exactly one target: the term hashed as a username when its type is
            // SELROFEN_USERNAME_ALIAS, otherwise with the external hash, tagged with its alias
            // type value.
            if (isSingleUserSearch) {
                int searchTerm_type = searchTermType.getValue();
                String searchTerm_hash = searchTermType == SelrofenAliasType.SELROFEN_USERNAME_ALIAS ?
                        cipher.generateUsernameHash(searchTerm) :
                        cipher.generateExternalHash(searchTerm);

                // For an email-shaped term the part after '@' goes in the last field, so name@host
                // sends host; other terms send an empty string.
                if (Patterns.EMAIL_ADDRESS.matcher(searchTerm).matches()) {
                    targets.add(new GetUserInfoTarget(searchTerm_hash, searchTerm_type, 1, 1, new GetUserInfoApps(), searchTerm.split("@")[1]));
                } else {
                    targets.add(new GetUserInfoTarget(searchTerm_hash, searchTerm_type, 1, 1, new GetUserInfoApps(), ""));
                }

            } else {
                for (final ValidatorUser validatorUser : users.values()) {
                    final SelrofenUserInterface user = validatorUser.user;
                    // A signing key is asked for when the constructor forced it, when the stored
                    // key is null or empty, or when verification FAILED; a VERIFIED user with a
                    // stored key and getUserSigningKey false sends 0.
                    final boolean userSigningKeyNeeded = getUserSigningKey || user.getUserSigningKey() == null || user.getUserSigningKey().length == 0 || user.getUserVerificationStatus() == SelrofenUserVerificationStatus.FAILED;
                    // Invitee targets always use the username alias type, whatever the user's
                    // alias looks like.
                    int targetType = SelrofenAliasType.SELROFEN_USERNAME_ALIAS.getValue();
                    final List<GetUserInfoApp> apps = new ArrayList<>();
                    // check if we need a new update public key for each app
                    for (final SelrofenApp app : user.getApps()) {
                        // An app's public key is requested when either its user-signing-key
                        // signature or its PublicKey2Secure is null or empty; an app with both
                        // present sends false.
                        boolean publicKeyNeeded = app.getUserSigningKeySig() == null ||
                                (app.getUserSigningKeySig() != null && app.getUserSigningKeySig().length == 0) ||
                                app.getPublicKey2Secure() == null ||
                                (app.getPublicKey2Secure() != null && app.getPublicKey2Secure().length == 0);
                        apps.add(new GetUserInfoApp(
                                app.getServerAppID(),
                                publicKeyNeeded
                        ));
                    }

                    final GetUserInfoApps reqApps = new GetUserInfoApps(apps);
                    String userAlias = user.getUserAlias();
                    // The alias picks the last field: null for "Unknown", the domain after '@' for
                    // an email, and an empty string otherwise; a null alias throws here and the
                    // catch below returns null.
                    if (userAlias.equals("Unknown")) {
                        targets.add(new GetUserInfoTarget(
                                user.getServerIdHash(),
                                targetType,
                                userSigningKeyNeeded ? 1 : 0,
                                0,
                                reqApps,
                                null
                        ));
                    } else if (Patterns.EMAIL_ADDRESS.matcher(userAlias).matches()) {
                        targets.add(new GetUserInfoTarget(
                                user.getServerIdHash(),
                                targetType,
                                userSigningKeyNeeded ? 1 : 0,
                                0,
                                reqApps,
                                userAlias.split("@")[1]
                        ));
                    } else {
                        targets.add(new GetUserInfoTarget(
                                user.getServerIdHash(),
                                targetType,
                                userSigningKeyNeeded ? 1 : 0,
                                0,
                                reqApps,
                                ""
                        ));
                    }
                }
            }

            return new GetUserInfoRequest(
                    targets,
                    validateCaller ? 1 : 0,
                    refresh ? 1 : 0
            );
        } catch (Exception ex) {
            // Any failure while building is logged and yields null, which makes makeServerCall
            // skip the network call.
            Timber.e(ex);
        }
        return null;
    }

    // region Data Structures

    /**
     * Container class used as the return value from
     * processServerResponse for a particular user id.
     */
    public static final class UserValidatorResult
    {
        /**
         * success starts false and both maps start empty; addResult keys both maps by the user's
         * server ID hash, so a second result for the same user replaces the first and the two maps
         * keep matching keys. Setters return this for chaining.
         */
        private boolean success = false;
        private HashMap<String, SelrofenUserInterface> users = new HashMap<>();
        private HashMap<String, SelrofenAPICode> errorCodes = new HashMap<>();

        public UserValidatorResult setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public UserValidatorResult addResult(SelrofenUserInterface user, SelrofenAPICode errorCode)
        {
            users.put(user.getServerIdHash(),user);
            errorCodes.put(user.getServerIdHash(),errorCode);
            return this;
        }

        public boolean isSuccess() { return success; }

        public HashMap<String, SelrofenUserInterface> getUsers() {
            return users;
        }

        public HashMap<String, SelrofenAPICode> getErrorCodes() {
            return errorCodes;
        }
    }

    /**
     * Pairs a user with the member signing key taken at the same index of the constructor's
     * memberKeys, or null when none were given.
     */
    public static class ValidatorUser
    {
        public ValidatorUser(SelrofenUserInterface u, byte[] mk)
        {
            user = u;
            memberKey = mk;
        }

        public SelrofenUserInterface user;
        public byte[] memberKey;
    }

    // endregion

    /**
     * Parses server response and handles updating internal users object.
     *
     * @param jsonData from server
     * @return the validation results
     */
    public SelrofenUserValidatorResult[] processServerResponse(byte[] jsonData)
    {
        // A new parser is built on every call and receives this validator's users map itself
        // rather than a copy made here.
        SelrofenUserValidatorMultiThread multi_threader = new SelrofenUserValidatorMultiThread(searchTerm, users);
        return multi_threader.parseServerResponse(jsonData);
    }
}
