/*
 * Holds a search query row; unlike optional bindings, bindView fails on access when query_text is
 * missing.
 */
package com.selrofen.enterprise.search.viewholder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.R

import kotterknife.bindView

class SearchQueryViewHolder(layout: View): RecyclerView.ViewHolder(layout) {
    val queryText: TextView by bindView(R.id.query_text)
}
