/*
 * Groups one speaker's fragments and derives text, a revision key and a time span from them on
 * every read. join adds a space only at a detected sentence boundary, while legacyJoin adds one by
 * default and omits it around whitespace, punctuation, opening marks or Han text.
 */
package chat.mural.core

data class Passage(val id: String, val speaker: Speaker, val fragments: List<Fragment>) {
    val text: String get() = join(fragments.map { it.text })
    /**
     * Fragments a at revision 2 and b at revision 5 give "a:2,b:5", so any change of id, revision
     * or order changes the key.
     */
    val revisionKey: String get() = fragments.joinToString(",") { "${it.id}:${it.revision}" }
    /**
     * Taken from the first fragment, not the minimum; no fragments gives 0.
     */
    val startMS: Int get() = fragments.firstOrNull()?.startMS ?: 0
    /**
     * Maximum over all fragments, so the end stays right even when fragments are out of order.
     */
    val endMS: Int get() = fragments.maxOfOrNull { it.endMS } ?: 0

    companion object {
        // Inserts a space only where an uppercase start follows a sentence end; a period
        // counts only if the word before it is longer than one letter.
        fun join(parts: List<String>): String {
            var transcript = ""
            for (text in parts) {
                // An empty part yields null here, so it appends nothing and never adds a space.
                val incoming = text.takeIf { it.isNotEmpty() }?.codePointAt(0)
                val previous = transcript.lastOrNull()
                // "Ok." then "Then" gives context "Ok" of length 2, so the result is "Ok. Then".
                val context = transcript.dropLast(1).takeLastWhile { it.isLetter() }
                val sentenceBoundary = incoming != null &&
                    incoming.isUppercaseCodePoint() &&
                    (previous == '!' || previous == '?' || previous == '…' || (previous == '.' && context.length > 1))
                transcript += if (sentenceBoundary) " $text" else text
            }
            return transcript
        }

        internal fun legacyJoin(parts: List<String>): String {
            var transcript = ""
            for (text in parts) {
                val incoming = text.takeIf { it.isNotEmpty() }?.codePointAt(0)
                // codePointBefore reads a surrogate pair as one code point, which the Han ranges
                // above 0xFFFF need.
                val previous = transcript.takeIf { it.isNotEmpty() }?.codePointBefore(transcript.length)
                // "Hello" then "," gives "Hello,", and "Hello" then "world" gives "Hello world".
                transcript += when {
                    transcript.isEmpty() -> text
                    incoming == null || previous == null -> text
                    previous.isWhitespaceCodePoint() || incoming.isWhitespaceCodePoint() || incoming.isPunctuationCodePoint() -> text
                    previous.isUnspacedBoundaryCodePoint(incoming) -> text
                    else -> " $text"
                }
            }
            return transcript
        }

        /**
         * Also counts Unicode space separators, such as the no-break space.
         */
        private fun Int.isWhitespaceCodePoint(): Boolean =
            Character.isWhitespace(this) || Character.isSpaceChar(this)

        private fun Int.isUppercaseCodePoint(): Boolean = Character.isUpperCase(this)

        private fun Int.isPunctuationCodePoint(): Boolean = when (Character.getType(this)) {
            Character.OTHER_PUNCTUATION.toInt(),
            Character.DASH_PUNCTUATION.toInt(),
            Character.START_PUNCTUATION.toInt(),
            Character.END_PUNCTUATION.toInt(),
            Character.FINAL_QUOTE_PUNCTUATION.toInt(),
            Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
            Character.CONNECTOR_PUNCTUATION.toInt() -> true
            else -> false
        }

        /**
         * An opening bracket or opening quote never takes a space after it, whatever follows.
         */
        private fun Int.isUnspacedBoundaryCodePoint(next: Int): Boolean =
            Character.getType(this) == Character.START_PUNCTUATION.toInt() ||
                Character.getType(this) == Character.INITIAL_QUOTE_PUNCTUATION.toInt() ||
                (
                    next.isHanCodePoint() && (
                        this.isHanCodePoint() ||
                            this in 0x3000..0x303F ||
                            this in 0xFF00..0xFFEF
                    )
                )

        private fun Int.isHanCodePoint(): Boolean = this in 0x3400..0x4DBF ||
            this in 0x4E00..0x9FFF ||
            this in 0xF900..0xFAFF ||
            this in 0x20000..0x323AF
    }
}
