/*
 * Rebuilds dictionary words from segmented text, preferring the widest match at each position.
 */
package chat.mural.core

object HanWords {
    // Greedily joins up to four adjacent segments into the longest entry found in words.
    fun merge(segments: List<String>, words: Set<String>): List<String> {
        val merged = mutableListOf<String>()
        var index = 0
        while (index < segments.size) {
            // Caps the window at four segments or at however many remain.
            var width = minOf(4, segments.size - index)
            var candidate = segments[index]
            while (width > 1) {
                val phrase = segments.subList(index, index + width).joinToString("")
                if (words.contains(phrase)) {
                    candidate = phrase
                    break
                }
                width -= 1
            }
            merged += candidate
            // When nothing matches, width ends at 1, so the single segment is kept and index moves
            // by one; e.g. [a, b, c] with {ab} yields [ab, c].
            index += width
        }
        return merged
    }
}
