// Stands in for the language model behind the helper requests (meaning, lookup, help, topic search, assessment):
// its answers are built from the request's input, and from its JSON schema when one is given.
package chat.mural.stubs

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

internal object Helper {
    /** A word of the input, and the fragment that it came from when the input names fragments as `[id] text`. */
    private class Evidence(val fragmentID: String?, val word: String)

    fun answer(purpose: String, input: String, schema: JsonObject?, search: Boolean): Pair<String, List<Pair<String, String>>> {
        // Only the lines that name a fragment are evidence when there are such lines (an assessment's passage).
        val lines = input.lines().map { Regex("^\\s*\\[([^]]+)]\\s*(.*)").find(it)?.groupValues?.let { (_, id, text) -> id to text } ?: (null to it) }
        val evidence = lines.filter { it.first != null || lines.all { line -> line.first == null } }.flatMap { (id, text) ->
            Regex("\\p{L}[\\p{L}\\p{M}'’-]*").findAll(text).map { Evidence(id, it.value) }.toList()
        }.distinctBy { it.word.lowercase() }
        /**
         * Unlike a language model, the answer is built mechanically. Schema fields are filled from
         * the input's words, taking the first enum value, the const, the minimum for integers and
         * the maximum for numbers. Without a schema, the last two input lines are returned.
         */
        val text = when {
            schema != null && schema.isNotEmpty() -> fill(schema, "", input, evidence, evidence.firstOrNull()).toString()
            // No translator exists here: the meaning given is the caption's own text.
            purpose == "meaning" -> input.trim()
            else -> summary(input)
        }
        val sources = if (!search) emptyList() else evidence.take(3).map {
            it.word to "${StandInServer.ORIGIN}/search?q=${URLEncoder.encode(it.word, "UTF-8")}"
        }
        return text to sources
    }

    /** The text in the pieces a stream delivers: one word (with its following space) each. */
    fun chunks(text: String) = Regex("\\s*\\S+\\s*").findAll(text).map { it.value }.toList()

    /** The input's last two lines, without their labels ("Word: ", "[id] "). */
    private fun summary(input: String) = input.lines().filter { it.isNotBlank() }.takeLast(2)
        .joinToString(" — ") { it.replace(Regex("^\\s*(\\[[^]]+]|[\\p{L} ]{1,20}:)\\s*"), "") }.take(200)

    /** A value that the schema accepts, taken from the input: words for word fields, fragment ids for id lists. */
    private fun fill(schema: JsonElement?, name: String, input: String, evidence: List<Evidence>, at: Evidence?): JsonElement {
        val s = schema as? JsonObject ?: return JsonPrimitive(summary(input))
        (s["enum"] as? JsonArray)?.let { return it.first() }
        s["const"]?.let { return it }
        val type = (s["type"] as? JsonArray)?.firstOrNull { it != JsonPrimitive("null") } ?: s["type"]
        return when ((type as? JsonPrimitive)?.content) {
            "object" -> buildJsonObject {
                (s["properties"] as? JsonObject)?.forEach { (key, value) -> put(key, fill(value, key, input, evidence, at)) }
            }
            "array" -> {
                val items = s["items"] as? JsonObject
                val limit = (s["maxItems"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 5
                when {
                    items?.get("type") == JsonPrimitive("object") ->
                        JsonArray(evidence.take(limit).map { fill(items, name, input, evidence, it) })
                    name.endsWith("IDs") || name.endsWith("_ids") -> JsonArray(listOfNotNull(at?.fragmentID?.let(::JsonPrimitive)))
                    else -> JsonArray(evidence.take(limit).map { fill(items, name, input, evidence, it) })
                }
            }
            "integer" -> JsonPrimitive((s["minimum"] as? JsonPrimitive)?.longOrNull ?: 1)
            "number" -> JsonPrimitive((s["maximum"] as? JsonPrimitive)?.doubleOrNull ?: 1.0)
            "boolean" -> JsonPrimitive(at != null)
            else -> JsonPrimitive(
                when (name) {
                    "lemma" -> at?.word?.lowercase()
                    "word", "form", "quote", "meaning", "text" -> at?.word
                    else -> null
                } ?: summary(input),
            )
        }
    }
}
