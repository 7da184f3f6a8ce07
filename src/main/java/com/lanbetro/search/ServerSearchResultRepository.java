/*
 * Searches the server directory for users matching a query and maps each returned DirectoryUser to
 * a SearchResult. performSearch makes a blocking REST call on the caller's thread. An optional
 * Callback, held through a weak reference, is told when a network search starts and ends.
 * submitQuery emits an empty list before the results from the base class.
 */
package com.lanbetro.search;

import android.text.TextUtils;

import com.lanbetro.selrofen.SelrofenUserVerificationStatus;
import com.selrofen.networking.NetworkClient;
import com.selrofen.networking.model.DirectorySearchRequest;
import com.selrofen.networking.model.DirectorySearchResponse;
import com.selrofen.networking.model.DirectoryUser;
import com.selrofen.search.SearchResult;
import com.selrofen.search.SearchResultRepository;
import com.selrofen.session.SessionManager;
import com.selrofen.util.ExtensionsKt;

import io.reactivex.rxjava3.core.Observable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import timber.log.Timber;

public class ServerSearchResultRepository extends SearchResultRepository {

    private NetworkClient networkClient;
    private SessionManager sessionManager;
    /**
     * Weak, so this repository does not keep the callback's owner reachable. get() can return null
     * at any time, so each use checks it first.
     */
    private WeakReference<Callback> callback;

    public ServerSearchResultRepository(NetworkClient networkClient, SessionManager sessionManager) {
        Timber.i("Initializing server search repository");
        this.networkClient = networkClient;
        this.sessionManager = sessionManager;
        this.callback = new WeakReference<>(null);
    }

    @Override
    public Observable<List<SearchResult>> submitQuery(String query) {
        // Subscribers receive an empty list before any server results.
        return super.submitQuery(query).startWith(Observable.just(new ArrayList<>()));
    }

    @Override
    protected List<SearchResult> performSearch(String query) {
        ArrayList<SearchResult> searchResultList = new ArrayList<>();
        // If the user is not logged in, or the query is empty or at most two characters ("ab"),
        // returns an empty list with no request and no callbacks. "abc" is the shortest query that
        // searches.
        if (!sessionManager.isLoggedIn() || TextUtils.isEmpty(query) || query.length() <= 2) {
            return searchResultList;
        }
        if (callback.get() != null) {
            callback.get().onSearchStarted();
        }
        try {
            sessionManager.getActiveSession();
            DirectorySearchRequest request = new DirectorySearchRequest(query);
            // blockingGet waits for the response on the current thread.
            DirectorySearchResponse response = networkClient.getSelrofenRestAPI().directorySearch(request).blockingGet();
            List<DirectoryUser> users = response.getUsers();
            for (DirectoryUser user : users) {
                Timber.i("Processing response for user %s", user.getIdHash());
                String firstNameLastName = null;
                // A missing or blank full name becomes null rather than an empty name.
                if (user.getFullName() != null && !StringsKt.isBlank(user.getFullName())) {
                    firstNameLastName = user.getFullName();
                }
                // Starred, blocked, new and recent are set false, there is no image, and the
                // status is UNVERIFIED. Only id, alias, network fields and the bot flag come from
                // the response.
                searchResultList.add(new SearchResult(firstNameLastName,
                        user.getIdHash(),
                        user.getAlias(),
                        0,
                        user.isInNetwork(),
                        user.getNetworkID(),
                        false,
                        false,
                        null,
                        false,
                        false,
                        user.isBot(),
                        SelrofenUserVerificationStatus.UNVERIFIED.getValue()));
            }
        } catch (Exception e) {
            // Any failure is logged, and the results collected before it are returned.
            // onSearchEnded still runs afterwards.
            ExtensionsKt.logNetworkError(e);
        }
        if (callback.get() != null) {
            callback.get().onSearchEnded();
        }
        return searchResultList;
    }

    public void setCallback(Callback callback) {
        this.callback = new WeakReference<>(callback);
    }

    public void removeCallback() {
        // Clears the current reference. A later setCallback replaces it with a new one.
        callback.clear();
    }

    public interface Callback {
        void onSearchStarted();
        void onSearchEnded();
    }

}
