package chat.mural

import chat.mural.network.HostedAPIClient

/** Bound reference to the hosted lease close request. */
internal class LeaseCloseBinding(
    private val lease: HostedAPIClient.HostedLease,
) {
    /**
     * Each call sends a new close request; calls are not deduplicated here.
     */
    suspend operator fun invoke() = lease.requestClose()
}
