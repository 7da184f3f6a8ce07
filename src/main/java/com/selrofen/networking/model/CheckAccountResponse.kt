/*
 * Reads a raw user state code, an optional company ID and an invitation flag.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CheckAccountResponse(
        @Expose @SerializedName("userState")
        private val _mUserState:Int,
        @Expose @SerializedName("companyId")
        val companyID: String? = null,
        @Expose @SerializedName("isUserInvited")
        val isUserInvited: Boolean
) : SelrofenResponse() {

    /**
     * Each read searches UserState for the first entry whose value equals the raw code. An
     * unmatched code makes first throw NoSuchElementException.
     */
    val userState: UserState
        get() = UserState.values().first { it.value == _mUserState }
}
