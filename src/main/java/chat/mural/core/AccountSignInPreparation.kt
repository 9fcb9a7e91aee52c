package chat.mural.core

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

// Waits for the startup job to finish; calls onTimeout and returns false if it takes too long.
internal suspend fun awaitLocalSignInStartup(
    job: Job?,
    onTimeout: () -> Unit,
): Boolean {
    // A null job counts as finished, so this returns true at once without waiting.
    val completed = withTimeoutOrNull(SIGN_IN_STARTUP_TIMEOUT_MS) { job?.join(); true } ?: false
    if (!completed) onTimeout()
    return completed
}

private const val SIGN_IN_STARTUP_TIMEOUT_MS = 10_000L
