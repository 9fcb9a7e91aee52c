/*
 * Reroutes communication audio only for a current attempt; any exception goes to audioFailure
 * instead.
 */
package chat.mural.network

internal suspend fun rerouteAudio(
    transport: LiveTransport,
    attempt: LiveTransport.Attempt,
) {
    if (!transport.isCurrent(attempt)) return
    try {
        transport.routeCommunicationAudio(attempt)
    } catch (e: Exception) {
        transport.audioFailure(attempt)
    }
}
