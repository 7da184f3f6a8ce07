package com.selrofen.utils

/**
 * Base32 (RFC 4648 alphabet A-Z2-7), written without padding so that keys read well. Decoding
 * takes either case, ignores padding, spaces and dashes (the way a key is shown to the user) and
 * throws IllegalArgumentException on any other character.
 */
object Base32Utils {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    @JvmStatic
    fun toBase32String(data: ByteArray): String {
        val out = StringBuilder((data.size * 8 + 4) / 5)
        var buffer = 0
        var bits = 0
        for (b in data) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                out.append(ALPHABET[(buffer ushr (bits - 5)) and 0x1f])
                bits -= 5
            }
        }
        if (bits > 0) {
            out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1f])
        }
        return out.toString()
    }

    @JvmStatic
    fun fromBase32(text: String): ByteArray {
        val out = java.io.ByteArrayOutputStream(text.length * 5 / 8)
        var buffer = 0
        var bits = 0
        for (c in text) {
            if (c == '=' || c == ' ' || c == '-' || c == '\n' || c == '\r') continue
            val v = ALPHABET.indexOf(c.uppercaseChar())
            require(v >= 0) { "Not a Base32 character: $c" }
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) {
                out.write((buffer ushr (bits - 8)) and 0xff)
                bits -= 8
            }
        }
        return out.toByteArray()
    }
}
