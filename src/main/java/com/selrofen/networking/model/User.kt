/*
 * Gson model of a user record: product, username and its hash, public signing key, recovery data
 * and optional password auth.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class User @JvmOverloads constructor(
    @Expose
    @SerializedName("product")
    val product: Int,

    @Expose
    @SerializedName("username")
    val username: String,

    @Expose
    @SerializedName("selrofenHash")
    val usernameHash: String,

    @Expose
    @SerializedName("pubSigningKey")
    val publicSigningKey: String,

    @Expose
    @SerializedName("recoveryData")
    val recoveryData: String,

    @Expose
    @SerializedName("passwordAuth")
    val passwordAuth: PasswordAuth? = null
)
