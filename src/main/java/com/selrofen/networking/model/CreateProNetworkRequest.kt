package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Like CreateAccountRequest, this extends SelrofenRequest rather than SelrofenSessionRequest and sends
 * only "email".
 */
data class CreateProNetworkRequest(
    @Expose @SerializedName("email") val email: String
) : SelrofenRequest()
