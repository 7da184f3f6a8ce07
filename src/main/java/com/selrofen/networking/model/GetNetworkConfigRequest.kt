package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Request to get the network config. [allowEmptyConfig] is sent as 1 (true), 0 (false) or left out (null). */
data class GetNetworkConfigRequest(
    val allowEmptyConfig: Boolean? = null
) : SelrofenSessionRequest() {
    @SerializedName("allow_empty_config") @Expose val _mAllowEmptyConfig = when (allowEmptyConfig) {
        null -> null
        true -> 1
        false -> 0
    }
}
