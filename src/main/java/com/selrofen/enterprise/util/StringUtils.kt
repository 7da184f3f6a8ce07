package com.selrofen.enterprise.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

import androidx.annotation.ColorInt

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.helpers.UserDialogTouchableSpan
import com.selrofen.enterprise.messages.model.Mention
import com.selrofen.enterprise.messages.model.TextCut

import org.json.JSONObject

import timber.log.Timber

/**
 * Only text that parses as a JSON object gives true. A JSON array, empty text or any parse error
 * gives false.
 */
fun String.isJson(): Boolean {
    return try {
        JSONObject(this)
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * Error correction level M is used. On any encoding failure the error is logged and a blank size
 * by size bitmap is returned instead of throwing.
 */
fun String.generateQRCode(size: Int = 256, foregroundColor: Int = Color.BLACK, backgroundColor: Int = Color.WHITE): Bitmap {
    try {
        val hints = mapOf(Pair(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M))
        val bitMatrix = QRCodeWriter().encode(this, BarcodeFormat.QR_CODE, size, size, hints)
        val bitmap = Bitmap.createBitmap(bitMatrix.width, bitMatrix.height, Bitmap.Config.ARGB_8888)
        // i is the row (y) and j is the column (x), matching bitMatrix[x, y].
        for (i in 0 until bitMatrix.height) {
            for (j in 0 until bitMatrix.width) {
                if (bitMatrix[j, i]) {
                    bitmap.setPixel(j, i, foregroundColor)
                } else {
                    bitmap.setPixel(j, i, backgroundColor)
                }
            }
        }
        return bitmap
    } catch (e: Exception) {
        Timber.e(e)
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    }
}

/**
 * Groups characters in fours separated by spaces, with a newline in place of the space every 20
 * characters. For 24 characters: "aaaa bbbb cccc dddd eeee\nffff". Nothing is appended after the
 * last character.
 */
fun String.formatAsRecoveryKey(): String {
    val builder = StringBuilder()

    var i = 0
    this.forEach { character ->
        if (i > 0 && i != this.length) {
            // Add a newline after every 20 characters
            if (i % 20 == 0) {
                builder.append("\n")
                // Add a space after every 4 characters
            } else if (i % 4 == 0) {
                builder.append(" ")
            }
        }
        builder.append(character)
        i++
    }

    return builder.toString()
}

/**
 * Highlights [searchTerm] matches, replaces [mentions] with their user friendly
 * versions and removes the [textCuts] from this text.
 *
 * @param context Used to create [UserDialogTouchableSpan]'s.
 * @param selfUser The local user.
 * @param highlightColor The color to use for highlighting.
 * @param mentions A list of [Mention] built from the message object; each is
 *                 replaced with its user friendly version and, for other users,
 *                 gets a [UserDialogTouchableSpan].
 * @param searchTerm An optional search term to highlight.
 * @param textCuts The message text cuts.
 * @return [CharSequence] with spans and replacements applied, or as is when no
 *         [mentions], [searchTerm] or text cuts are found.
 */
fun CharSequence.highlightText(
    context: Context,
    selfUser: SelrofenUserInterface,
    @ColorInt highlightColor: Int,
    mentions: List<Mention> = emptyList(),
    searchTerm: String = "",
    textCuts: List<TextCut> = emptyList()
): CharSequence {
    // Spans and replacements go onto a copy, so the receiver is never modified. Empty text is
    // returned unchanged.
    val text = SpannableStringBuilder(this)
    if (text.isNotEmpty()) {
        if (searchTerm.isNotEmpty()) {
            // Save down this index because it can be used as the next search index param
            var index = 0
            while (index > -1) {
                // The match is case-insensitive. Advancing past each match keeps highlights from
                // overlapping: "aa" in "aaa" marks only the first two characters.
                index = text.indexOf(searchTerm, index, true)
                if (index > -1) {
                    val span = ForegroundColorSpan(highlightColor)
                    text.setSpan(
                        span,
                        index,
                        index + searchTerm.length,
                        0
                    )
                    index += searchTerm.length
                    if ((index == -1) || (index >= text.length)) {
                        break
                    }
                }
            }
        }

        // Remove mentions by highest start index to lowers and replace them.
        // Going in descending order here should avoid conflicts with larger
        // mentions being replaced before any smaller ones.
        mentions.asSequence()
            .sortedBy { -it.startIndex }
            .forEach { (serverIdHash, userLabel, start, end) ->
                if (start >= 0 && end <= text.length) {
                    // A range Android rejects, such as start after end, throws here and that
                    // mention is skipped. Mentions are replaced from the highest start down,
                    // because each replacement changes the length of the text after it.
                    try {
                        if (serverIdHash == "@all") {
                            // Highlight the @all
                            text.replace(start, end, userLabel)
                            // The span covers the replacement label, not the original mention
                            // range.
                            val span = ForegroundColorSpan(highlightColor)
                            text.setSpan(
                                span,
                                start,
                                start + userLabel.length,
                                0
                            )
                        } else {
                            text.replace(start, end, "@$userLabel")
                            // Highlight self with color and make it non-clickable
                            if (serverIdHash == selfUser.serverIdHash) {
                                // The +1 in the span end accounts for the "@" prepended to the
                                // label.
                                val span = ForegroundColorSpan(highlightColor)
                                text.setSpan(
                                    span,
                                    start,
                                    start + userLabel.length + 1,
                                    0
                                )
                            } else {
                                val userSpan = UserDialogTouchableSpan(context, serverIdHash)
                                text.setSpan(
                                    userSpan,
                                    start,
                                    start + userLabel.length + 1,
                                    0
                                )
                            }
                        }
                    } catch (exception: Exception) {
                        /* no-op */
                    }
                }
            }

        // Cut the text
        textCuts.asSequence()
            .sortedBy { -it.startIndex }
            .forEach { (start, end) ->
                if (start >= 0 && end <= text.length && start <= end) {
                    // Cuts run after mention replacement, so their indices apply to the replaced
                    // text. They are also applied from the highest start down.
                    try {
                        text.replace(start, end, "")
                    } catch (exception: Exception) {
                    }
                }
            }
    }
    return text
}

/**
 * This will look for all occurrences of any of the passed in [delimiters] within
 * this [CharSequence] and return the index ranges of the matches as a [List] of
 * [Pair]<String-to-[IntRange]>.
 *
 * Note: The return result is sorted ascending order by [IntRange] first value.
 *
 * @param delimiters The delimiters that will be used to look for matches inside
 *                   this [CharSequence].
 * @param ignoreCase (optional) If true this will ignore differences in character case
 *                   when looking for matches. Default value [true].
 * @return A [List] of [Pair] if the [delimiters] are found within this [CharSequence]
 *         or an empty list if none found.
 */
fun CharSequence.filterRanged(
    delimiters: Array<String>,
    ignoreCase: Boolean = true
): List<Pair<String, IntRange>> {
    // Check if this CharSequence contains any of the passed in delimiters to optimize the
    // extract so that it is not always running if not needed.
    if (!delimiters.any { this.contains(it, true) }) {
        // Returns early with no matches when no delimiter occurs at all.
        return emptyList()
    }
    val searches = mutableListOf<Pair<String, IntRange>>()
    // Run the search for each delimiter
    delimiters.forEach { delimiter ->
        val delimiterLength = delimiter.length
        var startIndex = this.indexOf(delimiter, 0, ignoreCase)
        while (startIndex != -1) {
            // until makes closeIndex exclusive, so the range spans exactly the delimiter.
            val closeIndex = startIndex + delimiterLength
            searches.add(Pair(delimiter, startIndex until closeIndex))
            // The next search starts one character before the match end (or just after a
            // one-character match), so matches may share a character: "aa" in "aaa" gives 0..1
            // and 1..2.
            startIndex = this.indexOf(delimiter, startIndex + maxOf(delimiterLength - 1, 1), ignoreCase)
        }
    }
    // sortedBy is stable, so equal starts keep delimiter order.
    return searches.sortedBy { it.second.first }
}

/**
 * The string helpers above in the static form, `StringUtils.formatAsRecoveryKey(key)`.
 */
object StringUtils {

    @JvmStatic
    @JvmOverloads
    fun generateQRCode(text: String, size: Int = 256, foregroundColor: Int = Color.BLACK, backgroundColor: Int = Color.WHITE): Bitmap =
        text.generateQRCode(size, foregroundColor, backgroundColor)

    @JvmStatic
    fun formatAsRecoveryKey(text: String): String = text.formatAsRecoveryKey()

    @JvmStatic
    @JvmOverloads
    fun highlightText(
        text: CharSequence,
        context: Context,
        selfUser: SelrofenUserInterface,
        @ColorInt highlightColor: Int,
        mentions: List<Mention> = emptyList(),
        highlightThis: String = "",
        textCuts: List<TextCut> = emptyList()
    ): CharSequence = text.highlightText(context, selfUser, highlightColor, mentions, highlightThis, textCuts)

    @JvmStatic
    @JvmOverloads
    fun filterRanged(text: CharSequence, delimiters: Array<String>, ignoreCase: Boolean = true): List<Pair<String, IntRange>> =
        text.filterRanged(delimiters, ignoreCase)
}
