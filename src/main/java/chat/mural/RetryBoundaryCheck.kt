/*
 * Wraps a retry helper so its boundary check is callable like a function.
 */
package chat.mural

import chat.mural.core.HostedHelperRetry

/** Bound reference to [HostedHelperRetry.canRetryAtBoundary]. */
internal class RetryBoundaryCheck(private val helper: HostedHelperRetry) {
    operator fun invoke(hint: Throwable) = helper.canRetryAtBoundary(hint)
}
