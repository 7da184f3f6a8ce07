/*
 * Gson-mapped reply to a start-call request, carrying the call state plus optional domain,
 * certificate and federation details.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The defaults apply when Kotlin code builds the object; state has none, so it must always be
 * given.
 */
data class StartCallResponse(
    @Expose
    @SerializedName("state")
    val state: CallState,

    @Expose
    @SerializedName("domain")
    val domain: String? = null,

    @Expose
    @SerializedName("certificate")
    val certificate: String? = null,

    @Expose
    @SerializedName("certificates")
    val certificates: List<String>? = emptyList(),

    @Expose
    @SerializedName("isFederated")
    val isFederated: Boolean = false
) : SelrofenResponse()
