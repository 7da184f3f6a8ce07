/*
 * Session request model for setting a profile image. It sends the image hash as a field and the
 * image bytes as a file.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * imageFile has no Gson annotations. It is passed to the base class as file, with useMultiPart =
 * true. Either value may be null.
 */
data class SetUserProfileRequest(

        /**
         * Hash of profile image
         */
        @Expose
        @SerializedName("hash")
        val imageHash: String?,

        /**
         * File storing image
         */
        val imageFile: ByteArray?

) : SelrofenSessionRequest(file = imageFile, useMultiPart = true)
