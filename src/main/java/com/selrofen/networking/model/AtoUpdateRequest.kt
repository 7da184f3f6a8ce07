/*
 * Carries one user's update request for an app and a device, with three Int options and a
 * platform.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The options generate_code, block_add_device and verify_by_email are sent as Ints, not Booleans.
 * If the caller leaves them out, platform defaults to 1 and type to "Android".
 */
data class AtoUpdateRequest(
        @Expose @SerializedName("uname")
        val userIDHash: String,
        @Expose @SerializedName("appid")
        val appID: String,
        @Expose @SerializedName("devid1")
        val devID: String,
        @Expose @SerializedName("generate_code")
        val generateCode: Int,
        @Expose @SerializedName("block_add_device")
        val blockAddDevice: Int,
        @Expose @SerializedName("verify_by_email")
        val verifyByEmail: Int,
        @Expose @SerializedName("platform")
        val platform: Int = 1,
        @Expose @SerializedName("type")
        val type: String = "Android"
) : SelrofenRequest()
