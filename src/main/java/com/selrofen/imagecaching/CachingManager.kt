package com.selrofen.imagecaching

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import timber.log.Timber

/**
 * Loads (decrypted) image files into image views off the main thread, scaled down to the size
 * asked for, and keeps the decoded bitmaps in a memory cache so a view that binds the same file
 * again gets it at once.
 *
 * `CachingManager.with(context).load(file).resize(width, 0).into(imageView, callback)`
 */
class CachingManager private constructor(context: Context) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)

    /** A fraction of the app's memory, counted in kilobytes. */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    fun load(file: File): Request = Request(file)

    /**
     * One image to load. A target width or height of 0 keeps the image's aspect ratio from the
     * other; both 0 loads the image at its own size.
     */
    inner class Request internal constructor(private val file: File) {
        private var targetWidth = 0
        private var targetHeight = 0

        fun resize(width: Int, height: Int): Request {
            targetWidth = width
            targetHeight = height
            return this
        }

        @JvmOverloads
        fun into(view: ImageView, callback: Callback? = null) {
            val key = "${file.absolutePath}:${file.lastModified()}:$targetWidth:$targetHeight"
            // The view remembers its latest request, cached or not, so a recycled view never shows
            // an older image.
            view.tag = key
            cache.get(key)?.let {
                view.setImageBitmap(it)
                callback?.onSuccess()
                return
            }
            executor.execute {
                val bitmap = try {
                    decode(file, targetWidth, targetHeight)
                } catch (e: Exception) {
                    Timber.e(e, "Unable to load image ${file.name}")
                    null
                }
                if (bitmap != null) {
                    cache.put(key, bitmap)
                }
                mainHandler.post {
                    if (view.tag != key) {
                        return@post
                    }
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap)
                        callback?.onSuccess()
                    } else {
                        callback?.onError()
                    }
                }
            }
        }
    }

    companion object {
        @Volatile
        private var instance: CachingManager? = null

        @JvmStatic
        fun with(context: Context): CachingManager =
            instance ?: synchronized(this) {
                instance ?: CachingManager(context.applicationContext).also { instance = it }
            }

        private fun decode(file: File, targetWidth: Int, targetHeight: Int): Bitmap? {
            if (!file.exists()) {
                return null
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null
            }
            val width = when {
                targetWidth > 0 -> targetWidth
                targetHeight > 0 -> bounds.outWidth * targetHeight / bounds.outHeight
                else -> bounds.outWidth
            }
            val height = when {
                targetHeight > 0 -> targetHeight
                targetWidth > 0 -> bounds.outHeight * targetWidth / bounds.outWidth
                else -> bounds.outHeight
            }
            // Decoded at the largest power-of-two reduction that still covers the target, then
            // scaled to it.
            var sampleSize = 1
            while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2
            }
            val decoded = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                ?: return null
            return if (decoded.width == width && decoded.height == height) decoded
            else Bitmap.createScaledBitmap(decoded, width.coerceAtLeast(1), height.coerceAtLeast(1), true)
        }
    }
}
