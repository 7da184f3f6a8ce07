package com.selrofen.enterprise.chat.mentions

import android.text.Spanned
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig
import java.util.regex.Pattern

/**
 * Implementation of a [WordTokenizer] that recognizes @mentions and bot commands.
 */
class MentionTokenizer(
        val config: WordTokenizerConfig = WordTokenizerConfig.Builder()
                .setExplicitChars(MENTION_EXPLICIT_CHAR)
                .setMaxNumKeywords(1)
                .setThreshold(1)
                .build()) : WordTokenizer(config) {

    /**
     * A bot command is "/", a letter or mark, then 2 to 126 letters, marks, digits, "-", "_" or
     * ".", then "@" and any such characters; "/help@" matches.
     */
    private val botCommandPattern = Pattern.compile("^/[\\p{L}\\p{M}][\\p{L}\\p{M}\\p{N}\\-_.]{2,126}@[\\p{L}\\p{M}\\p{N}\\-_.]*$")

    companion object {
        const val MENTION_EXPLICIT_CHAR = "@"
    }

    /**
     * Determines whether a given Span of text represents a potential mention.
     *
     * A valid span contains no word breaking character and contains the explicit character. It is
     * either a bot command, or starts with the explicit character followed by nothing or by a
     * letter or digit.
     */
    override fun isValidMention(text: Spanned, start: Int, end: Int): Boolean {
        val span = text.subSequence(start, end)
        // has to have at least the explicitChar.
        if (span.isEmpty()) return false

        if (containsWordBreakingChar(span)) return false

        if (containsExplicitChar(span)) {
            // Checked before the leading-character test because a bot command starts with "/" and
            // carries the "@" later.
            if (botCommandPattern.matcher(span).matches()) return true
            if (!isExplicitChar(span[0])) return false
            // A lone "@" counts, so the query may start empty.
            if (span.length == 1) return true

            val second = span[1]
            // "@a" and "@7" are accepted, "@-" is rejected.
            return Character.isLetterOrDigit(second)
        }

        return false
    }
}
