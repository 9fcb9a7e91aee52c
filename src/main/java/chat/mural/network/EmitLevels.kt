/*
 * Passes input and output levels to onLevels, unless a non-null attempt is no longer current.
 */
package chat.mural.network

internal suspend fun emitLevels(
    attempt: LiveTransport.Attempt?,
    transport: LiveTransport,
    input: Double,
    output: Double,
) {
    if (attempt == null || transport.isCurrent(attempt)) {
        transport.onLevels?.invoke(input, output)
    }
}
