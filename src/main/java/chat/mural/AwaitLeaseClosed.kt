package chat.mural

import chat.mural.network.HostedAPIClient

import kotlinx.coroutines.delay

/**
 * Polls the lease status every 500 ms and returns true once the backend reports it closed.
 */
internal suspend fun awaitLeaseClosed(lease: HostedAPIClient.HostedLease): Boolean {
    // Never returns false; ends only on "closed", cancellation, or a thrown status error.
    do {
        if (lease.status().state == "closed") {
            return true
        }
        delay(500)
    } while (true)
}
