package com.selrofen.utils

/**
 * Hex conversions. Output is lowercase; input may be either case. Decoding stops with an
 * IllegalArgumentException on an odd length or a character that is not a hex digit.
 */
object HexUtils {
    private val DIGITS = "0123456789abcdef".toCharArray()

    /** The bytes as a hex string, two characters per byte. */
    @JvmStatic
    fun toHexString(data: ByteArray): String {
        val out = CharArray(data.size * 2)
        for (i in data.indices) {
            val v = data[i].toInt() and 0xff
            out[i * 2] = DIGITS[v ushr 4]
            out[i * 2 + 1] = DIGITS[v and 0x0f]
        }
        return String(out)
    }

    /** The bytes as hex text, one ASCII byte per hex digit. */
    @JvmStatic
    fun toHex(data: ByteArray): ByteArray = toHexString(data).toByteArray(Charsets.US_ASCII)

    @JvmStatic
    fun fromHex(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "Hex string has an odd length" }
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            out[i] = ((digit(hex[i * 2]) shl 4) or digit(hex[i * 2 + 1])).toByte()
        }
        return out
    }

    /** Hex text given as ASCII bytes. */
    @JvmStatic
    fun fromHex(hex: ByteArray): ByteArray = fromHex(String(hex, Charsets.US_ASCII))

    private fun digit(c: Char): Int {
        val d = Character.digit(c, 16)
        require(d >= 0) { "Not a hex digit: $c" }
        return d
    }
}
