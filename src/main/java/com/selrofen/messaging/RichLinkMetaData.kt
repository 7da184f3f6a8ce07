package com.selrofen.messaging

/**
 * Every field is nullable, so callers must handle any subset being absent.
 */
data class RichLinkMetaData(
    val url: String?,
    val ogTitle: String?,
    val ogSiteName: String?,
    val siteName: String?,
    val ogDescription: String?,
    val ogImage: String?,
    val titleTag: String?,
    val favIconUrl: String?
)
