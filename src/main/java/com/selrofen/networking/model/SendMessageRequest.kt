/*
 * Session request model that carries an app ID hash and a string payload for sending a message.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The base class is built with hasOctetResponse = true, which marks this request as having an
 * octet response.
 */
data class SendMessageRequest(

        /**
         * App id - required
         */
        @Expose
        @SerializedName("app_id")
        val appIDHash: String,

        /**
         * Payload - required
         */
        @Expose
        @SerializedName("payload")
        val payload: String

) : SelrofenSessionRequest(hasOctetResponse = true)
