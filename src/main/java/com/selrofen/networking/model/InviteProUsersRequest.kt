/*
 * Session request that sends a list of email addresses under the emailList key.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class InviteProUsersRequest(
    @Expose
    @SerializedName("emailList")
    val emails: List<String>
    ) : SelrofenSessionRequest()
