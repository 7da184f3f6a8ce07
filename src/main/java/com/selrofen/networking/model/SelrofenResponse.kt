/*
 * Sealed base for responses, holding the integer apiCode that Gson maps from JSON.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

sealed class SelrofenResponse (
    @SerializedName("apiCode")
    @Expose
    val apiCode: Int = 0
)
