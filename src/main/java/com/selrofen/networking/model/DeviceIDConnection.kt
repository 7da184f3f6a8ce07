/*
 * Holds an encrypted ID connection whose type and active flag arrive as strings and are parsed on
 * each access.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeviceIDConnection(
    @Expose
    @SerializedName("eid2")
    val encryptedID: String,

    @Expose
    @SerializedName("type")
    val _type: String,

    @Expose
    @SerializedName("active")
    val _active: String) {

    val type: Int
        get() = _type.toInt()

    val isActive: Boolean
        get() = _active.toInt() == 1
}
