/*
 * Holds the admin console token, which Gson reads from the JSON key "admin_console_token".
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AdminConsoleTokenResponse(
        @Expose @SerializedName("admin_console_token")
        val token: String
) : SelrofenResponse()
