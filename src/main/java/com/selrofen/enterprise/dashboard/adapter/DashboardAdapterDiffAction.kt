package com.selrofen.enterprise.dashboard.adapter

/**
 * Used to provide information as to what was modified in the view holder does not have to do a full diff
 * to determine what has changed
 */
enum class DashboardAdapterDiffAction {
    /**
     * DashboardAdapter handles SELECTED itself before the delegates bind.
     */
    SELECTED,
    TITLE,
    USERS,
    SENDER,
    MESSAGE,
    UPDATE_DATE,
    UNREAD_MESSAGE_COUNT,
    UNREAD_MENTION_COUNT
}
