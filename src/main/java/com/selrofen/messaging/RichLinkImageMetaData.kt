package com.selrofen.messaging

/**
 * Metadata about a rich link image
 * @param guid The GUID of the image file
 * @param key The encryption key of the image file
 * @param fileHash The hash of the image file
 * @param domain The file domain of the image file
 */
data class RichLinkImageMetaData(
    val guid: String,
    val key: ByteArray,
    val fileHash: String,
    val domain: String?
)
