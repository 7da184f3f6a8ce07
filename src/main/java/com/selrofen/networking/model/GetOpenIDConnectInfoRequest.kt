/*
 * Request model sending a network_identifier and an optional regtoken, which is null by default.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GetOpenIDConnectInfoRequest(
    @Expose @SerializedName("network_identifier") val networkID: String,
    @Expose @SerializedName("regtoken") val regToken: String? = null
) : SelrofenRequest()
