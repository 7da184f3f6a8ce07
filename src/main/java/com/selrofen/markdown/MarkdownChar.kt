package com.selrofen.markdown

/**
 * One UTF-16 char of the text being rendered, with what the markdown pass found it to be: plain
 * text, or a marker (and which one) that is left out of the output.
 */
class MarkdownChar {

    var value: String = ""

    /**
     * Position of this char in the source text, used to match the source's existing spans.
     */
    var originalIndex: Int = 0

    var formatting: FormattingOptions = FormattingOptions.Plain

    var markdownFormatting: MarkDownFormatting? = MarkDownFormatting.None

    enum class FormattingOptions {
        Plain,
        Markdown,
        Bold,
        Italic,
        Strikethrough,
        Code,
        Blockquote
    }

    enum class MarkDownFormatting {
        None,
        MarkdownSkip,
        BoldStart,
        BoldEnd,
        ItalicStart,
        ItalicEnd,
        StrikethroughStart,
        StrikethroughEnd,
        CodeStart,
        CodeEnd,
        BlockquoteStart,
        BlockquoteEnd
    }
}
