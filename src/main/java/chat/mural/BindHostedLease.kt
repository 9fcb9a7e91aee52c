/*
 * Attaches a newly granted hosted lease to its conversation and, when that conversation is no
 * longer the one connecting, marks the binding ended at once and reconciles so the lease is closed
 * again.
 */
package chat.mural

import chat.mural.core.AccountSession
import chat.mural.network.HostedAPIClient

internal fun bindHostedLease(
    lease: HostedAPIClient.HostedLease,
    model: MuralViewModel,
    sessionID: String,
    owner: AccountSession,
) {
    // A paid lease clears the free boundary owner.
    if (lease.paid) {
        model.freeBoundaryOwnerID = null
    }
    // Binding always happens, even for a stale session; it is undone just below.
    model.hostedBindings.bind(sessionID, owner.accountID, model.binding(lease))
    // The session moved on or is no longer connecting: release the binding again.
    if (model.session?.id != sessionID || model.state != "connecting") {
        model.hostedBindings.ended(sessionID)
        // Reconcile only after the binding has been ended.
        model.reconcileHostedSessions()
    }
}
