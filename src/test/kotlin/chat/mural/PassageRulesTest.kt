/*
 * Checks how fragments become passages and how passages are joined and trimmed for requests.
 * Transcript groups Fragment values into passages, and Passage joins fragment texts, with a legacy
 * rule for older text. ConversationHistory turns a SessionRecord's passages into model messages or
 * a single helper context, bounded by counts and UTF-8 bytes.
 */
package chat.mural

import chat.mural.core.ConversationHistory
import chat.mural.core.Fragment
import chat.mural.core.Passage
import chat.mural.core.SessionRecord
import chat.mural.core.Speaker
import chat.mural.core.Speaker.assistant
import chat.mural.core.Speaker.user
import chat.mural.core.Transcript
import chat.mural.network.HostedFailure
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PassageRulesTest {
    @Test
    fun joinSpacesOnlyAfterASentenceEndBeforeAnUppercaseStart() {
        fun join(vararg parts: String) = Passage.join(parts.toList())
        // Empty parts are skipped, and a space goes in only after a sentence end followed by an
        // upper-case start. In these cases, a period right after a single letter gets no space.
        assertEquals("end. Next", join("end.", "", "Next"))
        assertEquals("e.g.Next", join("e.g.", "Next"))
        assertEquals("A.B", join("A.", "B"))
        assertEquals("Hi! Ok. Really? Yes\u2026 No", join("Hi!", "Ok.", "Really?", "Yes\u2026", "No"))
        // A lower-case start, or a boundary with no sentence end, joins directly.
        assertEquals("Hi?ok", join("Hi?", "ok"))
        assertEquals("HelloThere", join("Hello", "There"))
        // An uppercase letter outside the BMP starts a sentence too.
        assertEquals("end. \uD835\uDC00", join("end.", "\uD835\uDC00"))
    }

    @Test
    fun legacyJoinSpacesWordsButNotPunctuationBracketsOrHan() {
        fun legacy(vararg parts: String) = Passage.legacyJoin(parts.toList())
        // Words get one space, never doubled by spaces already at an edge or added for an empty
        // part. No space goes before closing punctuation or after an opening bracket.
        assertEquals("Hello world,", legacy("Hello", "world", ","))
        assertEquals("a b", legacy("a", "", "b"))
        assertEquals("a b", legacy("a ", "b"))
        assertEquals("a b", legacy("a", " b"))
        assertEquals("(a) b\u00abc\u00bb", legacy("(", "a", ")", "b", "\u00ab", "c", "\u00bb"))
        // Han text joins with no spaces, while Han next to Latin letters is spaced.
        assertEquals("\u4f60\u597d\u3002\u4e16\u754c", legacy("\u4f60", "\u597d", "\u3002", "\u4e16\u754c"))
        assertEquals("\uff01\u597d", legacy("\uff01", "\u597d"))
        assertEquals("ok \u597d x", legacy("ok", "\u597d", "x"))
        // Han code points above U+FFFF on either side.
        assertEquals("\uD840\uDC00\u597d\uD840\uDC00", legacy("\uD840\uDC00", "\u597d", "\uD840\uDC00"))
    }

    @Test
    fun transcriptMergesCloseUntypedFragmentsOfOneSpeaker() {
        // Fragments may come in any order and are grouped per speaker by start time. An untyped
        // fragment joins its speaker's passage when it starts no more than 2,200 ms after that
        // passage's end, even with the other speaker's fragments in between.
        val passages = Transcript.passages(
            listOf(
                Fragment("u4", user, "d", 9_701, 9_800), // 2201 ms after the passage before
                Fragment("u1", user, "a", 0, 5_000),
                Fragment("u2", user, "b", 1_000, 1_500, revision = 2), // ends first; the passage still ends at 5000
                Fragment("a1", assistant, "x", 1_000, 1_500),
                Fragment("u3", user, "c", 7_200, 7_500), // 2200 ms after 5000
                Fragment("a2", assistant, "y", 3_000, 3_500),
                Fragment("t1", user, "typed", 10_000, 10_500, typed = true),
                Fragment("u5", user, "e", 11_000, 11_500),
            ),
        )
        // A typed fragment is its own passage and breaks the run, so u5 starts anew although it
        // comes 1,200 ms after u4 ends.
        assertEquals(
            listOf("u1" to listOf("u1", "u2", "u3"), "a1" to listOf("a1", "a2"), "u4" to listOf("u4"), "t1" to listOf("t1"), "u5" to listOf("u5")),
            passages.map { passage -> passage.id to passage.fragments.map { it.id } },
        )
        // The revision key lists id:revision for each fragment, with 0 when none was given, and
        // endMS is the latest end rather than the last fragment's.
        assertEquals("u1:0,u2:2,u3:0", passages[0].revisionKey)
        assertEquals(7_500, passages[0].endMS)
    }

    /**
     * Fragments alternate between user and assistant, start 10,000 ms apart and last 1,000 ms, so
     * each 9,000 ms gap keeps every fragment its own passage.
     */
    private fun session(vararg texts: String) = SessionRecord(
        "s", "nb", "",
        fragments = texts.mapIndexed { i, text -> Fragment("f$i", if (i % 2 == 0) user else assistant, text, i * 10_000, i * 10_000 + 1_000) }.toMutableList(),
    )

    /**
     * Pulls the first content text of each message.
     */
    private fun texts(messages: JsonArray) =
        messages.map { it.jsonObject["content"]!!.jsonArray[0].jsonObject["text"]!!.jsonPrimitive.content }

    @Test
    fun historyKeepsTheNewestCleanPassagesWithinItsBudget() {
        assertEquals(JsonArray(emptyList()), ConversationHistory.messages(null))
        // Text is trimmed, blank passages are dropped, and passages holding control characters are
        // left out.
        assertEquals(
            """[{"type":"message","role":"user","content":[{"type":"input_text","text":"Hei"}]},""" +
                """{"type":"message","role":"assistant","content":[{"type":"output_text","text":"Hallo!"}]}]""",
            ConversationHistory.messages(session(" Hei\t", "Hallo!", "  ", "bell\u0007", "del\u007f")).toString(),
        )
        // Of 41 passages only the newest 40 are kept, so m0 goes.
        assertEquals((1..40).map { "m$it" }, texts(ConversationHistory.messages(session(*Array(41) { "m$it" }))))
        // A single passage is cut to 4,000 characters of one byte each.
        assertEquals(4_000, texts(ConversationHistory.messages(session("x".repeat(5_000)))).single().length)
        // The 4000-byte passage overflows 6000 bytes with the newer ones, and ends the scan.
        assertEquals(listOf("y".repeat(1_900), "zz"), texts(ConversationHistory.messages(session("old", "x".repeat(5_000), "y".repeat(1_900), "zz"))))
    }

    @Test
    fun utf8PrefixNeverSplitsACharacter() {
        // One byte plus two bytes fit a 4-byte limit, but the three-byte character does not; a
        // 6-byte limit takes all three.
        assertEquals("a\u00e9", ConversationHistory.utf8Prefix("a\u00e9\u20ac", 4))
        assertEquals("a\u00e9\u20ac", ConversationHistory.utf8Prefix("a\u00e9\u20ac", 6))
        // A four-byte surrogate pair is dropped whole when it would pass the limit.
        assertEquals("a", ConversationHistory.utf8Prefix("a\uD83D\uDE00", 4))
        assertEquals("a\uD83D\uDE00", ConversationHistory.utf8Prefix("a\uD83D\uDE00b", 5))
        // Lone surrogates are removed even within the limit.
        assertEquals("ab", ConversationHistory.utf8Prefix("a\uD800b\uDC00", 10))
    }

    @Test
    fun helperContextDropsOldestPassagesButNeverTheRequestedOne() {
        // Three 10,000-byte passages exceed the 24,000-byte cap, so the oldest is dropped whole
        // and the other two are kept in full.
        val long = session("a".repeat(10_000), "b".repeat(10_000), "c".repeat(10_000))
        val context = ConversationHistory.helperContext(long)
        assertTrue(context.toByteArray().size <= 24_000)
        assertFalse(context.contains("a".repeat(100)))
        assertTrue(context.contains("b".repeat(10_000)) && context.contains("c".repeat(10_000)))
        // Asking for a passage the cap would drop, or for a single passage that alone exceeds the
        // cap, raises InvalidRequest.
        assertThrows(HostedFailure.InvalidRequest::class.java) { ConversationHistory.helperContext(long, long.passages.first()) }
        assertThrows(HostedFailure.InvalidRequest::class.java) { ConversationHistory.helperContext(session("a".repeat(30_000))) }
        assertTrue(ConversationHistory.helperContext(long, long.passages.last()).contains("c".repeat(10_000)))
    }
}
