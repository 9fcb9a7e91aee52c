package chat.mural.network

// Requests the close; any failure is ignored.
internal suspend fun closeLater(lease: LiveSessionLease) {
    // Only Exception is caught; cancellation is swallowed too, but Errors propagate.
    try { lease.requestClose() } catch (e: Exception) { /* best-effort */ }
}
