/*
 * Exposes the session store as a suspending function that returns the stored session or null.
 */
package chat.mural.network

import chat.mural.core.AccountSession

internal class AccountSessionReader(
    private val store: AccountSessionStore
) : suspend () -> AccountSession? {
    override suspend operator fun invoke(): AccountSession? =
        store.read()
}
