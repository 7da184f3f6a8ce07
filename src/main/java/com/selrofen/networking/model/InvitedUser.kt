/*
 * Holds one email's invitation outcome; Gson fills invited from the success key and existingUser
 * from alreadyExists.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class InvitedUser(
        @Expose @SerializedName("email") val email: String,
        @Expose @SerializedName("success") val invited: Boolean,
        @Expose @SerializedName("alreadyExists") val existingUser: Boolean)
