/*
 * Gson request body asking to terminate an account, identified by a mask hash.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * maskHash is sent under the key mask_hash and extends SelrofenSessionRequest.
 */
data class TerminateAccountRequest(@Expose
                                            @SerializedName("mask_hash")
                                            val maskHash: String) : SelrofenSessionRequest()
