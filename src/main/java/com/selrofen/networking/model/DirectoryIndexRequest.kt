/*
 * Asks for one page of the directory index, giving a page number, a page size and a ctr value.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DirectoryIndexRequest(
    @Expose
    @SerializedName("page")
    val pageNumber: Int,

    @Expose
    @SerializedName("size")
    val pageSize: Int,

    @Expose
    @SerializedName("ctr")
    val ctr: Long
) : SelrofenRequest()
