/*
 * Holds metadata for a link preview; url and siteName must always be passed, possibly null, while
 * every other field defaults to null.
 */
package com.selrofen.messaging

data class RichLinkMetaData(
    val url: String?,
    val ogTitle: String? = null,
    val ogSiteName: String? = null,
    val siteName: String?,
    val ogDescription: String? = null,
    val ogImage: String? = null,
    val titleTag: String? = null,
    val favIconUrl: String? = null
)
