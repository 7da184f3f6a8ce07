/*
 * Gson pair of a password authenticator and its key recovery data, under passAuthenticator and
 * passwordKeyRecoveryData.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PasswordAuth(
        @Expose @SerializedName("passAuthenticator") val authenticator: String,
        @Expose @SerializedName("passwordKeyRecoveryData") val keyRecoveryData: String
)
