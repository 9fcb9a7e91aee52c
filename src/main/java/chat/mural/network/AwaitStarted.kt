/*
 * Suspends the calling coroutine until the given attempt's started value completes.
 */
package chat.mural.network

internal suspend fun awaitStarted(attempt: LiveTransport.Attempt) {
    attempt.started.await()
}
