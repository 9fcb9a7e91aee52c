/*
 * The contract for starting a realtime voice session from a WebRTC offer, and for closing it
 * later.
 */
package chat.mural.network

/** Creates a live session from the local SDP offer and returns the answer. */
interface LiveSessionProvider {
    /**
     * The connection carries the SDP answer, and a lease when the provider gives one.
     */
    suspend fun createLiveSession(request: LiveSessionRequest): LiveSessionConnection
}

data class LiveSessionRequest(
    val sdp: String,
    val instructions: String,
    val locale: String,
    // Null lets the provider use its own limit.
    val durationMillis: Long? = null,
) {
    /**
     * Keeps the SDP and instructions out of logs.
     */
    override fun toString(): String = "LiveSessionRequest([redacted])"
}

/** A provider-side session that must be closed when the conversation ends. */
interface LiveSessionLease {
    suspend fun requestClose()
}
