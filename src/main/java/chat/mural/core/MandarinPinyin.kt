package chat.mural.core

import java.text.Normalizer

/**
 * Mandarin pronunciation lookup through a [HanReader]: its word segmentation and
 * per-word pinyin are used when they cover the text exactly.
 */
object MandarinPinyin {
    /**
     * Volatile so a reader installed on one thread is seen by others. Default arguments read it
     * once per call.
     */
    @Volatile
    var reader: HanReader? = null

    /**
     * Per-word pinyin tokens when segmentation covers [text] exactly, or a single
     * token with [pinyin] null otherwise. Null [reader] yields the same pass-through
     * single token; empty [text] yields no tokens.
     */
    fun tokens(text: String, reader: HanReader? = this.reader): List<MandarinPronunciationToken> {
        if (text.isEmpty()) return emptyList()
        // A segmentation that adds, drops or alters characters fails this check and falls through
        // to the pass-through token.
        reader?.pronunciationTokens(text)
            ?.takeIf { tokens -> tokens.joinToString("") { it.text } == text }
            ?.let { tokens ->
                // Drop readings that are empty or still contain Han characters.
                return tokens.map { token ->
                    val pinyin = token.pinyin?.let { normalize(it) }
                        ?.takeIf { it.isNotEmpty() && !containsHan(it) }
                    // Text is kept as is, and only the reading is replaced or cleared.
                    token.copy(pinyin = pinyin)
                }
            }
        return listOf(MandarinPronunciationToken(text, null))
    }

    /**
     * Word segmentation alone, without readings. Null when there is no reader, it
     * has no words, or its words don't concatenate to [text].
     */
    fun words(text: String, reader: HanReader? = this.reader): List<String>? =
        reader?.words(text)?.takeIf { it.joinToString("") == text }

    /**
     * The whole text in pinyin (words space-separated, punctuation inline), or null when
     * no token has a reading.
     */
    fun reading(text: String, reader: HanReader? = this.reader): String? {
        val toks = tokens(text, reader)
        if (toks.none { it.pinyin != null }) return null
        return buildString {
            for (t in toks) {
                val p = t.pinyin ?: t.text
                // A space goes only between two letter-or-digit edges. For example, "nǐ" + "hǎo"
                // gives "nǐ hǎo", but "nǐhǎo" + "，" + "shìjiè" gives "nǐhǎo，shìjiè".
                if (isNotEmpty() && p.isNotEmpty() &&
                    Character.isLetterOrDigit(codePointBefore(length)) &&
                    Character.isLetterOrDigit(p.codePointAt(0))
                ) append(' ')
                append(p)
            }
        }
    }

    /** True when [text] has a code point in one of the CJK ideograph blocks. */
    fun containsHan(text: String): Boolean = text.codePoints().anyMatch { c ->
        (c in 0x3400..0x4DBF) || (c in 0x4E00..0x9FFF) || (c in 0xF900..0xFAFF) ||
            (c in 0x20000..0x2FA1F) || (c in 0x30000..0x3347F)
    }

    /**
     * Canonical form of a raw pinyin string: lowercase, `v` written as ü, NFC and
     * trimmed.
     */
    private fun normalize(raw: String): String =
        Normalizer.normalize(raw.lowercase().replace('v', 'ü'), Normalizer.Form.NFC).trim()
}
