/*
 * Tests LearningEngine's rules on hand-built sessions, with no UI involved. validate either
 * rejects a whole assessment, returning null, or keeps it while dropping single words that are not
 * grounded in their cited fragments and downgrading help-assisted use. project folds the accepted
 * assessments of the matching language into a level, an attempt count, a goal, capabilities and
 * per-word recall with due times. Fragment times are in milliseconds from the session start, and
 * assessment times are in seconds. The default time zone is pinned to UTC around each test,
 * because days are counted in it.
 */
package chat.mural

import chat.mural.core.Assessment
import chat.mural.core.EvidenceKind
import chat.mural.core.EvidenceKind.assisted
import chat.mural.core.EvidenceKind.independent
import chat.mural.core.EvidenceKind.lapse
import chat.mural.core.EvidenceKind.understanding
import chat.mural.core.Fragment
import chat.mural.core.LearningEngine
import chat.mural.core.Outcome
import chat.mural.core.SessionRecord
import chat.mural.core.Speaker
import chat.mural.core.WordProposal
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class LearningRulesTest {
    private val zone = TimeZone.getDefault()
    /**
     * A day in seconds, matching the assessments' createdAt unit.
     */
    private val day = 86_400.0
    /**
     * This is day 100 plus 43,200 s, which is midday; the one-second steps added by assess stay
     * well inside the same UTC day.
     */
    private val noon = 100 * day + 43_200.0

    // Days are counted in the system time zone, so the tests fix it.
    @Before fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    @After fun restore() = TimeZone.setDefault(zone)

    /**
     * Every fragment lasts 1,000 ms from its start, so u1, at 30,000 to 31,000, ends 500 ms before
     * u2 starts.
     */
    private fun fragment(id: String, speaker: Speaker, text: String, start: Int, typed: Boolean = false, meaning: Boolean = false) =
        Fragment(id, speaker, text, start, start + 1_000, typed = typed, meaningVisible = meaning)

    private fun record(language: String, vararg fragments: Fragment, startedAt: Double = 0.0) =
        SessionRecord("$language$startedAt", language, "", startedAt, fragments = fragments.toMutableList())

    private fun word(
        form: String, vararg sources: String, quote: String = form, kind: EvidenceKind = independent,
        confidence: Double = 0.9, lemma: String = form, meaning: String = "m", language: String = "nb",
    ) = WordProposal(lemma, meaning, form, kind, confidence, sources.toList(), quote, language)

    // "Jeg liker" and "kaffe på kafé." are 500 ms apart, so they form one passage "u1".
    private val talk = record(
        "nb",
        fragment("a1", Speaker.assistant, "Hei!", 0),
        fragment("u1", Speaker.user, "Jeg liker", 30_000),
        fragment("u2", Speaker.user, "kaffe p\u00e5 kaf\u00e9.", 31_500),
    )

    /**
     * The default key cites both fragments of passage u1, each at offset 0.
     */
    private fun proposal(passage: String = "u1", key: String = "u1:0,u2:0", level: Int = 3, words: List<WordProposal> = emptyList(), version: Int? = null) =
        Assessment(passage, key, Outcome.success, level, "", "", words, 0.0, textAssemblyVersion = version)

    @Test
    fun validateRejectsProposalsThatDoNotFitTheSession() {
        // Twelve words pass and thirteen reject the whole proposal, so twelve is the largest list
        // accepted.
        assertNotNull(LearningEngine.validate(proposal(words = List(12) { word("liker", "u1") }), talk))
        assertNull(LearningEngine.validate(proposal(words = List(13) { word("liker", "u1") }), talk))
        // Each of these returns null for the whole proposal: another language, an assistant
        // passage, a key that leaves out u2, or a level of 6 or -1.
        assertNull(LearningEngine.validate(proposal(), talk.copy(languageID = "xx")))
        assertNull(LearningEngine.validate(proposal(passage = "a1", key = "a1:0"), talk))
        assertNull(LearningEngine.validate(proposal(key = "u1:0"), talk))
        assertNull(LearningEngine.validate(proposal(level = 6), talk))
        assertNull(LearningEngine.validate(proposal(level = -1), talk))
    }

    @Test
    fun validateKeepsOnlyWordsGroundedInTheirCitedFragments() {
        val kept = listOf(
            word("kaffe", "u2", confidence = 0.8),
            // The legacy join spaces the two fragments.
            word("liker", "u1", "u2", quote = "liker kaffe", confidence = 1.0),
            // Decomposed text matches the composed transcript.
            word("kafe\u0301", "u2", lemma = "a".repeat(99), meaning = "m".repeat(179)),
        )
        // Each of these drops only the word: another language, no source or an unknown one,
        // confidence below 0.8 or NaN, a lemma of 100 or a meaning of 180 characters, an empty
        // meaning, a quote missing from the cited text, a form missing from the quote, or a quote
        // that comes from an uncited fragment.
        val dropped = listOf(
            word("kaffe", "u2", language = "es"),
            word("kaffe"),
            word("kaffe", "x"),
            word("kaffe", "u2", confidence = 0.79),
            word("kaffe", "u2", confidence = Double.NaN),
            word("kaffe", "u2", lemma = "a".repeat(100)),
            word("kaffe", "u2", meaning = "m".repeat(180)),
            word("kaffe", "u2", meaning = ""),
            word("kaffe", "u2", quote = "drikker kaffe"),
            word("te", "u2", quote = "kaffe"),
            word("liker", "u2", quote = "Jeg liker"),
        )
        // The word's toString is the failure message, so a kept word names itself.
        for (word in dropped) assertEquals(word.toString(), 0, LearningEngine.validate(proposal(words = listOf(word)), talk)!!.words.size)
        // nextGoal and capability are set beyond their caps, and the result must come back cut to
        // 300 and 160 characters.
        val long = proposal(words = kept).apply { nextGoal = "g".repeat(400); capability = "c".repeat(200) }
        val result = LearningEngine.validate(long, talk)!!
        assertEquals(kept, result.words)
        assertEquals(300, result.nextGoal.length)
        assertEquals(160, result.capability.length)
        // With a text assembly version the fragments join without that space.
        assertEquals(kept - kept[1], LearningEngine.validate(proposal(words = kept, version = 1), talk)!!.words)
    }

    @Test
    fun validateDowngradesIndependentUseAfterHelp() {
        fun kinds(learner: Fragment): List<EvidenceKind> {
            val session = record(
                "nb",
                fragment("a1", Speaker.assistant, "Vi har melk", 9_000), // ends exactly 90 s before the learner
                fragment("a2", Speaker.assistant, "Vi har te", 29_000),
                fragment("a3", Speaker.assistant, "Vi har ost", 110_000), // after the learner
                learner,
            )
            // te follows a2, which ends 70 s before the learner, and becomes assisted; melk
            // follows a1, ending exactly 90 s before, and stays independent; ost is only said
            // after the learner, and understanding is left as it is.
            val words = listOf(word("te", "u"), word("melk", "u"), word("ost", "u"), word("ost", "u", kind = understanding))
            return LearningEngine.validate(Assessment("u", "u:0", Outcome.success, 1, "", "", words, 0.0), session)!!.words.map { it.kind }
        }
        val said = fragment("u", Speaker.user, "te, melk og ost", 100_000)
        assertEquals(listOf(assisted, independent, independent, understanding), kinds(said))
        // Typing the reply or having the meaning visible turns every independent use into
        // assisted, whatever the tutor said.
        assertEquals(listOf(assisted, assisted, assisted, understanding), kinds(said.copy(typed = true)))
        assertEquals(listOf(assisted, assisted, assisted, understanding), kinds(said.copy(meaningVisible = true)))
    }

    /**
     * This builds count user fragments, p0 upward, each 10 s apart and each carrying the same five
     * words.
     */
    private fun turns(language: String, startedAt: Double, count: Int) =
        record(language, *Array(count) { fragment("p$it", Speaker.user, "kaffe, te, melk, ost og br\u00f8d", it * 10_000) }, startedAt = startedAt)

    /**
     * createdAt is noon of the given day plus one second per earlier assessment, so order holds
     * within a day; the qualified day is needed because the parameter shadows the field.
     */
    private fun SessionRecord.assess(
        i: Int, day: Int, outcome: Outcome = Outcome.success, level: Int = 4, goal: String = "", capability: String = "",
        context: String = "cafe", words: List<WordProposal> = emptyList(), key: String = "p$i:0",
    ) = apply { assessments += Assessment("p$i", key, outcome, level, goal, capability, words, noon + day * this@LearningRulesTest.day + assessments.size, context) }

    @Test
    fun projectRaisesLevelStepwiseInSessionOrder() {
        val main = turns("nb", 100.0, 14)
            .assess(0, 0, capability = "order").assess(1, 0, capability = "order", context = "shop") // level 1
            .assess(2, 1, capability = "order").assess(3, 1, capability = "greet") // level 2
            .assess(4, 1, capability = "greet").assess(5, 2, level = 1, capability = "greet") // a suggestion of 1 keeps 2
            .assess(6, 2).assess(7, 2) // level 3
            .assess(8, 2, Outcome.breakdown) // level 2
            .assess(9, 2).assess(10, 2, Outcome.partial, capability = "greet", context = "park").assess(11, 2)
            .assess(12, 3, goal = "stale", key = "p12:9") // rejected, and it does not block the next one
            .assess(12, 3, goal = "Ask about prices") // level 3
            .assess(12, 3, Outcome.breakdown, goal = "second") // only the first valid assessment of p12 counts
            .assess(13, 3)
        // This session started at 50.0, earlier than main, so its breakdown comes first in session
        // order.
        val earlier = turns("nb", 50.0, 1).assess(0, 0, Outcome.breakdown)
        val spanish = turns("es", 10.0, 4).assess(0, 0).assess(1, 0).assess(2, 0).assess(3, 0)
        // Passing "nb" leaves out the four Spanish successes.
        val learner = LearningEngine.project(listOf(main, earlier, spanish), "nb", now = noon)
        assertEquals(3, learner.level)
        // The attempts are main's 14 passages, counting p12 once and the stale key not at all,
        // plus earlier's 1, which gives 15.
        assertEquals(15, learner.attempts)
        assertEquals("Ask about prices", learner.goal)
        // "greet" has two day and context pairs from successes; the partial one does not count.
        assertEquals(listOf("order"), learner.capabilities)
    }

    @Test
    fun projectSchedulesWordRecall() {
        val session = turns("nb", 0.0, 3)
            .assess(0, 0, context = "a", words = listOf(word("kaffe", "p0"), word("melk", "p0"), word("ost", "p0", kind = understanding), word("br\u00f8d", "p0")))
            .assess(1, 3, context = "b", words = listOf(word("kaffe", "p1"), word("te", "p1"), word("te", "p1", lemma = " TE "), word("melk", "p1"), word("ost", "p1", kind = understanding)))
            .assess(2, 7, context = "a", words = listOf(word("kaffe", "p2"), word("te", "p2"), word("melk", "p2", kind = lapse)))
        // The hidden key reads language|lemma|meaning, so brød, with the default meaning "m", is
        // left out of the words.
        fun project(now: Double) = LearningEngine.project(listOf(session), hiddenWords = listOf("nb|br\u00f8d|m"), now = now)
        val learner = project(noon + 7 * day)
        // kaffe: three days, two contexts, a week apart; melk: two days, then a lapse; ost: understood only.
        assertEquals(listOf("kaffe" to 3, "melk" to 1, "te" to 2, "ost" to 0), learner.words.map { it.word to it.recall })
        // kaffe is used on days 0, 3 and 7; melk only on days 0 and 3, since its lapse does not
        // count; te on days 3 and 7; ost is never used independently.
        assertEquals(listOf(3, 2, 2, 0), learner.words.map { it.independentUses })
        // ost was understood on days 0 and 3.
        assertEquals(2, learner.words.last().understood)
        // kaffe, at recall 3, comes due 14 days after the last assessment, around day 21.
        assertEquals(session.assessments.last().createdAt + 14 * day, learner.words.first().due, 0.0)
        // Past due, an index above 1 drops one step.
        assertEquals(listOf(2, 1, 1, 0), project(noon + 22 * day).words.map { it.recall })
    }
}
