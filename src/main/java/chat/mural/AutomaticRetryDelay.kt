/*
 * Wraps a retry helper so its automatic delay is callable like a function.
 */
package chat.mural

import chat.mural.core.HostedHelperRetry

/** Bound reference to [HostedHelperRetry.automaticDelay]. */
internal class AutomaticRetryDelay(private val helper: HostedHelperRetry) {
    operator fun invoke(hint: Throwable) = helper.automaticDelay(hint)
}
