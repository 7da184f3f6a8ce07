/*
 * Gson request body with a required network_identifier and access_token, and optional
 * refresh_token, id_token and regtoken.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * JvmOverloads lets Java callers pass only leading arguments; passing two leaves all three later
 * tokens null.
 */
data class ProvisionSSOUserRequest @JvmOverloads constructor(
        @Expose @SerializedName("network_identifier") val networkID: String,
        @Expose @SerializedName("access_token") val accessToken: String,
        @Expose @SerializedName("refresh_token") val refreshToken: String? = null,
        @Expose @SerializedName("id_token") val idToken: String? = null,
        @Expose @SerializedName("regtoken") val regToken: String? = null
) : SelrofenRequest()
