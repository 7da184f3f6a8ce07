/*
 * Appends one run of text to a SpannableStringBuilder and styles just that run. Code and
 * blockquote formats get a monospace face plus the configured background and foreground colors.
 * Bold, italic and strikethrough each get their own span, and any given spans are reattached over
 * the same range.
 */
package com.selrofen.markdown

import android.graphics.Typeface
import com.selrofen.markdown.MarkdownChar.FormattingOptions
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan

/**
 * Appends [text] and applies the spans for the given [format] options and any [existingSpans] to it.
 */
fun SpannableStringBuilder.appendFormattedString(
    text: String,
    format: ArrayList<FormattingOptions>,
    config: MarkdownConfiguration,
    existingSpans: Array<CharacterStyle>?
): SpannableStringBuilder {
    append(text)
    // The run's range is found with lastIndexOf after appending, so for a builder holding "ab" and
    // text "cd", each span covers 2 to 4.
    if (format.contains(FormattingOptions.Code) || format.contains(FormattingOptions.Blockquote)) {
        setSpan(
            TypefaceSpan("monospace"),
            this.lastIndexOf(text),
            this.lastIndexOf(text) + text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        setSpan(
            BackgroundColorSpan(config.codeBlockBackgroundColor),
            this.lastIndexOf(text),
            this.lastIndexOf(text) + text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        setSpan(
            ForegroundColorSpan(config.codeBlockForegroundColor),
            this.lastIndexOf(text),
            this.lastIndexOf(text) + text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    // Bold and italic add separate StyleSpans, so both together render as bold italic.
    if (format.contains(FormattingOptions.Bold)) {
        setSpan(
            StyleSpan(Typeface.BOLD),
            this.lastIndexOf(text),
            this.lastIndexOf(text) + text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    if (format.contains(FormattingOptions.Italic)) {
        setSpan(
            StyleSpan(Typeface.ITALIC),
            this.lastIndexOf(text),
            this.lastIndexOf(text) + text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    if (format.contains(FormattingOptions.Strikethrough)) {
        setSpan(
            StrikethroughSpan(),
            this.lastIndexOf(text),
            this.lastIndexOf(text) + text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    // Null and empty arrays are skipped. Each given span is set over the new run with exclusive
    // bounds, so later appends do not extend it.
    if (!existingSpans.isNullOrEmpty()) {
        existingSpans.forEach { span ->
            setSpan(
                span,
                this.lastIndexOf(text),
                this.lastIndexOf(text) + text.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
    // Returns the builder for chaining.
    return this
}
