/*
 * Account creation body: user and initial device, with an optional transaction ID and password
 * challenge.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CreateAccountRequest @JvmOverloads constructor(
    @Expose @SerializedName("user") val user: User,
    @Expose @SerializedName("initialDevice") val device: Device,
    @Expose @SerializedName("transactionID") val transactionID:String? = null,
    @Expose @SerializedName("challenge") val passwordChallenge:String? = null
) : SelrofenRequest()
