package chat.mural.core

import kotlinx.serialization.Serializable

/** A signed-in account of the managed service and the bearer token that acts for it. */
@Serializable
data class AccountSession(
    val accountID: String,
    val accessToken: String,
    // Epoch milliseconds.
    val expiresAt: Long,
) {
    // The token must stay out of logs and diagnostic strings.
    override fun toString(): String = "AccountSession($accountID, redacted)"
}
