/*
 * Remembers which session an account may continue, and recover returns that session only if it
 * ended with one of two time-limit reasons.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

@Serializable
data class ConversationContinuationCheckpoint(
  val sessionID: String,
  val accountID: String,
) {
  fun recover(
    sessions: List<SessionRecord>,
    accountID: String,
    languageID: String,
  ): SessionRecord? {
    // A checkpoint saved for another account never recovers anything.
    if (this.accountID != accountID) return null
    return sessions.firstOrNull { session ->
      session.id == sessionID &&
        session.languageID == languageID &&
        session.endedAt != null &&
        (session.endReason == "Time limit" || session.endReason == "Reserved conversation time ended")
    }
  }
}
