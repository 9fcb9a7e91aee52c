package chat.mural.network

import chat.mural.core.SourceLink
import kotlinx.serialization.json.JsonObject

/** What a helper request is for; the managed API budgets each purpose separately. */
enum class HelperPurpose(val wire: String) {
    MEANING("meaning"),
    LOOKUP("lookup"),
    HELP("help"),
    TOPIC("topic"),
    REPORT("report"),
    ASSESSMENT("assessment"),
}

/** A helper answer: the text (JSON text when a schema was given) and, for a search, its sources. */
data class APIResult(
    val text: String,
    val sources: List<SourceLink> = emptyList(),
    val searchCalls: Int = 0,
)

interface TeachingClient {
    /** An empty [schema] asks for plain text; otherwise the text is JSON matching the schema. */
    suspend fun respond(
        instructions: String,
        input: String,
        schema: JsonObject,
        search: Boolean = false,
        purpose: HelperPurpose? = null,
    ): APIResult

    suspend fun streamMeaning(instructions: String, input: String, onText: (String) -> Unit): APIResult
}
