/*
 * Sends a single search term as a session-based directory search request.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DirectorySearchRequest(
    @Expose
    @SerializedName("term")
    val searchTerm: String
) : SelrofenSessionRequest()
