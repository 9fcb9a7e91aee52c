/*
 * Applies one peer-connection state change to a live attempt, and does nothing once that attempt
 * is no longer current. A disconnect starts the attempt's recovery timer, a reconnect stops it,
 * and a failed connection fails the attempt with the network-lost message.
 */
package chat.mural.network

import chat.mural.R
import org.webrtc.PeerConnection

internal class ConnectionStateUpdate(
    private val transport: LiveTransport,
    private val attempt: LiveTransport.Attempt,
    private val state: PeerConnection.PeerConnectionState,
) {
    operator fun invoke() {
        // Checked when the launched update runs, so a change queued before a disconnect or a newer
        // connect is dropped.
        if (!transport.isCurrent(attempt)) return
        when (state) {
            PeerConnection.PeerConnectionState.DISCONNECTED -> attempt.networkRecovery?.disconnected()
            PeerConnection.PeerConnectionState.CONNECTED -> attempt.networkRecovery?.connected()
            PeerConnection.PeerConnectionState.FAILED -> with(transport) {
                fail(
                    attempt = attempt,
                    message = applicationContext.getString(R.string.error_transport_network_lost),
                )
            }

            else -> Unit
        }
    }
}
