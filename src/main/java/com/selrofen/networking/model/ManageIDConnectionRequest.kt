/*
 * Gson session request naming a link by type, ID and linkSec2 value, plus a remove flag.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ManageIDConnectionRequest(
        @Expose @SerializedName("linkType") val linkType: Int,
        @Expose @SerializedName("linkID") val linkID: String,
        @Expose @SerializedName("linkSec2") val secureLinkID: String,
        val remove: Boolean) : SelrofenSessionRequest() {
    /**
     * remove has no Expose, so when Gson writes only exposed fields this is what is sent: true
     * gives 1, false 0.
     */
    @Expose
    @SerializedName("remove")
    val _remove: Int = if (remove)
        1
    else
        0
}
