/*
 * Passes a value that resume could not deliver on to onUndelivered, ignoring the cause and
 * context.
 */
package chat.mural.network

import kotlin.coroutines.CoroutineContext

internal class UndeliveredHandler(
    private val onUndelivered: (Any?) -> Unit
) : Function3<Throwable, Any?, CoroutineContext, Unit> {
    override fun invoke(
        cause: Throwable,
        value: Any?,
        context: CoroutineContext
    ) {
        onUndelivered(value)
    }
}
