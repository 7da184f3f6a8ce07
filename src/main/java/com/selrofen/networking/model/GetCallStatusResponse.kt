/*
 * Response model whose meetings list, read from the JSON key meetings, is empty by default.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GetCallStatusResponse(@Expose @SerializedName("meetings") val meetings: List<CallStatusDetails> = emptyList()) : SelrofenResponse()
