/*
 * Gson model that wraps a list of GetUserInfoApp entries, empty by default.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose

data class GetUserInfoApps(
        @Expose
        val apps: List<GetUserInfoApp> = emptyList()
)
