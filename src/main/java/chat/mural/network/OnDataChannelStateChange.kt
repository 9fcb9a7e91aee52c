/*
 * Mirrors the current attempt's data channel state into channelOpen, and fails the attempt when
 * the channel reports CLOSED while closing is unset.
 */
package chat.mural.network

import chat.mural.R
import org.webrtc.DataChannel

internal suspend fun onDataChannelStateChange(
    transport: LiveTransport,
    attempt: LiveTransport.Attempt,
) {
    if (!transport.isCurrent(attempt)) return
    // A missing channel or a throwing state() both give null, which clears channelOpen without
    // failing.
    val state = try {
        attempt.channel?.state()
    } catch (e: Exception) {
        null
    }
    attempt.channelOpen.set(state == DataChannel.State.OPEN)
    if (state == DataChannel.State.CLOSED && !attempt.closing.get()) {
        transport.fail(
            attempt,
            transport.applicationContext.getString(R.string.error_transport_channel_closed),
        )
    }
}
