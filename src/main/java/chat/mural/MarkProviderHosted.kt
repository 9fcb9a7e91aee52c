/*
 * Records the session's provider as hosted, tagged with the owning account's ID.
 */
package chat.mural

import chat.mural.core.AccountSession

internal suspend fun markProviderHosted(
    model: MuralViewModel,
    sessionID: String,
    owner: AccountSession,
) {
    model.providerStore.markHosted(sessionID, owner.accountID)
}
