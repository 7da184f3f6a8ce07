/*
 * Gson maps a create response's raw user state code and optional company and transaction IDs onto
 * this model.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CreateProNetworkResponse(
    @Expose
    @SerializedName("userState")
    private val _mUserState: Int,

    @Expose
    @SerializedName("companyId")
    val companyID: String? = null,

    @Expose
    @SerializedName("transactionId")
    val transactionID: String? = null): SelrofenResponse() {

    val userState: UserState
        get() = UserState.values().first{
            it.value == _mUserState
        }
}
