package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Information device metadata
 */
data class SelfDevice(

        /**
         * User id hash
         */
        @Expose
        @SerializedName("uname")
        val userIDHash: String,

        /**
         * Application id hash
         */
        @Expose
        @SerializedName("appid")
        val appID: String,

        /**
         * Device id hash
         */
        @Expose
        @SerializedName("devid2")
        val deviceID: String,

        /**
         * Platform - not optional
         */
        @Expose
        @SerializedName("type")
        val platform: String,

        /**
         * Description of device - optional
         */
        @Expose
        @SerializedName("descr")
        val description: String? = null,

        /**
         * Secure description of device - optional
         */
        @Expose
        @SerializedName("descr_s")
        val descriptionSecure: String? = null,

        /**
         * Time of last contact backup - optional
         */
        @Expose
        @SerializedName("contacts_ts")
        val contactBackupTimestamp: Long = -1,

        /**
         * Time of last login - optional
         */
        @Expose
        @SerializedName("lastl")
        val lastLoginTime: Long = -1,

        /**
         * List of external id payloads
         */
        @Expose
        @SerializedName("eid")
        val externalIDConnections: List<DeviceIDConnection> = emptyList(),

        /**
         * Flag indicating if device is suspended - optional
         */
        @Expose
        @SerializedName("suspend")
        val _suspended: Int = -1,

        /**
         * Flag indicating if device is taking part in sync chats
         */
        @Expose
        @SerializedName("sync")
        val _syncEnabled: Int = -1) : SelrofenResponse() {

    /**
     * Boolean indicating whether the device is suspended
     */
    val isSuspended: Boolean get() = _suspended == 1

    /**
     * Boolean indicating whether the device is taking part in sync chats
     */
    val isSyncEnabled: Boolean get() = _syncEnabled == 1
}
