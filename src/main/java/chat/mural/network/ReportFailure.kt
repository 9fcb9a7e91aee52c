package chat.mural.network

/**
 * Surface a failure only if its generation is still the current one and no
 * attempt is active.
 */
internal suspend fun reportFailure(
    transport: LiveTransport,
    failureGeneration: Long,
    message: String,
) {
    if (transport.generation.get() != failureGeneration ||
        transport.activeAttempt != null
    ) return
    // If onFailure is null, the message is dropped and is not queued or retried.
    transport.onFailure?.invoke(message)
}
