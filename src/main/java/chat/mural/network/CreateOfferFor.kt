/*
 * Asks the transport to create a SessionDescription offer for the attempt and returns it
 * unchanged.
 */
package chat.mural.network

import org.webrtc.SessionDescription

internal suspend fun createOfferFor(
    transport: LiveTransport,
    attempt: LiveTransport.Attempt,
): SessionDescription {
    return transport.createOffer(attempt)
}
