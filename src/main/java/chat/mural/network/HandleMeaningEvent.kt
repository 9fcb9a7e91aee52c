package chat.mural.network

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Handles one streamed meaning event. Returns the terminal result object when
 * complete, else null to keep reading.
 */
internal suspend fun handleMeaningEvent(
    event: JsonObject,
    text: StringBuilder,
    callbacks: CoroutineContext,
    onText: (String) -> Unit
): JsonObject? = when (event["type"]?.jsonPrimitive?.contentOrNull) {
    "mural.meaning.completed" -> event["result"] as? JsonObject
        ?: throw HostedFailure.InvalidResponse
    "mural.meaning.error" -> throw HostedFailure.Unconfirmed
    "mural.meaning.delta" -> {
        // A delta with no string payload fails the whole stream rather than being skipped.
        text.append(event["delta"]?.jsonPrimitive?.contentOrNull
            ?: throw HostedFailure.InvalidResponse)
        // The cap is 64 × 1024 = 65,536 UTF-8 bytes of accumulated text, checked after appending.
        if (utf8Size(text.toString()) > 64 * 1024) throw HostedFailure.InvalidResponse
        // the whole accumulated text is delivered on every delta
        withContext(callbacks) {
            deliverAccumulatedText(onText, text.toString())
        }
        // Null keeps the reader going; unknown event types are also ignored.
        null
    }
    else -> null
}
