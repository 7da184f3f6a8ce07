/*
 * Holds a conversation search result row; both text views bind optionally, so they are null when
 * the layout lacks the id.
 */
package com.selrofen.enterprise.search.viewholder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.R

import kotterknife.bindOptionalView

class ConvoViewHolder(layout: View): RecyclerView.ViewHolder(layout) {
    val convoTitle: TextView? by bindOptionalView(R.id.convoTitle)
    val convoType: TextView? by bindOptionalView(R.id.convoType)
}
