/*
 * Gson request body that sends a transaction ID and a username under the keys transactionId and
 * username.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class IsEmailVerifiedRequest(
        @Expose @SerializedName("transactionId") val transactionID: String,
        @Expose @SerializedName("username") val username: String
) : SelrofenRequest()
