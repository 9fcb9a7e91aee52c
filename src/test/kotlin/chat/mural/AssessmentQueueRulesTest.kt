/*
 * Checks the rules of FinalAssessmentQueue under runTest's virtual clock: which sessions submit
 * admits, which assessor results reach onResult, how the timeout is bounded, and how cancellation
 * interacts with resubmission. Each queue takes a scope, an optional timeout and clock, and an
 * assessor given the session record and the passage to assess. Tests watch the outcome through
 * submit's return value, isPending and the sessions collected by onResult.
 */
package chat.mural

import chat.mural.core.Assessment
import chat.mural.core.FinalAssessmentQueue
import chat.mural.core.FinalAssessmentResult
import chat.mural.core.Fragment
import chat.mural.core.Outcome
import chat.mural.core.SessionRecord
import chat.mural.core.Speaker
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Dispatchers.Main looks up android.os.Build, which fails on the plain JVM for every later test.
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class AssessmentQueueRulesTest {
    private val hello = Fragment("u", Speaker.user, "hello", 0, 500)
    private val assessment = Assessment("u", "u:0", Outcome.success, 1, "", "", emptyList())

    /**
     * endedAt defaults to 1.0 so a session counts as ended; passing null leaves it open, which
     * submit refuses.
     */
    private fun session(id: String, vararg fragments: Fragment = arrayOf(hello), endedAt: Double? = 1.0) =
        SessionRecord(id, "nb", "", 0.0, endedAt, fragments = fragments.toMutableList())

    @Test
    fun submitAdmitsOnlyEndedSessionsWithANewLearnerPassage() = runTest {
        // The assessor never returns, so an admitted session stays pending and only admission is
        // tested here.
        val queue = FinalAssessmentQueue(backgroundScope) { _, _ -> awaitCancellation() }
        assertFalse(queue.submit(session("open", endedAt = null)))
        assertFalse(queue.submit(session("tutor", hello.copy(speaker = Speaker.assistant))))
        // "ok" (two characters) is refused while "yes" (three) is admitted below, so this case
        // rests on passage length.
        assertFalse(queue.submit(session("short", hello.copy(text = "ok"))))
        // The last learner passage is the one assessed.
        assertFalse(queue.submit(session("last", hello, Fragment("v", Speaker.user, "ok", 10_000, 10_500))))
        assertFalse(queue.submit(session("done").apply { assessments += assessment }))
        // An already assessed session is admitted again once its passage carries a new revision.
        assertTrue(queue.submit(session("revised", hello.copy(revision = 1)).apply { assessments += assessment }))
        assertTrue(queue.submit(session("three", hello.copy(text = "yes"))))
        // A second submit for an id that is still pending returns false.
        assertFalse(queue.submit(session("three")))
        assertTrue(queue.isPending("three"))
    }

    @Test
    fun onlyAFreshMatchingResultIsDelivered() = runTest {
        var now = 0L
        var answer: suspend (SessionRecord) -> FinalAssessmentResult = { FinalAssessmentResult(it.id, it.languageID, assessment) }
        val assessed = mutableListOf<String>()
        val delivered = mutableListOf<String>()
        // The 5 000 ms deadline is measured against the test's own `now` rather than the
        // scheduler.
        val queue = FinalAssessmentQueue(this, 5_000, { now }) { record, passage ->
            assessed += record.passages.last().text + "/" + passage.text
            answer(record)
        }
        queue.onResult = { delivered += it.sessionID }
        fun check(id: String, delivers: Boolean) {
            val session = session(id)
            assertTrue(queue.submit(session))
            session.fragments.clear() // the queue works on a snapshot
            runCurrent() // well before the 5 s timer
            assertFalse(id, queue.isPending(id))
            assertEquals(delivers, id in delivered)
        }
        check("fresh", true)
        assertEquals(listOf("hello/hello"), assessed)
        answer = { FinalAssessmentResult("other", it.languageID, assessment) }
        check("otherSession", false)
        answer = { FinalAssessmentResult(it.id, "es", assessment) }
        check("otherLanguage", false)
        // Advancing the clock by 5 001 ms inside the assessor puts the result past the 5 000 ms
        // deadline, so it is dropped.
        answer = { now += 5_001; FinalAssessmentResult(it.id, it.languageID, assessment) }
        check("pastDeadline", false)
        answer = { error("helper failed") }
        check("failed", false)
        // A failed assessment leaves nothing pending, so the same id can be submitted again.
        assertTrue(queue.submit(session("failed")))
        runCurrent()
        val asked = assessed.size
        // A beforeAssessment hook returning false skips the assessor entirely, which the unchanged
        // count of calls confirms.
        queue.beforeAssessment = { _, _ -> false }
        check("refused", false)
        assertEquals(asked, assessed.size)
    }

    @Test
    fun timeoutIsClampedBetweenOneMillisecondAndFifteenSeconds() = runTest {
        val delivered = mutableListOf<String>()
        // A timeout of 0 still delivers, because it is raised to 1 ms and this assessor finishes
        // without suspending.
        val instant = FinalAssessmentQueue(this, 0, { testScheduler.currentTime }) { record, _ -> FinalAssessmentResult(record.id, "nb", assessment) }
        instant.onResult = { delivered += it.sessionID }
        instant.submit(session("instant"))
        advanceUntilIdle()
        assertEquals(listOf("instant"), delivered)

        // 60 000 ms is lowered to 15 000, so the session is still pending at 14 999 ms, gone at 15
        // 001 ms, and its 20 000 ms result is never delivered.
        val slow = FinalAssessmentQueue(this, 60_000, { testScheduler.currentTime }) { record, _ -> delay(20_000); FinalAssessmentResult(record.id, "nb", assessment) }
        slow.onResult = { delivered += it.sessionID }
        slow.submit(session("slow"))
        advanceTimeBy(14_999)
        assertTrue(slow.isPending("slow"))
        advanceTimeBy(2)
        assertFalse(slow.isPending("slow"))
        advanceUntilIdle()
        assertEquals(listOf("instant"), delivered)
    }

    @Test
    fun aCancelledSubmissionNeverClearsALaterOne() = runTest {
        // Each assessor call parks on its own gate, letting the test release calls at a chosen
        // point.
        val gates = mutableListOf<CompletableDeferred<Unit>>()
        val delivered = mutableListOf<String>()
        val queue = FinalAssessmentQueue(this) { record, _ ->
            CompletableDeferred<Unit>().also { gates += it }.await()
            FinalAssessmentResult(record.id, "nb", assessment)
        }
        queue.onResult = { delivered += it.sessionID }
        assertTrue(queue.submit(session("s")))
        runCurrent()
        queue.cancel("s")
        assertFalse(queue.isPending("s"))
        assertTrue(queue.submit(session("s")))
        runCurrent()
        assertTrue(queue.isPending("s"))
        // Releasing both gates delivers "s" only once: the cancelled first call neither delivers
        // nor clears the later pending submission.
        gates.forEach { it.complete(Unit) }
        runCurrent()
        assertEquals(listOf("s"), delivered)

        assertTrue(queue.submit(session("a")))
        assertTrue(queue.submit(session("b")))
        runCurrent()
        // cancelAll drops both submissions, so releasing their gates delivers nothing new.
        queue.cancelAll()
        gates.forEach { it.complete(Unit) }
        advanceUntilIdle()
        assertFalse(queue.isPending("a") || queue.isPending("b"))
        assertEquals(listOf("s"), delivered)
    }
}
