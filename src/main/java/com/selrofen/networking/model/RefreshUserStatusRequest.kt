/*
 * Gson request model that pairs a list of user status requests, sent as "users", with a Long value
 * sent as "ctr".
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RefreshUserStatusRequest(

        @Expose
        @SerializedName("users")
        val requests: List<UserStatusRequest>,

        @Expose
        @SerializedName("ctr")
        val ctr: Long) : SelrofenRequest()
