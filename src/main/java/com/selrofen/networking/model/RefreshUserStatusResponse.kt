package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Response data class for refreshing user statuses
 */
data class RefreshUserStatusResponse(

        @Expose
        @SerializedName("users")
        val userStatusResponses: List<UserStatusResponse> = emptyList()) : SelrofenResponse()
