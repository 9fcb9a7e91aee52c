/*
 * Suspends the calling coroutine until the given attempt's iceComplete value completes.
 */
package chat.mural.network

internal suspend fun awaitIceComplete(attempt: LiveTransport.Attempt) {
    attempt.iceComplete.await()
}
