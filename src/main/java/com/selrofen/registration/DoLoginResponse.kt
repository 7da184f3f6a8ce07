/*
 * Carries the server's answer to a login request, with each field bound by Gson to a JSON key
 * through @SerializedName and @Expose. Three account flags arrive as integers and are exposed as
 * Booleans through computed getters.
 */
package com.selrofen.registration

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The three integer flags stay private so that callers read them only through the Boolean
 * properties below, while intervals, versions and optional settings are public as received.
 */
data class DoLoginResponse(@SerializedName("is_admin") @Expose private val _mIsAdmin: Int,
                           @SerializedName("allow_network_invites") @Expose private val _mAllowNetworkInvites: Int,
                           @SerializedName("is_id_connect_required") @Expose private val _mIsIDConnectRequired: Int,
                           @SerializedName("user_refresh_interval") @Expose val userStatusRefreshInterval: Long,
                           @SerializedName("group_last_modified") @Expose val groupLastModified: Long,
                           @SerializedName("fallback_ecc_id") @Expose val lastKnownFallbackKeyID: Long,
                           @SerializedName("pending_actions") @Expose val pendingActions: PendingActions? = null,
                           @SerializedName("security_group_id") @Expose val securityGroupID: String = "",
                           @SerializedName("call_api_version") @Expose val callApiVersion: Int,
                           @SerializedName("file_api_version") @Expose val fileApiVersion: Int,
                           @SerializedName("s3_is_local") @Expose val usingLocalFileServer: Boolean? = null,
                           @SerializedName("s3_region") @Expose val fileServerRegion: String? = null,
                           @SerializedName("security_levels") @Expose val securityLevels: List<SecurityLevel>? = null
) {
    /**
     * Only the exact value 1 counts as true; 0, 2 or -1 all give false.
     */
    val isAdmin: Boolean get() = _mIsAdmin == 1
    val allowNetworkInvites: Boolean get() = _mAllowNetworkInvites == 1
    val isIDConnectRequired: Boolean get() = _mIsIDConnectRequired == 1
}
