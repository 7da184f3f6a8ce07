/*
 * Delegate for ConsolidatedSearchAdapter that shows SearchQuery items as rows and reports a tapped
 * row's query text to the SearchResultInteractor.
 */
package com.selrofen.enterprise.search.adapter.delegates

import android.view.ViewGroup

import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.search.SearchResultInteractor
import com.selrofen.enterprise.search.adapter.ConsolidatedSearchAdapter
import com.selrofen.enterprise.search.viewholder.SearchQueryViewHolder
import com.selrofen.enterprise.util.inflate
import com.selrofen.search.SearchQuery

class SearchQueryAdapter(searchAdapter: ConsolidatedSearchAdapter,
                         private val searchResultInteractor: SearchResultInteractor) :
    DelegateAdapter<SearchQueryViewHolder, SearchQuery>(searchAdapter) {
    override fun onCreateViewHolder(parent: ViewGroup): SearchQueryViewHolder {
        return SearchQueryViewHolder(parent.inflate(R.layout.layout_search_query_item))
    }

    override fun onBindViewHolder(holder: SearchQueryViewHolder, item: SearchQuery,
                                  payload: List<Any>) {
        holder.queryText?.text = item.query

        // The listener is set on every bind, so a recycled row always reports the item it now
        // shows; payloads are ignored and each bind rewrites the text.
        holder.itemView.setOnClickListener {
            searchResultInteractor.selectSearchQuery(item.query)
        }
    }
}
