/*
 * Builds the caption's annotated text from the segments CaptionWords returns for the given
 * language, appending them in order so the visible text is their plain concatenation.
 */
package chat.mural.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import chat.mural.core.CaptionWords

/** Render caption segments, making each segment with a dictionary lookup clickable. */
internal fun captionLinks(
    caption: String,
    languageID: String,
    onWord: (String) -> Unit,
): AnnotatedString = buildAnnotatedString {
    CaptionWords.segments(caption, languageID).forEach { segment ->
        val lookup = segment.lookup
        if (lookup == null) {
            append(segment.text)
        } else {
            // The click handler reports the segment's lookup value rather than its displayed text,
            // so the word passed to onWord can differ from what the user sees.
            withLink(LinkAnnotation.Clickable(lookup) { onWord(lookup) }) {
                append(segment.text)
            }
        }
    }
}
