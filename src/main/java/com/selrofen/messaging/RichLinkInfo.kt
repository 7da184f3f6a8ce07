/*
 * Pairs a message's link metadata with an optional image's metadata.
 */
package com.selrofen.messaging

data class RichLinkInfo(
    val links: List<RichLinkMetaData>,
    val imageMeta: RichLinkImageMetaData?
)
