/*
 * Gson response carrying an integer success code and an optional invite code.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class IsEmailVerifiedResponse(
        @Expose @SerializedName("success") private val successCode: Int = 0,
        @Expose @SerializedName("inviteCode") val inviteCode: String? = null
): SelrofenResponse() {
    /**
     * True only for code 1; 0, 2 or a missing key all give false.
     */
    val success: Boolean
        get() = successCode == 1
}
