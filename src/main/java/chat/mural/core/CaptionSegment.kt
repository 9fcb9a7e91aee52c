/*
 * Pairs a piece of caption text with an optional lookup string.
 */
package chat.mural.core

data class CaptionSegment(
    val text: String,
    val lookup: String?,
)
