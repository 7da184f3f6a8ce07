package com.selrofen.enterprise.viewall.datasources

import android.content.Context
import android.os.Bundle

/**
 * Source of the users listed on the view all users screen, one per [ViewAllUserPresenter.ViewAllUserMode].
 */
interface ViewAllUserDataSource {
    /** Reads what the source needs from the screen's arguments; called before the first [loadUsers]. */
    fun loadArguments(arguments: Bundle)

    /** The screen's title. */
    fun getTitle(context: Context): String

    /** The users matching [query] (all of them when the query is null or empty). Runs off the main thread. */
    fun loadUsers(query: String?): List<ViewAllUserModel>
}
