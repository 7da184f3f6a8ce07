/*
 * Binds header models into the unread-header layout of the dashboard list. A bind with no payloads
 * sets everything, while a partial bind rebinds only when some payload list holds TITLE and
 * ignores all other diff actions. Binding sets the text, shows or hides the clear-all button and
 * routes its taps to the click listener.
 */
package com.selrofen.enterprise.dashboard.adapter

import android.content.Context
import android.view.ViewGroup
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.util.inflate
import com.selrofen.enterprise.util.setVisible

class DashboardHeaderModelDelegateAdapter(
  private val context: Context,
  private val clickListener: DashboardHeaderModelClickListener,
  private val dashboardAdapter: DelegateRecyclerAdapter
) : DelegateAdapter<DashboardHeaderModelViewHolder, DashboardHeaderModel>(dashboardAdapter) {

  override fun onCreateViewHolder(parent: ViewGroup): DashboardHeaderModelViewHolder =
    DashboardHeaderModelViewHolder(
      parent.inflate(R.layout.layout_dashboard_unread_header)
    )

  override fun onBindViewHolder(holder: DashboardHeaderModelViewHolder, item: DashboardHeaderModel, payload: List<Any>) {
    if (payload.isEmpty()) {
      bindHeaderTitle(holder, item)
    } else {
      // Each payload is cast to a List of diff actions, so a payload of [[SELECTED]] leaves the
      // header as it was.
      for (action in payload) {
        for (diff in action as List<*>) {

          when(diff) {
            DashboardAdapterDiffAction.TITLE -> {
              bindHeaderTitle(holder, item)
            }
          }
        }
      }
    }
  }


  private fun bindHeaderTitle(holder: DashboardHeaderModelViewHolder, item: DashboardHeaderModel) {
    holder.headerText.text = item.headerText
    holder.clearAllButton.setVisible(item.showClearUnreadButton)
    // Every bind sets a new listener in place of the old one, so a recycled holder does not keep a
    // listener from an earlier bind.
    holder.clearAllButton.setOnClickListener {
      clickListener.onClearAllUnreadMessagesClicked()
    }
  }

}
