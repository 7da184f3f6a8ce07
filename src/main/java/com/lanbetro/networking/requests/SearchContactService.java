/*
 * Looks up a single contact from a search term on IntentService's worker thread and reports the
 * outcome as an Event posted through SelrofenCore.postEvent. findContact puts the term into an
 * intent. onHandleIntent first checks for a local user with that alias. It then sends phone-like
 * terms to searchForPhone, which sends a hashed phone link to the contact-finder REST API, and
 * other terms to searchForFriend, which resolves a username alias through SelrofenUserValidator.
 * Each path either posts a success Event carrying a SearchResult and returns early, or falls
 * through to a failure Event with a not-found message. Users found on the server pass through
 * processFoundUser, except a phone match that is already cached.
 */
package com.lanbetro.networking.requests;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.lanbetro.R;
import com.lanbetro.SelrofenCore;
import com.lanbetro.interfaces.SelrofenUserInterface;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenAliasType;
import com.lanbetro.selrofen.SelrofenSession;
import com.lanbetro.selrofen.SelrofenUser;
import com.lanbetro.selrofen.SelrofenUserValidator;
import com.lanbetro.selrofen.SelrofenUserValidatorResult;
import com.selrofen.networking.model.ContactFinderRequest;
import com.selrofen.networking.model.ContactFinderResponse;
import com.selrofen.networking.model.ContactFinderResult;
import com.selrofen.networking.model.ContactFinderTarget;
import com.selrofen.networking.model.ContactFinderTargetLink;
import com.selrofen.networking.model.ContactFinderTargets;
import com.selrofen.networking.model.LinkIDType;
import com.selrofen.sdk.SelrofenCipher;
import com.selrofen.search.SearchResult;
import com.selrofen.util.ExtensionsKt;

import java.util.ArrayList;

import okhttp3.Response;
import okhttp3.ResponseBody;

import timber.log.Timber;

public class SearchContactService extends IntentService {

    /**
     * Priority given to every SearchResult this service posts, whichever path found the user.
     */
    private static final int PRIORITY_SEARCH = 0x1;
    private static final String EXTRA_SEARCH_TERM = "searchTerm";
    private static final String QUERY_ID = "query1";

    /**
     * Only queues the request; the search runs later on the service's worker thread, and its
     * outcome arrives as an Event, not as a return value.
     */
    public static void findContact(final Context context, final String term) {
        Intent intent = new Intent(context, SearchContactService.class);
        intent.putExtra(EXTRA_SEARCH_TERM, term);
        context.startService(intent);
    }

    /**
     * Posted through SelrofenCore.postEvent as either success with a SearchResult or failure with a
     * message. The result stays null on failure, and errorMessage stays empty on success.
     */
    public static class Event {

        public boolean success = false;
        public String errorMessage = "";
        public SearchResult result;

        public Event(final boolean success, final SearchResult result) {
            this.success = success;
            this.result = result;
        }

        public Event(final boolean success, final String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }
    }

    public SearchContactService() {
        super(SearchContactService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If the intent has no extras, the method returns without posting any Event, so a caller
        // waiting for one gets nothing.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String searchTerm = extras.getString(EXTRA_SEARCH_TERM, null);
            // A null or empty term posts a failure with an empty message rather than the not-found
            // text used by the search paths.
            if (TextUtils.isEmpty(searchTerm)) {
                SelrofenCore.postEvent(new Event(false, ""));
                return;
            }

            // Search for an existing alias first
            SelrofenUserInterface user = SelrofenUser.getUserWithAlias(searchTerm);
            // A locally known alias answers the search with no network call; the user is not saved
            // again or flagged for backup here.
            if (user != null) {
                SearchResult result = new SearchResult(user.getPrimaryName(), user.getServerIdHash(), user.getUserAlias(), PRIORITY_SEARCH, user.isInNetwork(), user.getNetworkID(),
                                                       user.getIsStarred(), user.isBlocked(), user.getUserImageRaw(), user.isNew(), user.isRecent(), user.isBot(),
                                                       user.getVerificationStatus());
                SelrofenCore.postEvent(new Event(true, result));
                return;
            }

            // Patterns.PHONE decides the route: for example "5550100" matches and goes to
            // searchForPhone, while "alice" contains letters, does not match, and goes to
            // searchForFriend.
            if (Patterns.PHONE.matcher(searchTerm).matches()) {
                searchForPhone(searchTerm);
            } else {
                searchForFriend(searchTerm);
            }
        }

    }

    /**
     * Every branch that does not return a success Event ends at the single failure post at the
     * bottom: a non-zero API code, an empty result list, a user that cannot be created or found,
     * or any exception.
     */
    private void searchForPhone(final String phone) {
        SelrofenCipher cipher = SelrofenCore.coreContext.getCipher();
        try {

            SelrofenSession.getActiveSession();

            ArrayList<ContactFinderTargetLink> links = new ArrayList<>();
            // The link carries the cipher's external hash of the phone, tagged as a PHONE
            // identifier, not the phone string itself.
            links.add(new ContactFinderTargetLink(cipher.generateExternalHash(phone), LinkIDType.PHONE));

            ArrayList<ContactFinderTarget> targetList = new ArrayList<>();
            targetList.add(new ContactFinderTarget("id", links));

            ContactFinderTargets targets = new ContactFinderTargets(targetList);
            ContactFinderRequest request = new ContactFinderRequest(targets, true);
            // blockingGet waits for the REST call on this worker thread; a thrown error lands in
            // the catch below and becomes a not-found failure.
            ContactFinderResponse response = SelrofenCore.coreContext.getNetworkClient()
                    .getSelrofenRestAPI()
                    .findContacts(request)
                    .blockingGet();

            if (response.getApiCode() == 0) {
                // Only the first result is used, even if the server returns several.
                if (!response.getResults().isEmpty()) {
                    ContactFinderResult firstResult = response.getResults().get(0);
                    // Picks the name in the order username, then username alias, then the searched
                    // phone; e.g. a result with no username and alias "bob" yields "bob", and one
                    // with neither yields the phone string.
                    String username = firstResult.getUsername() != null ? firstResult.getUsername() : firstResult.getUsernameAlias() != null ? firstResult.getUsernameAlias() : phone;
                    Timber.d("Found user: %s", username);

                    boolean userExists = false;
                    // A linear scan of the user cache by server id hash decides whether to create
                    // a new user or reuse the cached one.
                    for (SelrofenUser aUser : SelrofenUser.getUserCacheList()) {
                        if (aUser.getServerIdHash().equals(firstResult.getIdHash())) {
                            userExists = true;
                            break;
                        }
                    }

                    if (!userExists) {

                        SelrofenUser selrofenUser = SelrofenUser.createUserFromInfo(firstResult.getIdHash(), username);
                        if (selrofenUser != null) {
                            // Only a newly created user is saved and sets the contact backup flag;
                            // the cached-user branch below skips this.
                            processFoundUser(selrofenUser);

                            SearchResult searchResult = new SearchResult(selrofenUser.getPrimaryName(), selrofenUser.getServerIdHash(), selrofenUser.getUserAlias(), PRIORITY_SEARCH, selrofenUser.isInNetwork(), selrofenUser.getNetworkID(),
                                                                         selrofenUser.getIsStarred(), selrofenUser.isBlocked(), selrofenUser.getUserImageRaw(), selrofenUser.isNew(), selrofenUser.isRecent(), selrofenUser.isBot(),
                                                                         selrofenUser.getVerificationStatus());
                            SelrofenCore.postEvent(new Event(true, searchResult));
                            return;
                        } else {
                            Timber.d("Unable to create user from Contact Finder result: %s", firstResult.toString());
                            Timber.e("Unable to create user from Contact Finder result");
                        }
                    } else {
                        // Looks the user up again by id hash to get the cached instance; a null
                        // here still ends in the failure Event.
                        SelrofenUser selrofenUser = SelrofenUser.getUserWithServerIDHash(firstResult.getIdHash());
                        if (selrofenUser != null) {
                            SearchResult searchResult = new SearchResult(selrofenUser.getPrimaryName(), selrofenUser.getServerIdHash(), selrofenUser.getUserAlias(), PRIORITY_SEARCH, selrofenUser.isInNetwork(), selrofenUser.getNetworkID(),
                                                                         selrofenUser.getIsStarred(), selrofenUser.isBlocked(), selrofenUser.getUserImageRaw(), selrofenUser.isNew(), selrofenUser.isRecent(), selrofenUser.isBot(),
                                                                         selrofenUser.getVerificationStatus());
                            SelrofenCore.postEvent(new Event(true, searchResult));
                            return;
                        } else {
                            Timber.d("Unable to retrieve existing user from Contact Finder result: %s", firstResult.toString());
                            Timber.e("Unable to retrieve existing user from Contact Finder result");
                        }
                    }
                } else {
                    Timber.e("Unable to find user for phone number");
                }
            } else {
                // SelrofenAPICode turns the numeric code into a readable string for the log, using
                // this service as the context.
                Timber.e("Server returned an error: %s", new SelrofenAPICode(response.getApiCode()).toString(this));
            }
        } catch (Exception ex) {
            ExtensionsKt.logNetworkError(ex);
        }

        // The not-found message includes the searched phone, so the caller sees the term it sent.
        SelrofenCore.postEvent(new Event(false, getString(R.string.api_search_user_not_found, phone)));
    }

    /**
     * Resolves a username alias through SelrofenUserValidator, using only the first result.
     */
    private void searchForFriend(final String friend) {
        Response response = null;
        try {
            // The term is checked only as a username alias; terms matching the phone pattern are
            // handled by searchForPhone instead.
            SelrofenUserValidator userValidator = new SelrofenUserValidator(friend, SelrofenAliasType.SELROFEN_USERNAME_ALIAS);
            response = userValidator.makeServerCall(0L);

            ResponseBody body = response.body();

            // Only a successful HTTP response is parsed; a failed one has its body closed and
            // falls through to the not-found failure.
            if (response.isSuccessful()) {
                SelrofenUserValidatorResult[] results;

                // Get user info from resulting JSON
                results = userValidator.processServerResponse(body.bytes());

                if (results != null && results.length > 0) {
                    SelrofenUserValidatorResult result = results[0];

                    // The legacy-not-migrated code is checked before isError, so that case gets
                    // its own message and returns instead of the generic not-found text.
                    if (result.getAPICode().getValue() == SelrofenAPICode.LEGACY_USER_NOT_MIGRATED) {
                        SelrofenCore.postEvent(new Event(false, getString(R.string.api_search_legacy_user_not_migrated, friend)));
                        return;
                    }

                    if (!result.getAPICode().isError()) {
                        SelrofenUserInterface user = result.getUser();
                        // A result with no error but no user still falls through to the not-found
                        // failure.
                        if (user != null) {
                            processFoundUser(user);

                            SearchResult sr = new SearchResult(user.getPrimaryName(), user.getServerIdHash(), user.getUserAlias(), PRIORITY_SEARCH, user.isInNetwork(), user.getNetworkID(),
                                                               user.getIsStarred(), user.isBlocked(), user.getUserImageRaw(), user.isNew(), user.isRecent(), user.isBot(), user.getVerificationStatus());
                            SelrofenCore.postEvent(new Event(true, sr));
                            return;
                        }
                    }
                }
            } else {
                // Make sure to close the response. We are done here.
                if (body != null) {
                    body.close();
                }
            }

        } catch (Exception ex) {
            ExtensionsKt.logNetworkError(ex);
        }
        SelrofenCore.postEvent(new Event(false, getString(R.string.api_search_user_not_found, friend)));
    }

    /**
     * Saves the user, then sets the contact-backup flag on the active session's settings; it needs
     * an active session, and an exception here lands in the calling search's catch and becomes a
     * failure Event.
     */
    private void processFoundUser(final SelrofenUserInterface user) {
        user.save();
        // Set flag to indicate user data needs to be backed up
        SelrofenSession.getActiveSession().getSettings().setNeedsContactBackup(true);
    }
}
