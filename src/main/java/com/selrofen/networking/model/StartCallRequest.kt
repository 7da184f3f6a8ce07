package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * vGroupID is nullable and goes under the "groupId" key. The participants list holds user ID
 * hashes.
 */
data class StartCallRequest(

        /**
         * Id hashes of user participants
         */
        @Expose
        @SerializedName("participants")
        val participants: List<String>,

        /**
         * Id hash of room
         */
        @Expose
        @SerializedName("groupId")
        val vGroupID: String?

) : SelrofenSessionRequest()
