package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Fields are var so callers can set them after construction; file and useMultiPart only pass
 * through to SelrofenRequest.
 */
open class SelrofenSessionRequest (
    @SerializedName("uname")
    @Expose
    var userID: String = "",

    @SerializedName("appid")
    @Expose
    var appID: String = "",

    @SerializedName("devid")
    @Expose
    var deviceID: String = "",

    @SerializedName("ctr")
    @Expose
    var sessionID: Long = -1,

    file: ByteArray? = null,

    useMultiPart: Boolean = false,

    val hasOctetResponse: Boolean = false
) : SelrofenRequest(file, useMultiPart)
