/*
 * Models the pending-actions JSON payload through Gson annotations. Each of its two nested actions
 * is nullable and defaults to null, so either may be missing.
 */
package com.selrofen.registration

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PendingActions(
        @SerializedName("device_sync")
        @Expose
        val deviceSyncAction: DeviceSyncAction? = null,

        @SerializedName("ato")
        @Expose
        val atoAction: AtoAction? = null
) {
    /**
     * Reads accept_message_backup as an Int, not a Boolean, and defaults to 0.
     */
    data class DeviceSyncAction(
            @SerializedName("accept_message_backup")
            @Expose
            val supportsMessageBackup: Int = 0
    )

    data class AtoAction(
            @SerializedName("code")
            @Expose
            val code: String = "",
            @SerializedName("hideRequest")
            @Expose
            val hideRequest: Boolean = false
    )
}
