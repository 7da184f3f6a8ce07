/*
 * Response model for the network config. The JSON keys differ from the property names: hosts fills
 * servers, voiceVideoHosts fills callingServers, and censorshipProxyConfig fills proxyConfig.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so building it with no arguments gives empty lists, a null
 * proxyConfig and a proxyConfigTimestamp of -1.
 */
data class GetNetworkConfigResponse(
    @Expose @SerializedName("hosts") val servers: List<String> = emptyList(),
    @Expose @SerializedName("voiceVideoHosts") val callingServers: List<String> = emptyList(),
    @Expose @SerializedName("certificates") val certificates: List<String> = emptyList(),
    @Expose @SerializedName("censorshipProxyConfig") val proxyConfig: String? = null,
    @Expose @SerializedName("censorshipProxyConfigTimestamp") val proxyConfigTimestamp: Long = -1
) : SelrofenResponse()
