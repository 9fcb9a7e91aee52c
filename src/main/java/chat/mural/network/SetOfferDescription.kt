/*
 * Applies an already built SessionDescription to the attempt through setDescription, with offer
 * set to true.
 */
package chat.mural.network

import org.webrtc.SessionDescription

internal suspend fun setOfferDescription(
    transport: LiveTransport,
    attempt: LiveTransport.Attempt,
    description: SessionDescription,
) {
    transport.setDescription(
        attempt = attempt,
        offer = true,
        description = description,
    )
}
