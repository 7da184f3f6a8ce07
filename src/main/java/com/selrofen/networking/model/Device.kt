/*
 * Describes one device for serialization by Gson, carrying server, protocol and app identifiers, a
 * public signing key with a signature, refresh and initial fallback keys, and a private
 * description with its identifier.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Device @JvmOverloads constructor(
    @Expose
    @SerializedName("srvCommID")
    val serverCommID: String,

    @Expose
    @SerializedName("msgProtoID")
    val messageProtoID: String,

    @Expose
    @SerializedName("appID")
    val appID: String,

    @Expose
    @SerializedName("pubSigningKey")
    val publicSigningKey: String,

    @Expose
    @SerializedName("signature")
    val signature: String,

    @Expose
    @SerializedName("refreshKey")
    val refreshKey: String,

    @Expose
    @SerializedName("initialFallbackKey")
    val initialFallbackKey: ECKey,

    @Expose
    @SerializedName("privateDescription")
    val deviceDescription: String,

    @Expose
    @SerializedName("descriptionIdentifier")
    val deviceDescriptionHash: String,

    @Expose
    @SerializedName("platform")
    val platform: Int = PLATFORM,

    @Expose
    @SerializedName("type")
    val type: String = TYPE
) {
    /**
     * These constants are the defaults for platform and type when a caller does not pass them.
     */
    companion object {
        const val PLATFORM = 1
        const val TYPE = "Android"
    }
}
