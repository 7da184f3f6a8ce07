/*
 * Holds an event ID together with the room URI in IPv4 form and in optional IPv6 form.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * host maps to the JSON key "roomURI" and hostV6 to "roomURI_ipv6". Only hostV6 is declared
 * nullable.
 */
data class CallState(
    @Expose @SerializedName("eventId")
    val eventID: String,
    @Expose @SerializedName("roomURI")
    val host: String,
    @Expose @SerializedName("roomURI_ipv6")
    val hostV6: String?
)
