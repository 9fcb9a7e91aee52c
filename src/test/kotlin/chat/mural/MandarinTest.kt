/*
 * Pins down how Mandarin captions are read and split into tappable words. MandarinPinyin turns a
 * HanReader's segmentation and per-word readings into tokens and a spaced reading. CaptionWords
 * cuts captions into link and non-link segments. MandarinPhraseReadings joins runs of segments
 * into known phrases before falling back to per-character readings. Most checks use a scripted
 * reader, so only these objects' own rules decide; the last class runs the ICU-based reader under
 * Robolectric.
 */
package chat.mural

import chat.mural.core.CaptionSegment
import chat.mural.core.CaptionWords
import chat.mural.core.HanReader
import chat.mural.core.HanWords
import chat.mural.core.IcuHanReader
import chat.mural.core.MandarinPhraseReadings
import chat.mural.core.MandarinPinyin
import chat.mural.core.MandarinPronunciationToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Expected token; a null pinyin means the text is shown without a reading.
 */
private fun token(text: String, pinyin: String?) = MandarinPronunciationToken(text, pinyin)

/**
 * Expected segment; the lookup defaults to the text itself, and null means the segment is not a
 * word to look up.
 */
private fun segment(text: String, lookup: String? = text) = CaptionSegment(text, lookup)

class MandarinTest {
    // Fixed words and readings, whatever the text, so MandarinPinyin's own checks decide.
    private fun reader(vararg entries: Pair<String, String>) = object : HanReader {
        override fun words(text: String) = entries.map { it.first }
        override fun reading(word: String) = entries.first { it.first == word }.second
    }

    @Test
    fun pinyinKeepsOnlyCleanReadingsOfAnExactSegmentation() {
        // Only the first and third readings survive. The first comes back trimmed, lower-cased and
        // with its combining marks composed, and Lv4 is lower-cased with its v rewritten. The
        // reading of x, the one still holding the word's own first character, and the blank one
        // all become null.
        val scripted = reader("\u4f60\u597d" to " NI\u030c HA\u030cO ", "\uff0c" to "x", "\u7eff" to "Lv4", "\u4e16\u754c" to "\u4e16jie", "\u5417" to " ")
        val text = "\u4f60\u597d\uff0c\u7eff\u4e16\u754c\u5417"
        assertEquals(
            listOf(token("\u4f60\u597d", "n\u01d0 h\u01ceo"), token("\uff0c", null), token("\u7eff", "l\u00fc4"), token("\u4e16\u754c", null), token("\u5417", null)),
            MandarinPinyin.tokens(text, scripted),
        )
        // One extra character that the segmentation does not cover turns the whole text into a
        // single unread token rather than partial readings.
        assertEquals(listOf(token("$text!", null)), MandarinPinyin.tokens("$text!", scripted))
        assertEquals(listOf(token(text, null)), MandarinPinyin.tokens(text, null))
        assertEquals(emptyList<MandarinPronunciationToken>(), MandarinPinyin.tokens("", scripted))
        // words returns the segmentation only when it rebuilds the text exactly, and null
        // otherwise or when there is no reader.
        assertEquals(5, MandarinPinyin.words(text, scripted)!!.size)
        assertNull(MandarinPinyin.words("$text!", scripted))
        assertNull(MandarinPinyin.words(text, null))
    }

    @Test
    fun pinyinReadingSpacesOnlyBetweenLetterOrDigitEdges() {
        val scripted = reader("\u4f60" to "n\u01d0", "\u597d" to "h\u01ceo", "\uff0c" to "", "\u4e16\u754c" to "sh\u00ecji\u00e8", "3" to "")
        // Segments read as empty keep their own text. A space goes in only where both neighbours
        // end or start with a letter or digit, so the mark touches its neighbours while the
        // trailing digit is spaced off.
        assertEquals("n\u01d0 h\u01ceo\uff0csh\u00ecji\u00e8 3", MandarinPinyin.reading("\u4f60\u597d\uff0c\u4e16\u754c3", scripted))
        // Text with no Han character has no reading, even when the reader offers one.
        assertNull(MandarinPinyin.reading("abc", reader("abc" to "abc")))
        assertFalse(MandarinPinyin.containsHan("abc\u3007\u3002"))
        assertTrue(MandarinPinyin.containsHan("a\u4e2d"))
        // Surrogate pairs count too, so the check works on whole code points rather than single
        // chars.
        assertTrue(MandarinPinyin.containsHan("\uD840\uDC00"))
        assertTrue(MandarinPinyin.containsHan("\uD880\uDC00"))
    }

    @Test
    fun captionWordsSplitAtSpacesAndLookUpTheLettersInside() {
        // Lookups drop punctuation at either end but keep an inner apostrophe. Runs of spaces form
        // their own segments, and words without letters, such as the dots and the number, are not
        // links.
        assertEquals(
            listOf(
                segment("Hi,", "Hi"), segment(" ", null), segment("(there)!", "there"), segment("  ", null),
                segment("l'homme"), segment(" ", null), segment("...", null), segment(" ", null), segment("42", null),
            ),
            CaptionWords.segments("Hi, (there)!  l'homme ... 42", "fr"),
        )
        val scripted = reader("\u4f60\u597d" to "n\u01d0h\u01ceo", "\uff0c" to "", "ok" to "")
        // Both of the last two segments are read as empty, yet only the Latin one becomes a link.
        assertEquals(listOf(segment("\u4f60\u597d"), segment("\uff0c", null), segment("ok")), CaptionWords.segments("\u4f60\u597d\uff0cok", "zh", scripted))
        // An inexact or missing segmentation leaves the whole caption as one segment with no
        // lookup.
        assertEquals(listOf(segment("\u4f60\u597d!", null)), CaptionWords.segments("\u4f60\u597d!", "zh", scripted))
        assertEquals(listOf(segment("\u4f60\u597d", null)), CaptionWords.segments("\u4f60\u597d", "zh", null))
        assertEquals(emptyList<CaptionSegment>(), CaptionWords.segments("", "zh", scripted))
    }

    @Test
    fun phraseTableReadsTheLongestKnownRun() {
        assertEquals("n\u01d0h\u01ceo", MandarinPhraseReadings.reading("\u4f60\u597d"))
        assertEquals("li\u01ceobuq\u01d0", MandarinPhraseReadings.reading("\u4e86\u4e0d\u8d77"))
        assertNull(MandarinPhraseReadings.reading("\u732b"))
        // The fallback is called only for the Han segment that no known phrase covers. The other
        // non-phrase segments get null without a call, and the three-segment run is read as one
        // phrase.
        val asked = mutableListOf<String>()
        assertEquals(
            listOf(token("\u4e86\u4e0d\u8d77", "li\u01ceobuq\u01d0"), token("!", null), token("\u732b", "m\u0101o"), token("ok", null)),
            MandarinPhraseReadings.tokens(listOf("\u4e86", "\u4e0d", "\u8d77", "!", "\u732b", "ok"), emptyMap()) { asked += it; "m\u0101o" },
        )
        assertEquals(listOf("\u732b"), asked)
        // An override wins over the table, and a run spans at most 16 segments.
        val a = "a".repeat(16)
        // With 17 segments of a, the 16-character key x matches the first run and the 17-character
        // key y is never reached. The last a gets null from the fallback.
        assertEquals(
            listOf(token("\u4f60\u597d", "NIHAO"), token(a, "x"), token("a", null)),
            MandarinPhraseReadings.tokens(listOf("\u4f60", "\u597d") + List(17) { "a" }, mapOf("\u4f60\u597d" to "NIHAO", a to "x", "${a}a" to "y")) { null },
        )
        // merge joins adjacent segments that form a table word and leaves the rest as they are.
        assertEquals(listOf("\u4e86\u4e0d\u8d77", "\u5417"), HanWords.merge(listOf("\u4e86", "\u4e0d", "\u8d77", "\u5417"), MandarinPhraseReadings.words))
    }
}

/** The reader that the app installs for "zh": ICU segmentation and transliteration with the phrase table. */
@RunWith(RobolectricTestRunner::class)
class MandarinReaderTest {
    @Test
    fun icuReaderPrefersThePhraseTableOverCharacterReadings() {
        val icu = IcuHanReader()
        assertEquals("w\u01d2 x\u01d0huan y\u012bnyu\u00e8\u3002", MandarinPinyin.reading("\u6211\u559c\u6b22\u97f3\u4e50\u3002", icu))
        assertEquals("w\u01d2men y\u012bq\u01d0q\u00f9 y\u00ednh\u00e1ng ba", MandarinPinyin.reading("\u6211\u4eec\u4e00\u8d77\u53bb\u94f6\u884c\u5427", icu))
        // The character read alone differs from its reading inside the two-character word, which
        // the phrase table supplies.
        assertEquals("x\u00edng", icu.reading("\u884c"))
        assertEquals("y\u00ednh\u00e1ng", icu.reading("\u94f6\u884c"))
        assertEquals(
            listOf(segment("\u4f60\u597d"), segment("\uff0c", null), segment("\u4e16\u754c"), segment("\uff01", null)),
            CaptionWords.segments("\u4f60\u597d\uff0c\u4e16\u754c\uff01", "zh", icu),
        )
    }
}
