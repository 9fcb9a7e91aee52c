/*
 * Builds model input from a session's passages. messages packs the newest passages into a JSON
 * message array capped at 6000 bytes. helperContext removes the first passage's fragments until
 * the TeachingPolicy context fits in 24000 bytes. utf8Prefix cuts text on code-point boundaries by
 * UTF-8 byte count.
 */
package chat.mural.core

import chat.mural.network.HostedFailure
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object ConversationHistory {
  fun messages(session: SessionRecord?): JsonArray {
    // Takes up to 40 passages, newest first, and each accepted one is prepended, so the output
    // runs oldest to newest.
    val candidates = (session?.passages ?: emptyList())
      .takeLast(40)
      .asReversed()
      .filter { it.text.isNotBlank() }
    val accepted = mutableListOf<JsonElement>()
    for (passage in candidates) {
      // Passages containing control characters other than tab and line breaks are skipped
      if (passage.text.any { (it < ' ' && it !in "\t\n\r") || it == '\u007f' }) continue
      // Each text is trimmed and capped at 4000 UTF-8 bytes before the size check.
      val bounded = utf8Prefix(passage.text.trim(), 4000)
      val candidate = buildJsonObject {
        put("type", "message")
        put("role", passage.speaker.name)
        putJsonArray("content") {
          add(
            buildJsonObject {
              put(
                "type",
                if (passage.speaker == Speaker.user) "input_text" else "output_text",
              )
              put("text", bounded)
            }
          )
        }
      }
      val next = listOf(candidate) + accepted
      // The first passage that would push the serialized array past 6000 bytes stops the loop, so
      // older passages are dropped even if they would fit.
      if (JsonArray(next).toString().toByteArray().size > 6000) break
      accepted.add(0, candidate)
    }
    return JsonArray(accepted)
  }

  fun helperContext(session: SessionRecord, passage: Passage? = null): String {
    // Works on a copied fragment list so the caller's session is not changed.
    var current = session.copy(fragments = session.fragments.toMutableList())
    while (true) {
      val context = TeachingPolicy.context(current, passage)
      if (context.toByteArray().size <= 24000) return context
      val oldest = current.passages.firstOrNull() ?: throw HostedFailure.InvalidRequest
      // The passage being asked about, or the last remaining one, is never trimmed away, and
      // reaching it fails with InvalidRequest.
      if (current.passages.size <= 1 || oldest.id == passage?.id) {
        throw HostedFailure.InvalidRequest
      }
      val removed = oldest.fragments.map(Fragment::id).toSet()
      current = current.copy(
        fragments = current.fragments
          .filterNot { removed.contains(it.id) }
          .toMutableList(),
      )
    }
  }

  internal fun utf8Prefix(text: String, bytes: Int): String {
    val output = StringBuilder()
    var used = 0
    var index = 0
    while (index < text.length) {
      val scalar = text.codePointAt(index)
      // Unpaired surrogates are skipped rather than encoded.
      if (scalar in 0xD800..0xDFFF) {
        index++
        continue
      }
      val encoded = String(Character.toChars(scalar)).toByteArray()
      // Stops at the first code point that would overflow. With a limit of 4, "ab€" uses 2 bytes,
      // then the 3-byte "€" would make 5, so the result is "ab".
      if (used + encoded.size > bytes) break
      used += encoded.size
      output.appendCodePoint(scalar)
      index += Character.charCount(scalar)
    }
    return output.toString()
  }
}
