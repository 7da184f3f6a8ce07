/*
 * Call-status request built on SelrofenSessionRequest; groups go by id, by CallDomain, or both,
 * each list defaulting to null.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GetCallStatusRequest(@Expose @SerializedName("groupIds") val groupIds: List<String>? = null,
                           @Expose @SerializedName("groupDomains") val domains: List<CallDomain>? = null) : SelrofenSessionRequest()
