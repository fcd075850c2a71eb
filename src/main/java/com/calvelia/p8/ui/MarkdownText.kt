package com.calvelia.p8.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

private val CodeBg = Color(0x33FFFFFF)

/** `# heading` up to six levels. */
private val HEADING = Regex("""^#{1,6}\s+""")
private val BULLET = Regex("""^[-*+]\s+""")

/**
 * Inline markup, first match wins: `**bold**`, `` `code` ``, `[text](url)`, `$math$`, `*italic*`,
 * `_italic_` (not inside a word, so snake_case stays).
 */
private val INLINE = Regex("""\*\*(.+?)\*\*|`([^`]+)`|\[([^\]]+)]\(([^)\s]+)\)|\$([^$]+)\$|\*([^*\s][^*]*)\*|(?<!\w)_([^_]+)_(?!\w)""")

/**
 * Renders markdown prose as one text: headings bold, bullets as "•", fenced code in monospace
 * (fence lines dropped), plus the inline markup of [INLINE]; links open on tap. Math is shown as
 * written, in italics. Pipe tables are [MarkdownDocument]'s work.
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = 14.sp,
    lineHeight: TextUnit = 21.sp,
) {
    val linkColor = MaterialTheme.colorScheme.primary
    val styled = remember(text, linkColor) { markdownToAnnotated(text, linkColor) }
    Text(styled, modifier, color = color, fontSize = fontSize, lineHeight = lineHeight)
}

private fun markdownToAnnotated(md: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    var inFence = false
    var first = true
    for (line in md.lines()) {
        val t = line.trimStart()
        if (t.startsWith("```") || t.startsWith("~~~")) {
            inFence = !inFence
            continue
        }
        if (!first) append('\n')
        first = false
        when {
            inFence -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = CodeBg)) { append(line) }
            HEADING.containsMatchIn(t) -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { inline(t.replace(HEADING, ""), linkColor) }
            BULLET.containsMatchIn(t) -> {
                append(line.substring(0, line.length - t.length) + "• ")
                inline(t.replace(BULLET, ""), linkColor)
            }
            else -> inline(line, linkColor)
        }
    }
}

private fun AnnotatedString.Builder.inline(s: String, linkColor: Color) {
    var at = 0
    for (m in INLINE.findAll(s)) {
        append(s.substring(at, m.range.first))
        val g = m.groupValues
        when {
            g[1].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { inline(g[1], linkColor) }
            g[2].isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = CodeBg)) { append(g[2]) }
            g[3].isNotEmpty() -> withLink(
                LinkAnnotation.Url(g[4], TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)))
            ) { append(g[3]) }
            g[5].isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic, fontFamily = FontFamily.Serif)) { append(g[5]) }
            else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { inline(g[6] + g[7], linkColor) }
        }
        at = m.range.last + 1
    }
    append(s.substring(at))
}
