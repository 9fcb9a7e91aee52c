/*
 * Bundles SDP text with an optional provider session ID and lease.
 */
package chat.mural.network

data class LiveSessionConnection(
    val sdp: String,
    val providerSessionID: String?,
    val lease: LiveSessionLease? = null,
) {
    /**
     * Hides every field, unlike the generated data-class toString.
     */
    override fun toString(): String = "LiveSessionConnection([redacted])"
}
