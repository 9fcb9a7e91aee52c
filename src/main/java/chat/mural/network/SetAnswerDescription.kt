/*
 * Wraps the raw answer text in an ANSWER SessionDescription and applies it to the attempt through
 * setDescription with offer set to false.
 */
package chat.mural.network

import org.webrtc.SessionDescription

internal suspend fun setAnswerDescription(
    transport: LiveTransport,
    attempt: LiveTransport.Attempt,
    answer: String,
) {
    transport.setDescription(
        attempt = attempt,
        offer = false,
        description = SessionDescription(SessionDescription.Type.ANSWER, answer),
    )
}
