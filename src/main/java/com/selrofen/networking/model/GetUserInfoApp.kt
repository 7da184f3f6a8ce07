/*
 * Pair of values sent under their property names, since neither field has a @SerializedName.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose

data class GetUserInfoApp(
    @Expose val appIDHash: String,
    @Expose val needAppInfo: Boolean
)
