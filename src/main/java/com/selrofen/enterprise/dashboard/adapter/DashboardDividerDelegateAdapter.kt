/*
 * Supplies divider rows to the dashboard's delegate adapter. Each holder inflates the divider
 * layout into the parent without attaching it. Binding does nothing, so every divider looks the
 * same whatever its model or payload.
 */
package com.selrofen.enterprise.dashboard.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter

/**
 * Draws the [DashboardDividerModel] rows; there is nothing to bind.
 */
class DashboardDividerDelegateAdapter(dashboardAdapter: DelegateRecyclerAdapter) :
        DelegateAdapter<DashboardDividerDelegateAdapter.DividerViewHolder, DashboardDividerModel>(dashboardAdapter) {

    class DividerViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.layout_dashboard_divider, parent, false))

    override fun onCreateViewHolder(parent: ViewGroup) = DividerViewHolder(parent)

    /**
     * Empty because the divider layout has no data to show.
     */
    override fun onBindViewHolder(holder: DividerViewHolder, item: DashboardDividerModel, payload: List<Any>) {
    }
}
