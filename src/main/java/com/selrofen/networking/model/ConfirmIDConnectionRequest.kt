/*
 * Request body pairing an xid hash with a regcode confirmation code, sent as a
 * SelrofenSessionRequest.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ConfirmIDConnectionRequest(
    @Expose @SerializedName("xid") val xidHash: String,
    @Expose @SerializedName("regcode") val confirmationCode: String
) : SelrofenSessionRequest()
