/*
 * Carries the two colors used for code and blockquote spans.
 */
package com.selrofen.markdown

class MarkdownConfiguration(
    val codeBlockBackgroundColor: Int,
    val codeBlockForegroundColor: Int
)
