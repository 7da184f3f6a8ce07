/*
 * Base RecyclerView holder for saved items. It inflates the given layout without attaching it to
 * the parent, and exposes a required content group plus an optional delete checkbox.
 */
package com.selrofen.enterprise.chat.rooms

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.R

import kotterknife.bindOptionalView
import kotterknife.bindView

abstract class SavedItemViewHolder(parent: ViewGroup, @LayoutRes layout: Int) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(layout, parent, false)
) {
    val savedContent: ViewGroup by bindView(R.id.savedContent)
    val deleteCheckBox: CheckBox? by bindOptionalView(R.id.deleteCheckBox)
}
