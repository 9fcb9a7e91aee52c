/*
 * Declares suspend operations that start a guest grant from an installation token, link guest
 * access to a member session and read a minute balance.
 */
package chat.mural.core

interface GuestMinuteService {
    suspend fun start(installationToken: String): GuestGrant

    suspend fun link(member: AccountSession, guestAccessToken: String): GuestLinkResult

    /**
     * Implementations that don't override this always fail with AccountFailure.Unavailable.
     */
    suspend fun deferLink(member: AccountSession, guestAccessToken: String, guestAccountID: String): GuestLinkResult =
        throw AccountFailure.Unavailable

    @Throws(AccountFailure.InvalidResponse::class)
    suspend fun balance(session: AccountSession): MinuteBalance
}
