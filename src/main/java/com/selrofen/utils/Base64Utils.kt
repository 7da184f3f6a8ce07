package com.selrofen.utils

import java.util.Base64

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks). Decoding also takes the URL-safe
 * alphabet and ignores line breaks; anything else throws IllegalArgumentException.
 */
object Base64Utils {
    @JvmStatic
    fun toBase64String(data: ByteArray): String = Base64.getEncoder().encodeToString(data)

    @JvmStatic
    fun fromBase64(text: String): ByteArray {
        val clean = text.replace("\n", "").replace("\r", "").trim()
        return if (clean.contains('-') || clean.contains('_')) {
            Base64.getUrlDecoder().decode(clean)
        } else {
            Base64.getDecoder().decode(clean)
        }
    }

    /** Base64 text given as ASCII bytes. */
    @JvmStatic
    fun fromBase64(text: ByteArray): ByteArray = fromBase64(String(text, Charsets.US_ASCII))
}
