/*
 * Holds a dashboard header row's title text and clear-all button, each found by its id through
 * kotterknife's bindView when first read.
 */
package com.selrofen.enterprise.dashboard.adapter

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import kotterknife.bindView

open class DashboardHeaderModelViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
  val headerText: TextView by bindView(R.id.headerText)
  val clearAllButton: Button by bindView(R.id.clearAllButton)
}
