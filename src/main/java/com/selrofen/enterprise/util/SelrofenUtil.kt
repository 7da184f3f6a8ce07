package com.selrofen.enterprise.util

import android.graphics.Point

object SelrofenUtil {

    /**
     * Scales an image so that its larger side fits within the maximum size, keeping its aspect ratio.
     * @param originalWidth The current width of the image
     * @param originalHeight The current height of the image
     * @param maxSize The maximum size of the larger side
     * @return A [Point] representing the scaled dimensions
     */
    @JvmStatic
    fun getScaledImageDimension(originalWidth: Long, originalHeight: Long, maxSize: Long): Point {
        val ratio = originalWidth.toFloat() / originalHeight

        val newWidth: Long
        val newHeight: Long
        // The longer side becomes maxSize, e.g. 400x200 with maxSize 100 gives ratio 2 and 100x50.
        if (ratio > 1) {
            newWidth = maxSize
            newHeight = (maxSize / ratio).toLong()
        } else {
            newWidth = (maxSize * ratio).toLong()
            newHeight = maxSize
        }
        // When a side rounds down to 0, as with a very thin image, the original length of that
        // side is kept.
        val scaledWidth = if (newWidth != 0L) newWidth else originalWidth
        val scaledHeight = if (newHeight != 0L) newHeight else originalHeight

        return Point(scaledWidth.toInt(), scaledHeight.toInt())
    }

    @JvmStatic
    fun getNotificationMentionName(name: String): String = "@" + name.replace("\\s+".toRegex(), "")
}
