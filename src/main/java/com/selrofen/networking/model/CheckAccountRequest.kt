/*
 * Sends a single email address under the JSON key "email".
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CheckAccountRequest(
        @Expose @SerializedName("email")
         val email:String
) : SelrofenRequest()
