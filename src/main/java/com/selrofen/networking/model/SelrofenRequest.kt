/*
 * Sealed base for requests, carrying an optional file payload and multipart flag.
 */
package com.selrofen.networking.model

sealed class SelrofenRequest(
    val file: ByteArray? = null,
    val useMultiPart: Boolean = false)
