package com.selrofen.enterprise.dashboard.adapter

import androidx.recyclerview.widget.DiffUtil

/**
 * A header keeps its row while its text is the same; a change of text or button is sent as the
 * TITLE action, which rebinds both.
 */
class DashboardHeaderModelDiffUtil : DiffUtil.ItemCallback<DashboardHeaderModel>() {

    override fun areItemsTheSame(oldItem: DashboardHeaderModel, newItem: DashboardHeaderModel): Boolean =
            oldItem.headerText == newItem.headerText

    override fun areContentsTheSame(oldItem: DashboardHeaderModel, newItem: DashboardHeaderModel): Boolean =
            oldItem == newItem

    override fun getChangePayload(oldItem: DashboardHeaderModel, newItem: DashboardHeaderModel): Any? =
            if (oldItem == newItem) null else listOf(DashboardAdapterDiffAction.TITLE)
}
