package com.selrofen.calling

/**
 * Converts NV21 camera frames (a full-size Y plane followed by interleaved V/U at half size) to
 * 32-bit pixels for ARGB_8888 bitmaps filled with copyPixelsFromBuffer: each int holds the bytes
 * R, G, B, A in memory order, i.e. 0xAABBGGRR.
 */
object YUVUtil {

    /**
     * Converts the centred targetWidth x targetHeight part of the frame into rgbOutput. With
     * mirror set, the same pixels mirrored left to right are written to mirrorOutput as well.
     * Parts of the target outside the frame stay black.
     */
    @JvmStatic
    fun convertNV21ToRGB(
        frame: ByteArray,
        frameWidth: Int,
        frameHeight: Int,
        targetWidth: Int,
        targetHeight: Int,
        rgbOutput: IntArray,
        mirrorOutput: IntArray,
        mirror: Boolean
    ) {
        if (frameWidth <= 0 || frameHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) {
            return
        }
        val pixelCount = targetWidth * targetHeight
        if (rgbOutput.size < pixelCount || (mirror && mirrorOutput.size < pixelCount)) {
            return
        }

        val frameSize = frameWidth * frameHeight
        val offsetX = (frameWidth - targetWidth) / 2
        val offsetY = (frameHeight - targetHeight) / 2

        for (ty in 0 until targetHeight) {
            val y = ty + offsetY
            for (tx in 0 until targetWidth) {
                val x = tx + offsetX
                var pixel = OPAQUE_BLACK
                if (x in 0 until frameWidth && y in 0 until frameHeight) {
                    val yIndex = y * frameWidth + x
                    val uvIndex = frameSize + (y shr 1) * frameWidth + (x and 1.inv())
                    if (yIndex < frame.size && uvIndex + 1 < frame.size) {
                        val luma = frame[yIndex].toInt() and 0xff
                        val v = (frame[uvIndex].toInt() and 0xff) - 128
                        val u = (frame[uvIndex + 1].toInt() and 0xff) - 128
                        pixel = toPixel(luma, u, v)
                    }
                }
                rgbOutput[ty * targetWidth + tx] = pixel
                if (mirror) {
                    mirrorOutput[ty * targetWidth + (targetWidth - 1 - tx)] = pixel
                }
            }
        }
    }

    private const val OPAQUE_BLACK = 0xff shl 24

    /**
     * BT.601 limited range to RGB.
     */
    private fun toPixel(luma: Int, u: Int, v: Int): Int {
        val c = maxOf(luma - 16, 0) * 1192
        val r = clamp((c + 1634 * v) shr 10)
        val g = clamp((c - 833 * v - 400 * u) shr 10)
        val b = clamp((c + 2066 * u) shr 10)
        return OPAQUE_BLACK or (b shl 16) or (g shl 8) or r
    }

    private fun clamp(value: Int): Int = if (value < 0) 0 else if (value > 255) 255 else value
}
