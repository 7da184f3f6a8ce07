/*
 * Finds cached users whose custom name, user name or alias contains the query, matched as typed or
 * case-insensitively, and turns each match into a SearchResult. The user list is sorted with
 * selrofenUserInterfaceComparator before filtering, so results keep that order. The current user
 * is always skipped. refreshSearchResult rebuilds a result from the cached user with the same
 * server id hash, using the same conversion as the search.
 */
package com.lanbetro.search;

import android.text.TextUtils;

import com.lanbetro.selrofen.SelrofenUser;
import com.selrofen.search.SearchResult;
import com.selrofen.search.SearchResultRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class CacheSearchResultRepository extends SearchResultRepository {

    public CacheSearchResultRepository() {
        Timber.i("Initializing cache");
    }

    @Override
    protected List<SearchResult> performSearch(String query) {
        ArrayList userList = SelrofenUser.getUserCacheList();
        List<SearchResult> searchResultList = new ArrayList<>();

        Collections.sort(userList, SelrofenUser.selrofenUserInterfaceComparator);

        for (SelrofenUser user : (ArrayList<SelrofenUser>) userList) {
            boolean userMatchesQuery = false;
            if (user.isSelf()) {
                continue;
            }
            String customName = user.getCustomName();
            // A null name is skipped. Lower-casing both sides lets query "ANN" match "Joanna".
            if (customName != null && (customName.contains(query) || customName.toLowerCase().contains(query.toLowerCase()))) {
                userMatchesQuery = true;
            }
            String userName = user.getUserName();
            if (userName != null && (userName.contains(query) || userName.toLowerCase().contains(query.toLowerCase()))) {
                userMatchesQuery = true;
            }
            String userAlias = user.getUserAlias();
            if (userAlias.contains(query) || userAlias.toLowerCase().contains(query.toLowerCase())) {
                userMatchesQuery = true;
            }
            // String.contains("") is true, so an empty query already matches every non-self user
            // through the checks above.
            if (TextUtils.isEmpty(query) || userMatchesQuery) {
                searchResultList.add(searchResultForUser(user));
            }
        }

        return searchResultList;
    }

    public SearchResult refreshSearchResult(SearchResult searchResultForUser) {
        SelrofenUser user = SelrofenUser.getUserWithServerIDHash(searchResultForUser.getServerIDHash());
        if (user != null) {
            return searchResultForUser(user);
        }
        // Returns the given result unchanged when no cached user has that hash.
        return searchResultForUser;
    }

    private SearchResult searchResultForUser(SelrofenUser selrofenUser) {
        // Copies the user's fields directly and fixes the fourth argument at 1, where server
        // results pass 0.
        return new SearchResult(selrofenUser.getPrimaryName(),
                selrofenUser.getServerIdHash(),
                selrofenUser.getUserAlias(),
                1,
                selrofenUser.isInNetwork(),
                selrofenUser.getNetworkID(),
                selrofenUser.getIsStarred(),
                selrofenUser.isBlocked(),
                selrofenUser.getUserImageRaw(),
                selrofenUser.isNew(),
                selrofenUser.isRecent(),
                selrofenUser.isBot(),
                selrofenUser.getVerificationStatus());
    }

}
