/*
 * Response model for the OpenID Connect settings. Only issuer and clientID are non-null, and both
 * default to empty strings; the other fields default to null.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The JSON key redirect fills redirectUri, usernameField fills usernameTokenField, and
 * extraAuthParams is read as a map of strings.
 */
data class GetOpenIDConnectInfoResponse(
    @Expose @SerializedName("issuer") val issuer: String = "",
    @Expose @SerializedName("clientId") val clientID: String = "",
    @Expose @SerializedName("clientSecret") val clientSecret: String? = null,
    @Expose @SerializedName("redirect") val redirectUri: String? = null,
    @Expose @SerializedName("scopes") val scopes: String? = null,
    @Expose @SerializedName("usernameField") val usernameTokenField: String? = null,
    @Expose @SerializedName("extraAuthParams") val extraAuthParams: Map<String, String>? = null

) : SelrofenResponse()
