/*
 * Splits Chinese text into words and gives their pinyin for the HanReader interface. segments
 * feeds both words and pronunciationTokens, and latin is the fallback reading in both reading and
 * the tokens. The phrase table is consulted before ICU, so its readings and its longer words take
 * precedence.
 */
package chat.mural.core

import android.icu.text.BreakIterator
import android.icu.text.Transliterator
import java.util.Locale

/**
 * The app's [HanReader]: ICU's word break iterator segments the text, the phrase table joins
 * segments into its longer words, and readings come from the phrase table, else from ICU's
 * Han-Latin transliteration with the syllables of a word written together.
 */
class IcuHanReader : HanReader {
    /**
     * Created on first use and shared by every call, which is why latin locks on it.
     */
    private val transliterator by lazy { Transliterator.getInstance("Han-Latin") }

    override fun words(text: String): List<String> =
        HanWords.merge(segments(text), MandarinPhraseReadings.words)

    /**
     * An ambiguous phrase gets an empty reading, not a guess from the table or from ICU.
     */
    override fun reading(word: String): String =
        if (MandarinPhraseReadings.isAmbiguous(word)) "" else MandarinPhraseReadings.reading(word) ?: latin(word)

    override fun pronunciationTokens(text: String): List<MandarinPronunciationToken> =
        MandarinPhraseReadings.tokens(segments(text), emptyMap(), ::latin)

    private fun segments(text: String): List<String> {
        // A new iterator per call, because an iterator holds the text it walks.
        val iterator = BreakIterator.getWordInstance(Locale.SIMPLIFIED_CHINESE)
        iterator.setText(text)
        val segments = mutableListOf<String>()
        // Each pair of consecutive boundaries is one segment, so the segments cover the whole
        // text, spaces and punctuation included; empty text gives an empty list.
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            segments += text.substring(start, end)
            start = end
            end = iterator.next()
        }
        return segments
    }

    private fun latin(word: String): String {
        // The lock keeps concurrent calls from using the shared transliterator at the same time.
        val latin = synchronized(transliterator) { transliterator.transliterate(word) }
        // Removes all whitespace, so 'nǐ hǎo' becomes 'nǐhǎo'.
        return latin.replace(Regex("\\s+"), "")
    }
}
