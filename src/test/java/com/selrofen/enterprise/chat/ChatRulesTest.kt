/*
 * Runs the chat's text rules as plain Robolectric tests with no signed-in app. Each markdown test
 * formats a spannable with a fresh renderer built from a zero configuration, then reads the
 * result's spans by the text they cover. The mention test asks the tokenizer whether a whole
 * string counts as a mention.
 */
package com.selrofen.enterprise.chat

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import com.selrofen.enterprise.chat.mentions.MentionTokenizer
import com.selrofen.markdown.MarkdownConfiguration
import com.selrofen.markdown.MarkdownRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** Rules the chat's text rests on: markdown rendering and mention recognition in the input. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ChatRulesTest {

    @Test
    fun markdownMarkersBecomeStylesAndAreDropped() {
        // The trailing 2*3*4 has asterisks between digits, which the expected output keeps as
        // written while every other marker is dropped.
        val out = MarkdownRenderer(MarkdownConfiguration(0, 0)).format(SpannableString("*bold* _it_ ~gone~ `x=1` 2*3*4"))
        assertEquals("bold it gone x=1 2*3*4", out.toString())
        // Maps each span of the class that passes the filter to the text it covers, one entry per
        // span; for example, a single bold span gives ["bold"].
        fun covered(span: Class<*>, filter: (Any) -> Boolean = { true }) = out.getSpans(0, out.length, span)
            .filter(filter).map { out.subSequence(out.getSpanStart(it), out.getSpanEnd(it)).toString() }
        // Bold and italic are both StyleSpan, so the filter tells them apart by style.
        assertEquals(listOf("bold"), covered(StyleSpan::class.java) { (it as StyleSpan).style == Typeface.BOLD })
        assertEquals(listOf("it"), covered(StyleSpan::class.java) { (it as StyleSpan).style == Typeface.ITALIC })
        assertEquals(listOf("gone"), covered(StrikethroughSpan::class.java))
        assertEquals(listOf("x=1"), covered(TypefaceSpan::class.java))
    }

    @Test
    fun mentionTokensAreAtNamesAndBotCommands() {
        val tokenizer = MentionTokenizer()
        fun valid(text: String) = tokenizer.isValidMention(SpannedString(text), 0, text.length)
        // A lone "@" and a bot command with a trailing @name count; a dash after @, a bare name
        // and a name containing a space do not.
        assertEquals(listOf(true, true, true, false, false, false),
            listOf("@", "@bob", "/help@bot", "@-x", "bob", "@bo b").map { valid(it) })
    }

    @Test
    fun styleOnOneCharacterStaysOnIt() {
        val text = SpannableString("a and more")
        // The span is exclusive at both ends, so after formatting it must still cover only "a".
        text.setSpan(StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val out = MarkdownRenderer(MarkdownConfiguration(0, 0)).format(text)
        assertEquals("a and more", out.toString())
        assertEquals(listOf("a"), out.getSpans(0, out.length, StyleSpan::class.java)
            .map { out.subSequence(out.getSpanStart(it), out.getSpanEnd(it)).toString() })
    }

    @Test
    fun doubleBacktickBeforeACodeBlockKeepsTheBlock() {
        // The leading double backtick must not pair with the triple ones: only "code" gets the
        // typeface span, and the text before it keeps its backticks.
        val out = MarkdownRenderer(MarkdownConfiguration(0, 0)).format(SpannableString("``a then ```code```"))
        assertEquals(listOf("code"), out.getSpans(0, out.length, TypefaceSpan::class.java)
            .map { out.subSequence(out.getSpanStart(it), out.getSpanEnd(it)).toString() })
        assertTrue(out.toString().startsWith("``a then"))
    }
}
