/*
 * Recognises HostedFailure.Http errors meaning the helper session was never admitted, and decides
 * whether and when to retry.
 */
package chat.mural.core

import chat.mural.network.HostedFailure

object HostedHelperRetry {
    /**
     * A null retryable still allows a retry; only an explicit false blocks it.
     */
    fun canRetryAtBoundary(error: Throwable): Boolean =
        isConfirmedNotAdmitted(error) && (error as HostedFailure.Http).retryable != false

    fun automaticDelay(error: Throwable): Long? {
        if (!isConfirmedNotAdmitted(error)) return null
        val http = error as HostedFailure.Http
        val milliseconds = http.retryAfterMilliseconds ?: return null
        // Only a 429 helper_session_limit with retryable true and a delay of 1 to 60 seconds
        // qualifies; e.g. 90_000 gives null.
        return milliseconds.takeIf {
            http.status == 429 &&
                http.code == "helper_session_limit" &&
                http.retryable == true &&
                1_000L <= it &&
                it <= 60_000L
        }
    }

    /**
     * Any other status, code or non-Http error counts as possibly admitted.
     */
    fun isConfirmedNotAdmitted(error: Throwable): Boolean =
        error is HostedFailure.Http && when (error.status) {
            409 -> error.code in setOf(
                "helper_session_window_closed",
                "helper_session_funding_unavailable"
            )
            429 -> error.code in setOf(
                "helper_session_limit",
                "helper_concurrency_limit",
                "helper_budget_exhausted"
            )
            else -> false
        }
}
