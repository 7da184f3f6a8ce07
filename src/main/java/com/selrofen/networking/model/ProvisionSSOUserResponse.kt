/*
 * Gson response with a username, optional transaction ID and recovery data, an integer emailSent
 * code, and showMasterRecoveryKey defaulting to true.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ProvisionSSOUserResponse(
        @Expose @SerializedName("username") val username: String = "",
        @Expose @SerializedName("transaction_id") val transactionID: String? = null,
        @Expose @SerializedName("recoveryData") val recoveryData: String? = null,
        @Expose @SerializedName("emailSent") private val _mEmailSent: Int = 0,
        @Expose @SerializedName("showMasterRecoveryKey") val showMasterRecoveryKey: Boolean = true
): SelrofenResponse() {
    /**
     * True only when emailSent is 1; a missing key keeps the default 0, giving false.
     */
    val emailSent: Boolean
        get() = _mEmailSent == 1
}
