package com.selrofen.search;

import java.util.List;

/**
 * Keeps the user's recent search queries.
 */
public interface SearchManager {
    List<SearchQuery> getSearchResults();

    void setSearchResults(List<SearchQuery> results);
}
