/*
 * Response model pairing a list of quick response strings with a groupLastModified value.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Neither parameter has a default, so both must be given when it is built.
 */
data class GetQuickResponsesResponse(
    @Expose @SerializedName("quickResponses") val quickResponses: List<String>,
    @Expose @SerializedName("groupLastModified") val lastModified: Long
) : SelrofenResponse()
