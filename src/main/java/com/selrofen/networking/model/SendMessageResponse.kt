package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Answer to a switchboard message upload: the server's message id and its timestamp (seconds and
 * microseconds).
 */
class SendMessageResponse(
    @Expose @SerializedName("msgid") val messageID: String? = null,
    @Expose @SerializedName("secs") val seconds: Long = 0,
    @Expose @SerializedName("usecs") val microSeconds: Long = 0,
    apiCode: Int = 0
) : SelrofenResponse(apiCode)
