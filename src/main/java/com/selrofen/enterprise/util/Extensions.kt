/*
 * Top-level extension and helper functions shared across the app: byte-size formatting, wrappers
 * that swallow exceptions or time a block, view snapshots, QR decoding from camera previews,
 * presence display, mixed-script detection, and mapping protobuf upload errors and buttons to
 * localized strings. The functions do not call one another. The private formatter and unit table
 * below are used only by formatAsSize. Several helpers (suppress, mimeType, parseString, toBitmap)
 * turn exceptions into null or a fallback value instead of throwing.
 */
package com.selrofen.enterprise.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentTransaction
import com.commonsware.cwac.camera.CameraView
import com.google.android.material.tabs.TabLayout
import com.google.protobuf.ByteString
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.selrofen.enterprise.R
import com.selrofen.enterprise.customviews.PieProgressDrawable
import com.selrofen.proto.MessageProto.MessageBody.Text.ButtonMsg
import com.selrofen.proto.MessageProto.MessageBody.UploadError
import com.selrofen.status.UserPresence
import java.io.File
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow
import timber.log.Timber

val MIME_PDF = "application/pdf"
val MIME_IMAGE = "image/jpg"

private val fileSizeFormat = DecimalFormat("#,##0.#")
private val units = arrayOf("B", "KB", "MB", "GB")

/**
 * Zero and negative sizes return "0B" with no space, unlike the "<value> <unit>" form used for
 * positive sizes.
 */
fun Long.formatAsSize(): String {
    if (this <= 0) return "0B"

    // digitGroups is the base-1024 exponent rounded down: 1536 gives log10(1536)/log10(1024) ≈
    // 1.06, so 1, then 1536/1024 = 1.5, formatted as "1.5 KB".
    val digitGroups = (log10(this.toDouble()) / log10(1024.0)).toInt()
    val sizeValue = this / 1024.0.pow(digitGroups.toDouble())

    return "${fileSizeFormat.format(sizeValue)} ${units[digitGroups]}"
}

/**
 * Returns func's result, or default when func throws an Exception; Errors and other Throwables
 * still propagate. Being inline, func may return from the caller.
 */
inline fun <T> suppress(default: T? = null, logErrors: Boolean = false, func: () -> T): T? {
    return try {
        func()
    } catch (e: Exception) {
        // apply returns default itself, so logging doesn't change the value handed back.
        default.apply {
            if (logErrors) Timber.e(e)
        }
    }
}

/**
 * Unit-returning variant: runs func and discards any Exception, optionally logging it.
 */
inline fun suppress(logErrors: Boolean = false, func: () -> Unit) {
    try {
        func()
    } catch (e: Exception) {
        if (logErrors) Timber.e(e)
    }
}

/**
 * Logs elapsed wall-clock time; if func throws, the exception propagates and nothing is logged.
 */
inline fun benchmark(func: () -> Unit) {
    val start = System.currentTimeMillis()
    func()
    Timber.d("Function completed in ${System.currentTimeMillis() - start}ms");
}

/**
 * Runs cb only for a non-null input; returns null when input is null, otherwise Unit.
 */
inline fun <T> whenNotNull(input: T?, cb: (T) -> Unit): Unit? {
    return input?.let(cb)
}

inline fun <T, R> letNotNull(input: T?, cb: (T) -> R): R? {
    return input?.let(cb)
}

/**
 * Runs f and then returns result (true by default), whatever f did.
 */
inline fun consume(result: Boolean = true, f: () -> Unit): Boolean {
    f()
    return result
}

/**
 * Passes this group as parent so the root gets layout params; with attachToRoot false the inflated
 * view is returned unattached.
 */
fun ViewGroup.inflate(@LayoutRes layoutId: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)
}

/**
 * Looks up the type from the file's extension; both an unknown extension and any exception yield
 * "application/octet-stream".
 */
val File.mimeType: String
    get() = try {
        val fileExtension = extension
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension) ?: "application/octet-stream"
    } catch (e: Exception) {
        "application/octet-stream"
    }

/**
 * Temporarily enables the drawing cache with a white background, copies the cache, then restores
 * the view's original flag and colour. Returns null when no cache could be built.
 */
val View.bitmap: Bitmap?
    get() {
        val willNotCacheDrawing = willNotCacheDrawing()
        setWillNotCacheDrawing(false)
        val backgroundColor = drawingCacheBackgroundColor
        setDrawingCacheBackgroundColor(Color.WHITE)
        // A non-zero previous background means an existing cache may have been drawn with it, so
        // it is dropped to force a rebuild on white.
        if (backgroundColor != 0) {
            destroyDrawingCache()
        }
        buildDrawingCache()
        // Copies the cache because destroyDrawingCache on the next line releases the cached
        // bitmap.
        val bitmap = drawingCache?.let { Bitmap.createBitmap(it) }
        destroyDrawingCache()
        setWillNotCacheDrawing(willNotCacheDrawing)
        setDrawingCacheBackgroundColor(backgroundColor)
        return bitmap
    }

/**
 * Decodes a QR code from the preview's luminance plane; any failure, including no code found,
 * returns null.
 */
fun CameraView.Preview.parseString(qrCodeReader: QRCodeReader = QRCodeReader()): String? {
    var bytes = data
    var width = this.width
    var height = this.height
    // When orientation equals 1, only the first width*height bytes (the luminance plane) are
    // rotated into a new array; later bytes of yuv stay zero, which the luminance source never
    // reads.
    if (orientation == 1) {
        // Rotate the luminance plane so portrait previews can be decoded
        val yuv = ByteArray(bytes.size)
        for (y in 0 until this.height) {
            for (x in 0 until this.width) {
                // Pixel (x, y) moves to row x, column height-1-y of an image height pixels wide:
                // with width 4 and height 3, (0, 0) lands at index 2.
                yuv[x * this.height + this.height - y - 1] = bytes[x + y * this.width]
            }
        }
        // Swaps the dimensions to match the rotated buffer.
        val tmp = width
        width = this.height
        height = tmp
        bytes = yuv
    }

    return try {
        val source = PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false)
        qrCodeReader.decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (e: Exception) {
        null
    }
}

/**
 * Installs a fresh drawable on each call and encodes presence as a level: ONLINE 0, IDLE_15 25,
 * IDLE_30 50, IDLE_45 75, and every other value, including offline, 100.
 */
fun ImageView.applyPresence(userPresence: UserPresence) {
    val drawable = PieProgressDrawable()
    setImageDrawable(drawable)
    drawable.setDrawCounterClockwise(true)
    drawable.setBorderWidth(1f, context.resources.displayMetrics)
    drawable.setColor(ViewUtil.getAttributeColor(context, R.attr.utility_2))
    val progress: Int = when (userPresence) {
        UserPresence.ONLINE -> 0
        UserPresence.IDLE_15 -> 25
        UserPresence.IDLE_30 -> 50
        UserPresence.IDLE_45 -> 75
        else -> 100
    }
    drawable.level = progress
    invalidate()
}

fun TextView.applyPresence(userPresence: UserPresence, idleTime: Long) {
    val text = when (userPresence) {
        UserPresence.ONLINE -> context.getString(R.string.presence_status_online)
        UserPresence.OFFLINE -> context.getString(R.string.presence_status_offline)
        else -> {
            // Divides by 60 and keeps the remainder mod 60, so 3900 gives 65, then 5; the value
            // wraps every 60 units.
            val idleMinutes = (idleTime / 60) % 60
            context.getString(R.string.presence_status_idle, idleMinutes)
        }
    }
    setText(text)
}

/**
 * Collects the id of every SpoofableCharsets range that contains each character; true when the
 * string spans more than one id. Characters in no range are ignored, and an empty string returns
 * false.
 */
fun String.containsMultipleCharSets(): Boolean {
    val charSetFound = HashSet<String>()
    toCharArray().forEach { char ->
        SpoofableCharsets.values().forEach {
            if (it.range.contains(char)) charSetFound.add(it.id)
        }
    }
    return charSetFound.size > 1
}

fun UploadError.isVisible() = false

/**
 * Every error code except USER_VALIDATION_ERROR is reportable.
 */
fun UploadError.isReportable() = when (errorCode) {
    UploadError.ErrorCode.USER_VALIDATION_ERROR -> false
    else -> true
}

/**
 * Returns the button's label for message, URL and location buttons, and null for any other content
 * case.
 */
fun ButtonMsg.Button.asText(context: Context): String? {
    var result: String? = null
    when (contentCase) {
        ButtonMsg.Button.ContentCase.MSGBUTTON -> result = msgButton.text
        ButtonMsg.Button.ContentCase.URLBUTTON -> result = urlButton.text
        ButtonMsg.Button.ContentCase.LOCATIONBUTTON -> result = locationButton.text
        ButtonMsg.Button.ContentCase.DMBUTTON -> {
            val text = dmButton.text
            // A blank DM label is ignored, and the default reply-by-DM string is used instead.
            if (text.isNullOrBlank().not()) result = text
            if (result.isNullOrBlank()) {
                result = context.getString(R.string.bot_button_label_replydm)
            }
        }
        else -> Unit
    }
    return result
}

/**
 * Builds the (title, description) pair shown for a message that failed to send; inbox only changes
 * the wording for DECRYPTION_ERROR.
 */
fun UploadError.ErrorCode.asSentErrorFields(context: Context, inbox: Boolean): Pair<String, String> {
    return when (this) {
        UploadError.ErrorCode.SERVER_ERROR -> context.getString(R.string.message_info_title_send_failed) to context.getString(R.string.message_info_description_try_again_or_report)
        UploadError.ErrorCode.USER_VALIDATION_ERROR -> {
            context.getString(R.string.message_info_title_send_failed_to_members) to context.getString(R.string.message_info_description_try_again_or_report)
        }
        UploadError.ErrorCode.DECRYPTION_ERROR -> if (inbox) {
            context.getString(R.string.message_info_title_cant_read_message) to context.getString(R.string.message_info_description_ask_sender_to_resend)
        } else {
            context.getString(R.string.message_info_title_message_failed) to context.getString(R.string.message_info_description_decryption_outbox_error)
        }
        UploadError.ErrorCode.DEVICE_SUSPENDED -> {
            context.getString(R.string.message_info_title_app_suspended) to context.getString(R.string.message_info_description_account_not_active)
        }
        UploadError.ErrorCode.USER_SUSPENDED -> context.getString(R.string.message_info_title_account_suspended) to context.getString(R.string.message_info_description_account_not_active)
        UploadError.ErrorCode.MESSAGE_RATE_LIMITED -> {
            context.getString(R.string.message_info_title_rate_limited) to context.getString(R.string.message_info_description_too_many_messages)
        }
        UploadError.ErrorCode.MESSAGE_ALREADY_SENT -> {
            context.getString(R.string.message_info_title_send_failed) to context.getString(R.string.message_info_description_system_error)
        }
        else -> {
            context.getString(R.string.message_info_title_send_failed) to context.getString(R.string.message_info_description_try_again_or_report)
        }
    }
}

/**
 * Per-recipient counterpart of asSentErrorFields, with recipient-specific wording; unlisted codes
 * fall back to the generic send-failed pair.
 */
fun UploadError.ErrorCode.asUserErrorFields(context: Context, inbox: Boolean): Pair<String, String> = when (this) {
    UploadError.ErrorCode.USER_VALIDATION_ERROR -> {
        context.getString(R.string.message_info_title_cant_find_account) to
                context.getString(R.string.message_info_description_account_doesnt_exists)
    }
    UploadError.ErrorCode.USER_SUSPENDED -> {
        context.getString(R.string.message_info_title_users_suspended) to
                context.getString(R.string.message_info_description_users_suspended)
    }
    UploadError.ErrorCode.USER_NO_ACTIVE_DEVICES -> {
        context.getString(R.string.message_info_title_device_error) to
                context.getString(R.string.message_info_description_account_no_active_device)
    }
    UploadError.ErrorCode.NETWORK_FEDERATION_FAILED -> {
        context.getString(R.string.message_info_title_timeout_error) to
                context.getString(R.string.message_info_description_account_timeout)
    }
    UploadError.ErrorCode.USER_NOT_ACTIVE -> {
        context.getString(R.string.message_info_title_account_removed) to
                context.getString(R.string.message_info_description_users_removed)
    }
    UploadError.ErrorCode.DECRYPTION_ERROR -> {
        if (inbox) {
            context.getString(R.string.message_info_title_cant_read_message) to
                    context.getString(R.string.message_info_description_ask_sender_to_resend)
        } else {
            context.getString(R.string.message_info_title_message_failed) to
                    context.getString(R.string.message_info_description_decryption_outbox_error)
        }
    }
    else -> {
        context.getString(R.string.message_info_title_send_failed) to
                context.getString(R.string.message_info_description_try_again_or_report)
    }
}

fun FragmentTransaction.setDefaultAnimation(slideOverAnim: Boolean) :FragmentTransaction {
    // Arguments are enter, exit, popEnter, popExit. In slide-over mode the new fragment slides
    // over a stationary one on both push and pop; otherwise both fragments slide.
    this.setCustomAnimations(
            if (slideOverAnim) R.anim.slide_in_over_from_the_right else R.anim.slide_in_from_right,
            if (slideOverAnim) R.anim.no_animation else R.anim.slide_out_from_left,
            if (!slideOverAnim) R.anim.slide_in_from_left else R.anim.no_animation,
            if (slideOverAnim) R.anim.slide_out_over_to_the_right else R.anim.slide_out_from_right
    )
    // Returns the same transaction so calls can be chained.
    return this
}

fun TabLayout.tabs(): List<TabLayout.Tab> {
    val list = ArrayList<TabLayout.Tab>()
    for (i in 0 until tabCount) {
        // Indices run from 0 to tabCount-1, and each lookup is asserted non-null, so a missing tab
        // throws.
        list.add(getTabAt(i)!!)
    }
    return list
}

fun ByteString.toBitmap(): Bitmap? = try {
    val bytes = toByteArray()
    // decodeByteArray returns null for data it cannot decode; exceptions are logged and also give
    // null.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (e: Exception) {
    Timber.e(e)
    Timber.e("Failed to decode an image")
    null
}
