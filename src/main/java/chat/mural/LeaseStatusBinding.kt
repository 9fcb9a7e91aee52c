package chat.mural

import chat.mural.network.HostedAPIClient
import chat.mural.network.HostedSessionStatus

/** Bound reference to the hosted lease status read. */
internal class LeaseStatusBinding(
    private val lease: HostedAPIClient.HostedLease,
) {
    /**
     * Status is read afresh on every call; nothing is cached here.
     */
    suspend operator fun invoke(): HostedSessionStatus = lease.status()
}
