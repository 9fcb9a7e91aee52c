package chat.mural

/**
 * Clears the acknowledged guest marker for the given session.
 */
internal suspend fun clearGuestMarker(model: MuralViewModel, sessionID: String) {
    // Uses sessionID as given, with no check against the current session.
    model.clearAcknowledgedGuestMarker(sessionID)
}
