/*
 * Suspending account contract: challenge() yields an AccountChallenge that exchange() takes with
 * an ID token, while profile, minutes, signOut and delete each act on an AccountSession.
 */
package chat.mural.core

internal interface AccountService {
    suspend fun providers(): AccountProviders
    /**
     * Only these AccountFailure types are declared; providers, profile and delete declare none.
     */
    @Throws(AccountFailure.InvalidResponse::class)
    suspend fun challenge(): AccountChallenge
    @Throws(AccountFailure.Google::class, AccountFailure.InvalidResponse::class)
    suspend fun exchange(
        challenge: AccountChallenge,
        idToken: String,
        expectedAccountID: String? = null,
    ): AccountExchange
    suspend fun profile(session: AccountSession): AccountProfile
    @Throws(AccountFailure.InvalidResponse::class)
    suspend fun minutes(session: AccountSession): MinuteBalance
    @Throws(AccountFailure.InvalidResponse::class)
    suspend fun signOut(session: AccountSession)
    suspend fun delete(session: AccountSession)
}
