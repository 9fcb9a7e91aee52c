/*
 * Runs one assessment coroutine and one timeout coroutine per ended session, keyed by session id
 * in a shared map. submit checks the session, snapshots it and stores a Pending entry with a fresh
 * identity token before starting both jobs. The request compares that token and the deadline
 * before and after assess, so cancelled, timed-out or replaced work delivers nothing. cancel
 * removes the entry and stops both jobs, and the timer calls it once the timeout elapses.
 */
package chat.mural.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs at most one final assessment per ended session.
 *
 * The caller supplies the closures. This queue owns only lifecycle state:
 * pending membership, timeout, cancellation, and stale-result checks.
 */
class FinalAssessmentQueue(
    private val scope: CoroutineScope,
    timeoutMillis: Long = 15_000,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val assess: suspend (SessionRecord, Passage) -> FinalAssessmentResult
) {
    // Returning false drops the request without calling assess; null lets it proceed.
    var beforeAssessment: (suspend (SessionRecord, Passage) -> Boolean)? = null
    var onResult: (suspend (FinalAssessmentResult) -> Unit)? = null

    // For example, 0 becomes 1 and 60_000 becomes 15_000.
    private val timeoutMillis = timeoutMillis.coerceIn(1, 15_000)
    private val jobs = linkedMapOf<String, Pending>()

    fun submit(session: SessionRecord): Boolean {
        if (session.endedAt == null || jobs.containsKey(session.id)) return false

        val passage = session.passages.lastOrNull { it.speaker == Speaker.user } ?: return false
        if (passage.text.length < 3) return false
        // Skip passages that already have an assessment for their current revision
        if (session.assessments.any {
                it.passageID == passage.id && it.revisionKey == passage.revisionKey
            }) return false

        // Snapshot with its own fragment and assessment lists
        val record = session.copy(
            fragments = session.fragments.toMutableList(),
            assessments = session.assessments.toMutableList()
        )

        // Compared by identity (===), so it tells this submission apart from any later one for the
        // same id.
        val token = Any()
        val deadline = clock() + timeoutMillis

        // Both jobs start lazily so neither runs before the Pending entry is stored; otherwise the
        // request would find no token and return.
        val request = scope.launch(start = CoroutineStart.LAZY) {
            try {
                if (beforeAssessment?.invoke(record, passage) == false) {
                    if (jobs[record.id]?.token === token) {
                        jobs.remove(record.id)?.timer?.cancel()
                    }
                    return@launch
                }

                val liveToken = jobs[record.id]?.token ?: return@launch
                if (liveToken !== token || clock() > deadline) return@launch

                val result = assess(record, passage)
                // assess may suspend while the entry is cancelled or replaced, so a stale result
                // is discarded here.
                if (jobs[record.id]?.token !== token) return@launch

                jobs.remove(record.id)?.timer?.cancel()

                if (clock() > deadline) return@launch
                // The result must match the snapshot's session and language.
                if (result.sessionID != record.id || result.languageID != record.languageID) return@launch

                onResult?.invoke(result)
            } catch (e: Exception) {
                if (jobs[record.id]?.token === token) {
                    jobs.remove(record.id)?.timer?.cancel()
                }
                // Other exceptions end quietly after cleanup, but cancellation is rethrown so the
                // coroutine finishes as cancelled.
                if (e is CancellationException) throw e
            }
        }

        val timer = scope.launch(start = CoroutineStart.LAZY) {
            delay(timeoutMillis)
            // The token check keeps this timer from cancelling a newer submission for the same id.
            if (jobs[record.id]?.token === token) {
                cancel(record.id)
            }
        }

        jobs[record.id] = Pending(token, deadline, request, timer)
        timer.start()
        request.start()
        return true
    }

    fun isPending(id: String): Boolean = jobs.containsKey(id)

    fun cancel(id: String) {
        val pending = jobs.remove(id) ?: return
        pending.request.cancel()
        pending.timer.cancel()
    }

    fun cancelAll() {
        for (id in jobs.keys.toList()) {
            cancel(id)
        }
    }

    private class Pending(
        val token: Any,
        val deadline: Long,
        val request: Job,
        val timer: Job
    )
}
