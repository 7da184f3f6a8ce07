/*
 * Carries a user's status as read from JSON through Gson. The server sends its yes/no flags as
 * integers, which stay in private fields and are read through Boolean getters, each true only when
 * its integer is exactly 1.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The JSON key uname lands in serverIDHash here, while SelrofenSessionRequest sends the same key
 * from userID.
 */
data class UserStatusResponse(
    @SerializedName("uname")
    @Expose
    val serverIDHash: String = "",

    @SerializedName("networkId")
    @Expose
    val networkID: String = "",

    @SerializedName("signingKey")
    @Expose
    val signingKey: String? = null,

    @SerializedName("isBot")
    @Expose
    private val _mIsBot: Int = 0,

    @SerializedName("isActive")
    @Expose
    private val _mIsActive: Int = 1,

    @SerializedName("isSuspended")
    @Expose
    private val _mIsSuspended: Int = 0,

    @SerializedName("isNonFederated")
    @Expose
    private val _mIsNonFederated: Int = 0,

    @SerializedName("hasNoDevices")
    @Expose
    private val _mHasNoDevices: Int = 0,

    @SerializedName("hasProfileChanged")
    @Expose
    private val _mHasProfileChanged: Int = 0,

    @SerializedName("hasKeyChanged")
    @Expose
    private val _mHasKeyChanged: Int = 0,

    @SerializedName("lastActivityTime")
    @Expose
    val lastActivityTime: Long = 0,

    @SerializedName("source")
    @Expose
    val source: String? = null,

    @SerializedName("securityLevelIds")
    @Expose
    val securityLevelIds: List<Int>? = null
) {
    /**
     * Only 1 counts as true, so 0, 2 or -1 all give false.
     */
    val isBot: Boolean
        get() {
            return _mIsBot == 1
        }

    /**
     * Its constructor default is 1, unlike the other flags, so an instance built in Kotlin without
     * this argument reads as active.
     */
    val isActive: Boolean
        get() {
            return _mIsActive == 1
        }

    val isSuspended: Boolean
        get() {
            return _mIsSuspended == 1
        }

    val isNonFederated: Boolean
        get() {
            return _mIsNonFederated == 1
        }

    val hasNoDevices: Boolean
        get() {
            return _mHasNoDevices == 1
        }

    val hasProfileChanged: Boolean
        get() {
            return _mHasProfileChanged == 1
        }

    val hasKeyChanged: Boolean
        get() {
            return _mHasKeyChanged == 1
        }
}
