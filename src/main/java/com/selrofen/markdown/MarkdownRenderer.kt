/*
 * Turns a SpannableString with chat-style markers (* bold, _ italic, ~ strikethrough, ` code, ```
 * block) into a SpannableStringBuilder from which the matched markers are dropped. format runs
 * three steps in a fixed order. First, convertStringToMarkdownString makes one MarkdownChar per
 * UTF-16 char and records the runs of existing CharacterStyle spans in existingSpansMap. Next,
 * flagMarkdownCharacters scans the chars through a last/current/next window and tags the matched
 * markers. Finally, buildSpannableString walks those tags with a list of active options and hands
 * each run of text to appendFormattedString. existingSpansMap is shared by the first and last step
 * and is emptied after building.
 */
package com.selrofen.markdown

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.CharacterStyle
import com.selrofen.markdown.MarkdownChar.FormattingOptions
import com.selrofen.markdown.MarkdownChar.MarkDownFormatting

/**
 * config is not read here; it is passed unchanged to every appendFormattedString call.
 */
class MarkdownRenderer(private val config: MarkdownConfiguration) {
    /**
     * In Java regex, \p{Punct} is the ASCII punctuation class, and it includes all four marker
     * characters *, _, ~ and `. isPunc therefore takes exceptFor, so that a marker can be kept
     * from counting as a boundary.
     */
    private val punctuationRegex = "\\p{Punct}".toRegex()


    companion object {
        private const val BoldMarker: String = "*"
        private const val ItalicMarker: String = "_"
        private const val StrikeThroughMarker: String = "~"
        private const val CodeMarker: String = "`"
        private const val BlockQuoteMarker: String = "```"
    }

    /**
     * Maps each run [start, end) of the original text that carries CharacterStyle spans to those
     * spans; end is exclusive. convertStringToMarkdownString fills it, and buildSpannableString
     * reads it through each MarkdownChar's originalIndex. buildSpannableString then replaces it
     * with an empty map, so runs never carry over into the next format call.
     */
    private var existingSpansMap = hashMapOf<Pair<Int, Int>, Array<CharacterStyle>>()

    /**
     * Every char must be \n or \r. An empty string gives false, so the empty look-ahead past
     * either end of the text never counts as a line break.
     */
    private fun isNewline(str: String): Boolean {
        if (str.isEmpty()) return false
        return str.all { it.isWhitespace() && (it == '\n' || it == '\r') }
    }

    /**
     * Counts \n and \r too, since isWhitespace is true for them. An empty string gives false, so
     * callers test next.isEmpty() on its own where the text edge should act as a boundary.
     */
    private fun isSpace(str: String): Boolean {
        if (str.isEmpty()) return false
        return str.all { it.isWhitespace() }
    }

    /**
     * Each char is tested on its own against the regex. For example, isPunc(")") is true but
     * isPunc("*", "*") is false, so a * followed by another * is not seen as closed by
     * punctuation.
     */
    private fun isPunc(
        str: String,
        exceptFor: String? = null
    ) : Boolean {
        if (str.isEmpty()) return false
        if (exceptFor != null && str.contains(exceptFor)) return false
        return str.all {
            it.toString().matches(punctuationRegex)
        }
    }

    /**
     * Used to stop a backtick right after a letter or digit, as in a`b, from opening code.
     */
    private fun isAlphaNumeric(str: String) : Boolean {
        if (str.isEmpty()) return false
        return str.all { it.isLetterOrDigit() }
    }



    /**
     * Joins the values from start through start + len inclusive, which is len + 1 chars. It
     * returns an empty string when start + len is past the last index. Callers pass len = index -
     * start, so the result runs from opener to closer: for "*hi*" with start 0 and index 3 it
     * gives "*hi*".
     */
    private fun portion(
        arr: ArrayList<MarkdownChar>,
        start: Int,
        len: Int
    ) : String {
        var merged = ""
        val end = start + len
        if (end > arr.size - 1) return merged
        for (i in start..end) merged+=arr[i].value
        return merged
    }



    //Public Class Methods
    /**
     * @desc Format text to render markdown spannable string
     * @param spannableString original text
     * @return formatted spannable string
     */
    fun format(spannableString: SpannableString) : SpannableStringBuilder {
        // The order is fixed: flagging needs the list built here, and building reads
        // existingSpansMap, which this same conversion fills.
        var markup: ArrayList<MarkdownChar> = convertStringToMarkdownString(spannableString)
        flagMarkdownCharacters(markup)
        return buildSpannableString(markup, config)
    }


    /**
     * @desc Convert the plain text to Markdown array
     * Also setup existing spans mapper if any
     * @param spannableString original spannable string
     * @return ArrayList<MarkdownChar>
     */
    private fun convertStringToMarkdownString(spannableString: SpannableString) : ArrayList<MarkdownChar> {
        val markdownArr = arrayListOf<MarkdownChar>()
        var index : Int = 0
        // Iterates UTF-16 chars, so a surrogate pair becomes two MarkdownChars. originalIndex
        // keeps each char's position in the input so it can be matched against span runs later.
        for (ch in spannableString){
            val char = MarkdownChar()
            char.value = ch.toString()
            char.originalIndex = index
            markdownArr.add(char)
            index++
        }

        // Setup existing span ranges
        var startIndex = 0
        var endIndex = 0
        // Splits the text wherever a CharacterStyle span starts or ends, so the set of spans stays
        // the same inside each [startIndex, endIndex). nextSpanTransition returns the limit when
        // no later transition exists, so the loop always moves forward and stops at the text
        // length. Example: "hello" with one span over 1..3 gives the runs (0,1), (1,3) and (3,5),
        // and only (1,3) is stored.
        while (startIndex < spannableString.length) {
            endIndex = spannableString.nextSpanTransition(startIndex, spannableString.length, CharacterStyle::class.java)
            val spans = spannableString.getSpans(startIndex, endIndex, CharacterStyle::class.java)
            if (spans.isNotEmpty())
                // Runs without spans are not stored. An empty map sends every char down the plain
                // append path in buildSpannableString.
                existingSpansMap[Pair(startIndex, endIndex)] = spans

            startIndex = endIndex
        }

        return markdownArr
    }


    /**
     * Format the Markdown string by identifying markdown ranges
     * @param markdownString markdown string array
     */
    fun flagMarkdownCharacters(markdownString : ArrayList<MarkdownChar>) {
        // An empty list leaves nothing to flag.
        if (markdownString.size == 0) return
        // Each *Start holds the index of an opener that is not yet closed, or -1 when none is
        // open. quoteLength counts backticks in a row while a fence is forming.
        // boldFirstMarkerHasSpaces records that the bold opener was followed by whitespace.
        var boldStart : Int = -1
        var italicStart : Int = -1
        var strikeStart : Int = -1
        var codeStart : Int = -1
        var quoteStart : Int = -1
        var quoteLength = 0
        var boldFirstMarkerHasSpaces = false
        // The loop stops after polling this index.
        val endPolling = markdownString.size
        // Starts at -1 so that the first pass only primes the window. After that, last, current
        // and next hold the values at index - 1, index and index + 1, with "" beyond either end.
        var index = -1
        var last = ""
        var current = ""
        var next = ""
        // The loop makes one pass past the last char, with index equal to size and current "". No
        // branch acts on an empty current, so that pass only reaches the break at the bottom.
        while (true) {
            // Forward pointer
            next = if (index < markdownString.size - 1)
                markdownString[index+1].value
            else ""
            if (index == -1) {
                if (index == endPolling) break
                index++
                last = current
                current = next
                continue
            }
            // A bold opener is a * that follows whitespace, the start of the text, or a ~ or _
            // whose own range is open, and that is not followed by another *, so "**" never opens.
            // Example: in "x *hi* y" the * at 2 opens because last is a space and next is h.
            if (current == BoldMarker) {
                if (boldStart == -1) {
                    if (last == BoldMarker) {
                    } else if (isSpace(last) ||
                        last.isEmpty() ||
                        last == StrikeThroughMarker ||
                        last == ItalicMarker) {
                        // A preceding _ or ~ allows the opener only while that marker's range is
                        // open. So nesting such as _*a*_ works, but in a_*b* the stray _ keeps
                        // bold from opening.
                        if (! (last == ItalicMarker && italicStart == -1) && !(last == StrikeThroughMarker && strikeStart == -1)) {
                            if (isSpace(next)) {
                                boldStart = index
                                // Remembered so that a later * directly after whitespace restarts
                                // the range instead of closing it.
                                boldFirstMarkerHasSpaces = true
                            } else {
                               if (next != BoldMarker) {
                                   boldStart = index
                               }
                            }
                        }
                    }
                } else {
                    // With a spaced opener, a * that follows whitespace replaces the opener. In "*
                    // a *" the second * has a space before it, so it becomes the new opener and
                    // nothing is bolded.
                    if (boldFirstMarkerHasSpaces) {
                        if (isSpace(last)) {
                            boldStart = index
                        } else {
                            // A closer must be followed by whitespace, the end of the text,
                            // punctuation other than *, or another marker. A * in the middle of a
                            // word is therefore not a closer.
                            if (isSpace(next) || isPunc(next, BoldMarker) || next.isEmpty() || next == StrikeThroughMarker || next == ItalicMarker || next == CodeMarker) {
                                // Closing in front of a _ is refused while italic is not open,
                                // because that _ may open italic. The range is still dropped,
                                // since boldStart is reset just below.
                                if (next != ItalicMarker || italicStart != -1) {
                                    // Strips all three inline markers from the text between opener
                                    // and closer. If nothing is left, as in *_*, the pair stays
                                    // unflagged and renders as plain text.
                                    val substring = portion(markdownString, boldStart, index - boldStart).replace(ItalicMarker, "", true).replace(BoldMarker, "", true).replace(StrikeThroughMarker,"", true)
                                    if (substring.isNotEmpty()) {
                                        // Mark the start
                                        markdownString[boldStart].formatting = MarkdownChar.FormattingOptions.Markdown
                                        markdownString[boldStart].markdownFormatting = MarkdownChar.MarkDownFormatting.BoldStart
                                        markdownString[index].formatting = MarkdownChar.FormattingOptions.Markdown
                                        markdownString[index].markdownFormatting = MarkdownChar.MarkDownFormatting.BoldEnd
                                        // Whitespace right inside either marker is flagged
                                        // MarkdownSkip so it is dropped from the output. In "* a*"
                                        // this removes the space at index 1.
                                        if (isSpace(markdownString[boldStart + 1].value)) {
                                            markdownString[boldStart + 1].formatting = MarkdownChar.FormattingOptions.Markdown
                                            markdownString[boldStart + 1].markdownFormatting = MarkdownChar.MarkDownFormatting.MarkdownSkip
                                        }
                                        if (isSpace(markdownString[index-1].value)) {
                                            markdownString[index-1].formatting = MarkdownChar.FormattingOptions.Markdown
                                            markdownString[index-1].markdownFormatting = MarkdownChar.MarkDownFormatting.MarkdownSkip
                                        }
                                    }
                                }
                                boldStart = -1
                                boldFirstMarkerHasSpaces = false
                            } else {
                                // A * followed by another * cancels the range; any other * becomes
                                // the new opener.
                                if (next == BoldMarker) {
                                    boldStart = -1
                                } else {
                                    boldStart = index
                                }
                            }
                        }
                    } else {
                        // Same closing test as in the spaced case, but without the rule that
                        // whitespace before the * restarts the range. In "*a *" the closer sits
                        // after a space, and that space becomes MarkdownSkip.
                        if (isSpace(next) || isPunc(next, BoldMarker) || next.isEmpty() || next == StrikeThroughMarker || next == ItalicMarker || next == CodeMarker) {
                            if (next != ItalicMarker || italicStart != -1) {
                                val substring = portion(markdownString, boldStart, index - boldStart).replace(ItalicMarker, "", true).replace(BoldMarker, "", true).replace(StrikeThroughMarker,"", true)
                                if (substring.isNotEmpty()) {
                                    // Mark the start
                                    markdownString[boldStart].formatting = MarkdownChar.FormattingOptions.Markdown
                                    markdownString[boldStart].markdownFormatting =
                                        MarkdownChar.MarkDownFormatting.BoldStart
                                    markdownString[index].formatting = MarkdownChar.FormattingOptions.Markdown
                                    markdownString[index].markdownFormatting =
                                        MarkdownChar.MarkDownFormatting.BoldEnd
                                    if (isSpace(markdownString[boldStart + 1].value)) {
                                        markdownString[boldStart + 1].formatting =
                                            MarkdownChar.FormattingOptions.Markdown
                                        markdownString[boldStart + 1].markdownFormatting =
                                            MarkdownChar.MarkDownFormatting.MarkdownSkip
                                    }
                                    if (isSpace(markdownString[index - 1].value)) {
                                        markdownString[index - 1].formatting =
                                            MarkdownChar.FormattingOptions.Markdown
                                        markdownString[index - 1].markdownFormatting =
                                            MarkdownChar.MarkDownFormatting.MarkdownSkip
                                    }
                                }
                            }
                            boldStart = -1
                        } else {
                            // Example: in "*a*b c*" the * at 2 is followed by b, so the range
                            // restarts at 2. The * at 6 then closes it, so "b c" is bold and the
                            // first * stays as visible text.
                            if (next == BoldMarker) {
                                boldStart = -1
                            } else boldStart = index
                        }
                    }
                    // Cleared on every * seen while a range is open, so the whitespace rule
                    // applies only to the first * after the opener.
                    boldFirstMarkerHasSpaces = false
                }
            } else if (current == ItalicMarker) {
                // The opener rules mirror bold: the _ must follow whitespace, the start of the
                // text, or an open ~ or * range. The next test, as written, only requires that
                // next is not another _.
                if (italicStart == -1) {
                    if (last == ItalicMarker) {

                    } else if (isSpace(last) ||
                        last.isEmpty() ||
                        last == StrikeThroughMarker ||
                        last == BoldMarker) {
                        if (!(last == BoldMarker && boldStart == -1) && ! (last == StrikeThroughMarker && strikeStart == -1)) {
                            // Can be a seperator
                            if (isSpace(next) || next != ItalicMarker) {
                                italicStart = index;
                            }
                        }
                    }
                } else {
                    // Unlike bold, a _ that fails the closing test leaves the range open instead
                    // of restarting it. Example: in "_a_b_ x" the middle _ is followed by b, so
                    // italic runs from 0 to 4 and covers a_b, with the inner _ kept as text.
                    if (isSpace(next) || isPunc(next, ItalicMarker) || next.isEmpty() || next == StrikeThroughMarker || next == BoldMarker || next == CodeMarker) {
                        val substring = portion(markdownString, italicStart, index - italicStart).replace(ItalicMarker, "", true).replace(BoldMarker, "", true).replace(StrikeThroughMarker,"", true)
                        if (substring.isNotEmpty()) {
                            // Mark the start
                            markdownString[italicStart].formatting = MarkdownChar.FormattingOptions.Markdown
                            markdownString[italicStart].markdownFormatting = MarkdownChar.MarkDownFormatting.ItalicStart
                            markdownString[index].formatting = MarkdownChar.FormattingOptions.Markdown
                            markdownString[index].markdownFormatting = MarkdownChar.MarkDownFormatting.ItalicEnd
                            if (isSpace(markdownString[italicStart+1].value)) {
                                markdownString[italicStart+1].formatting = MarkdownChar.FormattingOptions.Markdown
                                markdownString[italicStart+1].markdownFormatting = MarkdownChar.MarkDownFormatting.MarkdownSkip
                            }
                            if (isSpace(markdownString[index-1].value)) {
                                markdownString[index-1].formatting = MarkdownChar.FormattingOptions.Markdown
                                markdownString[index-1].markdownFormatting = MarkdownChar.MarkDownFormatting.MarkdownSkip
                            }
                        }
                        // Reset whether or not the pair was flagged, so a pair with only markers
                        // inside, such as _*_, is discarded.
                        italicStart = -1
                    }
                }
            } else if (current == StrikeThroughMarker) {
                // While a range is open, a ~ inside a word cancels it: nothing marks a boundary
                // after it and no whitespace comes before it, as in "~a~b". A ~ after whitespace
                // becomes the new opener. Any other ~ closes the range.
                if (strikeStart != -1) {
                    if (!(isSpace(next) || isPunc(next) || next.isEmpty() || next == BoldMarker || next == ItalicMarker || next == CodeMarker || next == StrikeThroughMarker) && !isSpace(last)) {
                        strikeStart = -1
                    } else if (isSpace(last)) strikeStart = index
                    else {
                        // Can be a seperator
                        if (! (next == ItalicMarker && italicStart == -1) && ! (next == BoldMarker && boldStart == -1) ) {
                            val substring = portion(markdownString, strikeStart, index - strikeStart).replace(ItalicMarker, "", true).replace(BoldMarker, "", true).replace(StrikeThroughMarker,"", true);
                            if (substring.isNotEmpty()) {
                                // Mark the start
                                markdownString[strikeStart].formatting = MarkdownChar.FormattingOptions.Markdown
                                markdownString[strikeStart].markdownFormatting = MarkdownChar.MarkDownFormatting.StrikethroughStart
                                markdownString[index].formatting = MarkdownChar.FormattingOptions.Markdown
                                markdownString[index].markdownFormatting = MarkdownChar.MarkDownFormatting.StrikethroughEnd
                                if (isSpace(markdownString[strikeStart+1].value)) {
                                    markdownString[strikeStart+1].formatting = MarkdownChar.FormattingOptions.Markdown
                                    markdownString[strikeStart+1].markdownFormatting = MarkdownChar.MarkDownFormatting.MarkdownSkip
                                }
                                if (isSpace(markdownString[index-1].value)) {
                                    markdownString[index-1].formatting = MarkdownChar.FormattingOptions.Markdown
                                    markdownString[index-1].markdownFormatting = MarkdownChar.MarkDownFormatting.MarkdownSkip
                                }
                            }
                        }
                        strikeStart = -1
                    }
                } else if (last != StrikeThroughMarker && (isSpace(last) || last.isEmpty() || last == BoldMarker || last == ItalicMarker) && (!(last == BoldMarker && boldStart == -1) && !(last == ItalicMarker && italicStart == -1)) && (next != StrikeThroughMarker)) {
                    strikeStart = index
                }
            } else if (current == CodeMarker) {
                // While a fence is open, a ` followed by another ` starts the count toward a
                // closing fence.
                if (quoteLength == 0 && quoteStart != -1 && next == CodeMarker) {
                    // We need this one as well
                    quoteLength++;
                } else if (quoteLength == 1 && next == CodeMarker) {
                    quoteLength++
                } else if (quoteLength == 2) {
                    if (quoteStart == -1) {
                        quoteStart = index
                    } else {
                        // A closing fence followed by a letter, digit or other non-boundary char
                        // does not close. quoteLength is reset below and the block stays open.
                        if (!isSpace(next) && !isPunc(next, CodeMarker) && next.isNotEmpty() && next != StrikeThroughMarker && next != ItalicMarker && next != BoldMarker) {
                            // Continue, don't stop, Do nothing
                        } else {
                            // Skip the opening markers
                            markdownString[quoteStart - 1].formatting =
                                MarkdownChar.FormattingOptions.Markdown
                            // Example: for "```x```" the opening fence is 0..2, so quoteStart is
                            // 2, and the closing fence ends at index 6. Indexes 0, 1, 4 and 5
                            // become MarkdownSkip, 2 becomes BlockquoteStart and 6 becomes
                            // BlockquoteEnd, so only x is rendered.
                            markdownString[quoteStart - 1].markdownFormatting =
                                MarkdownChar.MarkDownFormatting.MarkdownSkip

                            markdownString[quoteStart - 2].formatting =
                                MarkdownChar.FormattingOptions.Markdown
                            markdownString[quoteStart - 2].markdownFormatting =
                                MarkdownChar.MarkDownFormatting.MarkdownSkip

                            // Mark the start
                            markdownString[quoteStart].formatting =
                                MarkdownChar.FormattingOptions.Markdown
                            markdownString[quoteStart].markdownFormatting =
                                MarkdownChar.MarkDownFormatting.BlockquoteStart
                            // Also mark end
                            markdownString[index-1].formatting =
                                MarkdownChar.FormattingOptions.Markdown
                            markdownString[index-1].markdownFormatting =
                                MarkdownChar.MarkDownFormatting.MarkdownSkip

                            markdownString[index-2].formatting =
                                MarkdownChar.FormattingOptions.Markdown
                            markdownString[index-2].markdownFormatting =
                                MarkdownChar.MarkDownFormatting.MarkdownSkip

                            markdownString[index].formatting =
                                MarkdownChar.FormattingOptions.Markdown
                            markdownString[index].markdownFormatting =
                                MarkdownChar.MarkDownFormatting.BlockquoteEnd
                            // Lowest priority formatting
                            var i = quoteStart + 1
                            // Clears Markdown flags from quoteStart + 1 through index - 3, so
                            // markers inside the block render as literal text. In the example
                            // above only index 3 is checked.
                            while (i < index - 2) {
                                if (markdownString[i].formatting == MarkdownChar.FormattingOptions.Markdown) {
                                    markdownString[i].formatting =
                                        MarkdownChar.FormattingOptions.Plain
                                    markdownString[i].markdownFormatting =
                                        MarkdownChar.MarkDownFormatting.None
                                }
                                i++
                            }
                            quoteStart = -1
                        }

                    }
                    // Reached on every third backtick, whether it opened a fence, closed one or
                    // did neither.
                    quoteLength = 0
                } else {
                    // A backtick that is not part of a fence run. When code is open, it closes the
                    // code range.
                    quoteLength = 0
                    if (codeStart != -1) {
                        // Mark the start
                        markdownString[codeStart].formatting = MarkdownChar.FormattingOptions.Markdown
                        markdownString[codeStart].markdownFormatting = MarkdownChar.MarkDownFormatting.CodeStart
                        markdownString[index].formatting = MarkdownChar.FormattingOptions.Markdown
                        markdownString[index].markdownFormatting = MarkdownChar.MarkDownFormatting.CodeEnd
                        // Lowest priority formatting
                        var i = codeStart + 1
                        // Clearing the inner flags gives code priority over the other markers. A
                        // bold pair that lies entirely inside backticks stays as literal *
                        // characters.
                        while (i < index) {
                            if (markdownString[i].formatting == MarkdownChar.FormattingOptions.Markdown) {
                                markdownString[i].formatting = MarkdownChar.FormattingOptions.Plain
                                markdownString[i].markdownFormatting = MarkdownChar.MarkDownFormatting.None
                            }
                            i++
                        }
                        codeStart = -1
                    } else if (last != CodeMarker) {
                        // A ` right after a letter or digit never opens code. A ` right after
                        // another ` is left to the fence counter.
                        if (isAlphaNumeric(last)) {

                        } else if (!isSpace(next)) {
                            // A ` followed by another ` starts a possible fence. codeStart is not
                            // set, so this backtick cannot open inline code.
                            if (next == CodeMarker) {
                                // Possible start of a block quote
                                quoteLength++;
                                if (!isSpace(last) && !last.isEmpty() && last != StrikeThroughMarker && last != ItalicMarker && last != BoldMarker) {
                                    // Definitely to be included in the blockquote
                                }
                            } else codeStart = index;
                        } else {
                            // There is a space, might a beginning of quotation
                            codeStart = index;
                        }
                    }
                }
            } else if (isNewline(current)) {
                // A line break ends any open bold, italic or code range without flagging it.
                // strikeStart and quoteStart are kept, so those ranges can span lines.
                boldStart = -1
                italicStart = -1
                boldFirstMarkerHasSpaces = false
                codeStart = -1
            }
            if (index == endPolling) {
                break;
            }
            // Shifts the window by one; current takes the look-ahead value read at the top of this
            // pass.
            index++
            last = current
            current = next
        }
    }

    /**
     * Rebuilds the text from the flagged chars. Each Markdown-flagged char first flushes the
     * pending plain run with the options active so far, then adds or removes one option. Flagged
     * chars are never appended, so markers and MarkdownSkip whitespace vanish. Example: for "*hi*
     * x", "hi" is flushed with [Bold] at the BoldEnd, and " x" is flushed with [] at the end.
     */
    private fun buildSpannableString(markdownString: ArrayList<MarkdownChar>, config: MarkdownConfiguration) : SpannableStringBuilder {
        var spannableString = SpannableStringBuilder()
        // The active options. add appends an entry, and remove drops one matching entry or does
        // nothing if none is present.
        var formatting : ArrayList<FormattingOptions> = arrayListOf()
        var appending : SpannableStringBuilder = SpannableStringBuilder()
        var rendered : SpannableStringBuilder = SpannableStringBuilder()
        // The existing spans of the original run now being copied, or null outside any run.
        var spans : Array<CharacterStyle>? = null
        // False right after a BlockquoteEnd. The next plain char then gets a line break in front
        // of it, so text after a block starts on a new line.
        var first_marker = true
        for (char in markdownString) {
            if (char.formatting == MarkdownChar.FormattingOptions.Markdown) {
                // The pending run is flushed before the options change, so it keeps the formatting
                // that was active while it was collected.
                if (appending.isNotEmpty()) {
                    if (!first_marker) {
                        rendered.append(SpannableStringBuilder("\n"))
                        first_marker = true
                    }
                    rendered.appendFormattedString(appending.toString(), formatting, config, spans)
                }
                appending = SpannableStringBuilder("")
                when (char.markdownFormatting) {
                    MarkDownFormatting.BoldStart -> {
                        formatting.add(FormattingOptions.Bold)
                    }

                    MarkDownFormatting.BoldEnd -> {
                        formatting.remove(FormattingOptions.Bold)
                    }

                    MarkDownFormatting.ItalicStart -> {
                        formatting.add(FormattingOptions.Italic)
                    }

                    MarkDownFormatting.ItalicEnd -> {
                        formatting.remove(FormattingOptions.Italic)
                    }

                    MarkDownFormatting.StrikethroughStart -> {
                        formatting.add(FormattingOptions.Strikethrough)
                    }

                    MarkDownFormatting.StrikethroughEnd -> {
                        formatting.remove(FormattingOptions.Strikethrough)
                    }

                    MarkDownFormatting.CodeStart -> {
                        formatting.add(FormattingOptions.Code)
                    }

                    MarkDownFormatting.CodeEnd -> {
                        formatting.remove(FormattingOptions.Code)
                    }

                    MarkDownFormatting.BlockquoteStart -> {
                        // A block starts on its own line unless it is at the very start of the
                        // output.
                        if (rendered.isNotEmpty())
                            rendered.append(SpannableStringBuilder("\n"))
                        formatting.add(FormattingOptions.Blockquote)
                    }

                    MarkDownFormatting.BlockquoteEnd -> {
                        formatting.remove(FormattingOptions.Blockquote)
                        first_marker = false
                    }

                    // MarkdownSkip changes no option. The char is flagged Markdown, so it is still
                    // left out of the text.
                    MarkDownFormatting.MarkdownSkip -> {  }

                    null -> {  }

                    else -> {}
                }
            } else {
                if (!first_marker) {
                    appending.append("\n")
                    first_marker = true
                }
                // Append it
                if (existingSpansMap.keys.isNotEmpty()) {
                    var appendFlag = true
                    for (range in existingSpansMap.keys) {
                        // First char of a run: flush the text collected so far with the previous
                        // spans, then switch to this run's spans. If the run is longer than one
                        // char, stop here and let appendFlag add the char.
                        if (char.originalIndex == range.first) {
                            if (appending.isNotEmpty()) {
                                rendered.appendFormattedString(appending.toString(), formatting, config, spans)
                            }
                            appending = SpannableStringBuilder("")
                            spans = existingSpansMap[range]
                            if (char.originalIndex != range.second - 1) break
                        }
                        // Last char of a run, since end is exclusive: append it, flush the whole
                        // run with its spans, and go back to null spans. Example: with the run
                        // (1,3) over "abc", a is flushed with no spans, then bc is flushed with
                        // that run's spans.
                        if (char.originalIndex == range.second -1) {
                            appending.append(char.value)
                            rendered.appendFormattedString(appending.toString(), formatting, config, spans)
                            appending = SpannableStringBuilder("")
                            appendFlag = false
                            spans = null
                            break
                        }
                    }
                    // False only when the char was already appended as the last char of a run.
                    if (appendFlag) {
                        appending.append(char.value)
                    }
                }else appending.append(char.value)
            }
        }
        // Final flush of the trailing run, using whatever options and spans are still active.
        rendered.appendFormattedString(appending.toString(), formatting, config, spans)
        spannableString.append(rendered)
        // Cleanup the HashMap
        existingSpansMap = hashMapOf<Pair<Int, Int>,Array<CharacterStyle>>()
        return spannableString
    }

}
