package chat.mural.core

import kotlin.math.min

/**
 * Per-word pinyin lookup for multi-character Mandarin words, loaded from the bundled
 * `/mandarin/phrases.txt` table (`word: reading`, `#` starts a comment). [tokens] scans
 * for the longest phrase it knows, falling back to a caller-supplied reading.
 */
object MandarinPhraseReadings {
    /**
     * Built on first access and fails with IllegalStateException if the resource is missing. A
     * null value marks a word listed with conflicting readings, which is distinct from an absent
     * word.
     */
    private val phrases: Map<String, String?> by lazy {
        checkNotNull(MandarinPhraseReadings::class.java.getResourceAsStream("/mandarin/phrases.txt"))
            .bufferedReader().useLines { lines ->
                buildMap {
                    lines.forEach { line ->
                        val parts = line.substringBefore('#').trim().split(":", limit = 2)
                        if (parts.size == 2) {
                            val word = parts[0].trim()
                            // Syllables are joined without spaces, so "nǐ hǎo" and "nǐ  hǎo" both
                            // become "nǐhǎo" before canonical. Duplicates therefore compare equal
                            // regardless of spacing.
                            val reading = canonical(parts[1].trim().split(Regex("\\s+")).joinToString(""))
                            // An exact duplicate merges; a conflicting one is ambiguous.
                            put(word, if (!containsKey(word) || get(word) == reading) reading else null)
                        }
                    }
                }
            }
    }

    /** Every listed phrase, for joining segments into words. */
    val words: Set<String> get() = phrases.keys

    /** The phrase's reading, or null if unknown or ambiguous. */
    fun reading(word: String): String? = phrases[word]

    /** Listed but with no single safe reading (stored null); hide pinyin for it. */
    fun isAmbiguous(word: String): Boolean = word in phrases && phrases[word] == null

    /**
     * Aligns [segments] (segmenter output, in order) to pronunciation tokens by scanning
     * for the longest run of up to 16 segments from each position that is listed in
     * [overrides] or [phrases] (an override's reading takes priority). A segment that
     * starts no known phrase gets [fallback]'s reading if it contains Han text.
     */
    fun tokens(
        segments: List<String>,
        overrides: Map<String, String>,
        fallback: (String) -> String?,
    ): List<MandarinPronunciationToken> {
        val tokens = mutableListOf<MandarinPronunciationToken>()
        var i = 0
        while (i < segments.size) {
            var match: String? = null
            var reading: String? = null
            var count = 1
            // This tries the longest run first, so the first hit is the longest known phrase
            // starting at i.
            for (end in min(i + 16, segments.size) downTo i + 1) {
                val phrase = segments.subList(i, end).joinToString("")
                // Presence is tested with `in` below, so an ambiguous entry still matches and
                // yields a null reading. That hides pinyin for the whole phrase instead of falling
                // back per segment.
                reading = overrides[phrase] ?: phrases[phrase]
                if (phrase in overrides || phrase in phrases) {
                    match = phrase
                    count = end - i
                    break
                }
            }
            if (match != null) {
                tokens.add(MandarinPronunciationToken(match, reading))
                i += count
            } else {
                val text = segments[i]
                // Segments without Han text, such as punctuation or Latin, never reach the
                // fallback and carry no reading.
                val resolved = if (MandarinPinyin.containsHan(text)) fallback(text) else null
                tokens.add(MandarinPronunciationToken(text, resolved))
                i += 1
            }
        }
        return tokens
    }
}
