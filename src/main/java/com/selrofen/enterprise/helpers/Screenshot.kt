/*
 * Holds a screenshot's Uri, name, path and IDs as immutable data.
 */
package com.selrofen.enterprise.helpers

import android.net.Uri

data class Screenshot(
        val vGroupID: String,
        val id: Long,
        val uri: Uri,
        val name: String,
        val path: String)
