/*
 * Request model for resetting an account, carrying the user, the device under the JSON key
 * "initialDevice", and a transaction ID.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * None of the three fields is nullable or has a default, so each must be given when the request is
 * built.
 */
data class ResetAccountRequest(

        /**
         * User - required
         */
        @Expose
        @SerializedName("user")
        val user: com.selrofen.networking.model.User,

        /**
         * Device - required
         */
        @Expose
        @SerializedName("initialDevice")
        val device: com.selrofen.networking.model.Device,

        /**
         * Transaction ID - required
         */
        @Expose
        @SerializedName("transactionID")
        val transactionID: String
) : SelrofenRequest()
