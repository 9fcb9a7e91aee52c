/*
 * Converts a small subset of inline markdown into annotated text by scanning for matches left to
 * right and copying the plain text between them unchanged.
 */
package chat.mural.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import chat.mural.core.SourceLink

/**
 * Groups 1 and 2 hold a link label and a target without spaces or ')'; group 3 matches bold text
 * lazily, so "**a** and **b**" gives two separate bold spans.
 */
private val INLINE_MARKDOWN = Regex("""\[([^\]]+)]\(([^)\s]+)\)|\*\*(.+?)\*\*""")

/** Render only markdown links with safe URLs and bold emphasis; everything else stays plain text. */
internal fun inlineMarkdown(text: String): AnnotatedString = buildAnnotatedString {
    var offset = 0
    INLINE_MARKDOWN.findAll(text).forEach { match ->
        append(text, offset, match.range.first)
        // Groups that did not take part in the match destructure to empty strings, so a bold match
        // has an empty label and link, and a link match has an empty bold.
        val (label, rawLink, bold) = match.destructured
        val safeLink = SourceLink(label, rawLink).safeUrl()
        when {
            // Bold must be checked first: for a bold match the link groups are empty, and falling
            // through would append an empty label instead.
            bold.isNotEmpty() -> {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(bold)
                }
            }
            // A link whose URL is rejected keeps its label and drops the target text.
            safeLink == null -> append(label)
            else -> withLink(LinkAnnotation.Url(
                safeLink,
                TextLinkStyles(SpanStyle(color = MuralColors.orange)),
            )) { append(label) }
        }
        // The offset moves past each match so the next gap, and the tail appended after the loop,
        // start right after it.
        offset = match.range.last + 1
    }
    append(text, offset, text.length)
}
