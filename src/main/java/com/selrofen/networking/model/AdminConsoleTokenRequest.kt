package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Extends SelrofenSessionRequest rather than SelrofenRequest, and sends the address as "email".
 */
data class AdminConsoleTokenRequest(
        @Expose @SerializedName("email")
        val emailAddress: String
) : SelrofenSessionRequest()
