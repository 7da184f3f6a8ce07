package com.selrofen.enterprise.dashboard.adapter

/**
 * The divider row between two sections of the dashboard list. All dividers are alike.
 */
class DashboardDividerModel {
    override fun equals(other: Any?): Boolean = other is DashboardDividerModel

    override fun hashCode(): Int = DashboardDividerModel::class.java.hashCode()
}
