/*
 * Hands the attempt to the transport's cleanupIfCurrent and suspends until that returns.
 */
package chat.mural.network

internal suspend fun cleanupAttempt(
    transport: LiveTransport,
    attempt: LiveTransport.Attempt,
) {
    transport.cleanupIfCurrent(attempt)
}
