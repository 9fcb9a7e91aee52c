package chat.mural.network

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Numbers, booleans and JsonNull give null; only string primitives return content.
 */
private fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull

/**
 * Checks only the field shapes of known event types; unknown types always pass.
 */
private fun JsonObject.isSafeForCoordinator(type: String): Boolean =
    when (type) {
        "session.started", "mural.session.created" ->
            isAbsentOrString((this["session"] as? JsonObject)?.get("id"))

        "session.output_transcript.delta", "session.input_transcript.delta" ->
            listOf("delta", "start_ms", "end_ms", "event_id")
                .all { isAbsentOrPrimitive(this[it]) }

        "session.delegation.created" ->
            with(this["delegation"] as? JsonObject) {
                // A missing delegation object passes; otherwise target and id must each be absent
                // or primitive.
                this == null || isAbsentOrPrimitive(this["target"]) &&
                    isAbsentOrPrimitive(this["id"])
            }
        "session.closed", "session.usage.updated" ->
            with((this["usage"] as? JsonObject)?.get("seconds")) {
                this == null || this is JsonPrimitive
            }
        else -> true
    }

private fun isAbsentOrString(element: JsonElement?): Boolean {
    val primitive = element as? JsonPrimitive
    // JsonNull is a primitive but not a string, so an explicit null is rejected.
    return element == null || primitive?.isString == true
}

private fun isAbsentOrPrimitive(element: JsonElement?): Boolean =
    element == null || element is JsonPrimitive
