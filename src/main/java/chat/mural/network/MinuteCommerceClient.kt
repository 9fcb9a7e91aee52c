package chat.mural.network

import chat.mural.core.MinuteCommerceFailure
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

private fun JsonObject.text(key: String): String =
    (((this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString))?.content)
        ?: throw MinuteCommerceFailure.InvalidResponse

/**
 * The default maximum is 2^53 − 1; quoted numbers, negatives and larger values throw.
 */
private fun JsonObject.count(key: String, maximum: Long = 9_007_199_254_740_991L): Long =
    ((this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull)
        ?.takeIf { it in 0L..maximum }
        ?: throw MinuteCommerceFailure.InvalidResponse

/**
 * The string "true" is rejected; only a bare JSON boolean is accepted.
 */
private fun JsonObject.boolean(key: String): Boolean =
    ((this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull)
        ?: throw MinuteCommerceFailure.InvalidResponse
