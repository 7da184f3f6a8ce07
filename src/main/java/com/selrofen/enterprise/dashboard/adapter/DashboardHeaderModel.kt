package com.selrofen.enterprise.dashboard.adapter

/**
 * A section header of the dashboard list (pinned, unread, the rest). showClearUnreadButton shows
 * the button that marks every conversation read.
 */
data class DashboardHeaderModel(val headerText: String, val showClearUnreadButton: Boolean)
