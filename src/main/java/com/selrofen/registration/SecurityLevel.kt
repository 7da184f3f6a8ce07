/*
 * Holds a Gson-mapped security level: a display label, background and text colour strings, a
 * numeric level and an id.
 */
package com.selrofen.registration

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so missing values become null strings and zero numbers.
 */
data class SecurityLevel(
        @SerializedName("label")
        @Expose
        val label: String? = null,

        @SerializedName("bgColor")
        @Expose
        val bgColor: String? = null,

        @SerializedName("textColor")
        @Expose
        val textColor: String? = null,

        @SerializedName("level")
        @Expose
        val level: Int = 0,

        @SerializedName("id")
        @Expose
        val id: Int = 0
)
