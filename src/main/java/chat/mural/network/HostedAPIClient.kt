package chat.mural.network

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * Counts bytes, not chars: "é" is one char but two bytes.
 */
internal fun utf8Size(value: String): Int = value.toByteArray(Charsets.UTF_8).size

/** The string value at [key], or null if it is absent or not a JSON string. */
internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** Integer nanosecond as a decimal string: ^(0|[1-9][0-9]{0,29})$. */
internal fun JsonObject.nano(key: String): String {
    val value = string(key)
    // Digits only, no leading zeros, at most 30 digits; "007" and "-1" fail.
    if (value == null || !value.matches(Regex("0|[1-9][0-9]{0,29}"))) throw HostedFailure.InvalidResponse
    return value
}

/** Non-negative integer JSON number in [0, max]; strings rejected. */
internal fun JsonObject.count(key: String, max: Long = 9007199254740991L): Long {
    val value = this[key] as? JsonPrimitive ?: throw HostedFailure.InvalidResponse
    // Non-integers give a null longOrNull, which is outside the range, so they fail. The default
    // max, 2^53 − 1, is the largest integer a double holds exactly.
    if (value.isString || value.longOrNull !in 0..max) throw HostedFailure.InvalidResponse
    return value.long
}

/** An ISO-8601 instant as epoch milliseconds, which must be >= 0. */
internal fun JsonObject.instant(key: String): Long = try {
    // A missing key passes null to Instant.parse, which throws.
    val millis = Instant.parse(string(key)).toEpochMilli()
    if (millis < 0L) throw HostedFailure.InvalidResponse
    millis
} catch (e: Exception) {
    // Every failure, including the negative check above, leaves as InvalidResponse.
    throw HostedFailure.InvalidResponse
}

/** Non-blank text of at most [maxBytes] UTF-8 bytes, with no ASCII control
 *  character other than tab, newline and carriage return, no DEL and no
 *  lone surrogates. */
internal fun validText(value: String?, maxBytes: Int): Boolean {
    // Whitespace-only text counts as blank; the limit is in UTF-8 bytes.
    if (value.isNullOrBlank() || utf8Size(value) > maxBytes) return false
    // Tab (9), newline (10) and carriage return (13) are the only control codes allowed.
    if (value.any { (it.code in 0..8) || (it.code in 11..12) || (it.code in 14..31) || it.code == 127 }) return false
    var i = 0
    while (i < value.length) {
        val first = value[i++]
        // A low surrogate with no high one before it is lone.
        if (first.isLowSurrogate()) return false
        if (first.isHighSurrogate()) {
            // A high surrogate at the end, or before a non-low unit, is lone.
            if (i == value.length || !value[i].isLowSurrogate()) return false
            i++
        }
    }
    return true
}
