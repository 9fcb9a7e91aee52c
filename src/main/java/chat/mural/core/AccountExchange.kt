/*
 * Value types for Google sign-in: a challenge whose nonce the ID token carries, and what
 * exchanging that token returns.
 */
package chat.mural.core

/** A sign-in challenge; its nonce goes into the Google ID token that answers it. */
data class AccountChallenge(
    val challengeID: String,
    val nonce: String,
)

/** What a successful exchange of a Google ID token gives: the session and its profile. */
data class AccountExchange(
    val session: AccountSession,
    val profile: AccountProfile,
)

/**
 * The email is null when the service sends none or an invalid one.
 */
data class AccountProfile(
    val accountID: String,
    val email: String? = null,
)
