/*
 * Session request holding the contact targets to look up.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ContactFinderRequest(
    @Expose @SerializedName("targets") val targets: ContactFinderTargets,
    val ignoreErrors: Boolean
) : SelrofenSessionRequest() {
    /**
     * Encodes the flag under "noerror" as a string: true gives "1", false gives "0".
     */
    @Expose
    @SerializedName("noerror")
    val _mIgnoreErrors: String = if (ignoreErrors) "1" else "0"
}
