package com.selrofen.enterprise.dashboard.adapter

/**
 * Clicks on a dashboard section header.
 */
interface DashboardHeaderModelClickListener {
    fun onClearAllUnreadMessagesClicked()
}
