/*
 * Calls OpenAI with the learner's own key, for a realtime voice call set up from an SDP offer and
 * for Responses API requests that return helper text, plain or streamed. Every request goes
 * through post, which reads the key, and send, which runs on the IO dispatcher and turns non-2xx
 * answers into OpenAIFailure with the API's error code. Only successful responses reach the
 * readers. Completed responses are decoded into text, citations without duplicate URLs and a count
 * of search calls. Any answer out of the documented shape becomes OpenAIFailure with status 0, and
 * a realtime call returns a lease that later hangs it up.
 */
package chat.mural.network

import chat.mural.core.ProviderFailureKind
import chat.mural.core.SourceLink
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * A failure of OpenAI's API: an HTTP error, or (status 0) an answer that was incomplete or did not
 * have the documented shape.
 */
class OpenAIFailure(val status: Int, val code: String?) : IOException("OpenAI $status ${code.orEmpty()}".trim()) {
    /**
     * The order matters: a 401 is authentication whatever its code, and a specific code wins over
     * the generic 429. So a 429 with insufficient_quota is creditExhausted, and a bare 429 is
     * quota.
     */
    val kind: ProviderFailureKind
        get() = when {
            status == 401 -> ProviderFailureKind.authentication
            code == "insufficient_quota" -> ProviderFailureKind.creditExhausted
            code == "billing_hard_limit_reached" -> ProviderFailureKind.spendLimit
            code == "rate_limit_exceeded" -> ProviderFailureKind.usageLimit
            status == 429 -> ProviderFailureKind.quota
            else -> ProviderFailureKind.other
        }
}

/** OpenAI's API with the learner's own key: the realtime call for voice and the Responses API for helpers. */
class OpenAIClient(
    private val key: suspend () -> String?,
    private val base: HttpUrl = (System.getProperty("mural.openaiBaseURL") ?: "https://api.openai.com").toHttpUrl(),
    private val http: OkHttpClient = sharedHttp,
) : LiveSessionProvider, TeachingClient {

    override suspend fun createLiveSession(request: LiveSessionRequest): LiveSessionConnection {
        val session = buildJsonObject {
            put("type", "realtime")
            put("model", REALTIME_MODEL)
            put("instructions", request.instructions)
            putJsonObject("audio") {
                putJsonObject("input") {
                    putJsonObject("transcription") {
                        put("model", TRANSCRIPTION_MODEL)
                        // Only the primary language subtag is sent; 'zh-CN' gives 'zh'.
                        put("language", Locale.forLanguageTag(request.locale).language)
                    }
                }
                putJsonObject("output") { put("voice", VOICE) }
            }
        }
        // The offer and the session configuration go as multipart form fields named sdp and
        // session.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("sdp", request.sdp)
            .addFormDataPart("session", session.toString())
            .build()
        return send(post("v1/realtime/calls", body)) { response ->
            val sdp = readBounded(response)
            // The call's id is the last segment of the Location header.
            val callID = response.header("Location")?.substringAfterLast('/')?.takeIf { it.matches(pathToken) }
            // The SDP answer must start with its version line, or the whole setup fails.
            if (!sdp.startsWith("v=0")) throw OpenAIFailure(0, "invalid_response")
            LiveSessionConnection(sdp, callID, callID?.let(::CallLease))
        }
    }

    override suspend fun respond(
        instructions: String,
        input: String,
        schema: JsonObject,
        search: Boolean,
        purpose: HelperPurpose?,
    ): APIResult = send(post("v1/responses", responsesBody(instructions, input, schema, search, false))) {
        // The whole body, up to 1 MiB, is read before parsing; stream is false here.
        decode(Json.parseToJsonElement(readBounded(it)).jsonObject, search)
    }

    override suspend fun streamMeaning(instructions: String, input: String, onText: (String) -> Unit): APIResult {
        // The caller's context without its Job: onText runs on the caller's dispatcher, while
        // withContext keeps this block's own job and its cancellation.
        val callbacks = currentCoroutineContext().minusKey(Job)
        return send(post("v1/responses", responsesBody(instructions, input, JsonObject(emptyMap()), false, true))) { response ->
            val source = response.body?.source() ?: throw OpenAIFailure(0, "invalid_response")
            // Holds every delta so far; each callback gets the whole text up to this point, not
            // just the new piece.
            var text = ""
            var result: APIResult? = null
            // Loops until response.completed. readUtf8LineStrict throws EOFException when the
            // stream ends first or a line exceeds 256 KiB, and send passes that on as an
            // IOException.
            while (result == null) {
                val line = source.readUtf8LineStrict(262_144)
                // Server-sent events: only data: lines carry JSON, so event lines, comments and
                // blank lines are skipped.
                if (!line.startsWith("data:")) continue
                // JSON that is not an object is skipped, but malformed JSON throws
                // IllegalArgumentException, which send turns into invalid_response.
                val event = Json.parseToJsonElement(line.removePrefix("data:").trim()) as? JsonObject ?: continue
                // Event types not listed below, such as progress events, fall through and are
                // ignored.
                when (event.string("type")) {
                    "response.output_text.delta" -> {
                        // A delta without text fails the stream, so no piece of the reply is
                        // silently dropped.
                        text += event.string("delta") ?: throw OpenAIFailure(0, "invalid_response")
                        // Limits the streamed text to 64 KiB of UTF-8, about 21,800 CJK characters
                        // at 3 bytes each.
                        if (utf8Size(text) > 64 * 1024) throw OpenAIFailure(0, "invalid_response")
                        withContext(callbacks) { deliverAccumulatedText(onText, text) }
                    }
                    "response.completed" ->
                        result = decode(event["response"] as? JsonObject ?: throw OpenAIFailure(0, "invalid_response"), false)
                    "response.incomplete" -> throw OpenAIFailure(0, "incomplete_response")
                    "response.failed", "error" -> throw OpenAIFailure(0, "response_failed")
                }
            }
            result
        }.also { withContext(callbacks) { deliverResultText(onText, it) } }
    }

    /** Hangs up the realtime call, which ends its billing. */
    private inner class CallLease(private val callID: String) : LiveSessionLease {
        override suspend fun requestClose() {
            // An empty POST; the answer body is not read, but a non-2xx status still throws from
            // send.
            send(post("v1/realtime/calls/$callID/hangup", ByteArray(0).toRequestBody())) { }
        }
    }

    private fun responsesBody(instructions: String, input: String, schema: JsonObject, search: Boolean, stream: Boolean) =
        buildJsonObject {
            put("model", HELPER_MODEL)
            put("instructions", instructions)
            put("input", input)
            // Asks the API not to keep the response.
            put("store", false)
            put("stream", stream)
            // An empty schema leaves text.format out, so the reply is free text.
            if (schema.isNotEmpty()) {
                putJsonObject("text") {
                    putJsonObject("format") {
                        put("type", "json_schema")
                        put("name", "result")
                        put("schema", schema)
                    }
                }
            }
            // web_search is the only tool ever offered.
            if (search) put("tools", buildJsonArray { add(buildJsonObject { put("type", "web_search") }) })
        }.toString().toRequestBody(jsonMedia)

    /** The output text of a completed response, with its URL citations and web search calls. */
    private fun decode(response: JsonObject, search: Boolean): APIResult {
        // Any status other than completed, including incomplete, fails as incomplete_response.
        if (response.string("status") != "completed") throw OpenAIFailure(0, "incomplete_response")
        val output = response["output"] as? JsonArray ?: throw OpenAIFailure(0, "invalid_response")
        // Output items of other shapes are ignored, not treated as errors.
        val items = output.mapNotNull { it as? JsonObject }
        val parts = items.filter { it.string("type") == "message" }
            .flatMap { (it["content"] as? JsonArray).orEmpty() }
            .mapNotNull { it as? JsonObject }
            .filter { it.string("type") == "output_text" }
        // All output_text parts of all messages are joined in order, with no separators.
        val text = parts.joinToString("") { it.string("text").orEmpty() }
        // Text that validText refuses, such as more than 65,536 bytes, fails the response.
        if (!validText(text, 65_536)) throw OpenAIFailure(0, "invalid_response")
        val sources = parts.flatMap { (it["annotations"] as? JsonArray).orEmpty() }
            .mapNotNull { it as? JsonObject }
            .filter { it.string("type") == "url_citation" && validText(it.string("url"), 2048) }
            .map { SourceLink(it.string("title")?.takeIf { title -> validText(title, 512) } ?: it.string("url")!!, it.string("url")!!) }
            .distinctBy { it.url }
        val searchCalls = items.count { it.string("type") == "web_search_call" }
        // Without search, only the text goes into the result, even when citations or search calls
        // are present.
        return if (search) APIResult(text, sources, searchCalls) else APIResult(text)
    }

    private suspend fun post(path: String, body: RequestBody): Request {
        // A missing or blank key fails before any network call, as a 401, so kind reports
        // authentication.
        val key = key()?.takeIf { it.isNotBlank() } ?: throw OpenAIFailure(401, "missing_key")
        return Request.Builder()
            .url(base.newBuilder().addPathSegments(path).build())
            .header("Authorization", "Bearer $key")
            .post(body)
            .build()
    }

    /** Runs the call off the main thread; [read] sees only a successful response. */
    private suspend fun <T> send(request: Request, read: suspend (Response) -> T): T = withContext(Dispatchers.IO) {
        val call = http.newCall(request)
        // CallCanceller runs when this job completes, by cancellation too, while execute may still
        // be blocking.
        coroutineContext.job.invokeOnCompletion(CallCanceller(call))
        // use closes the response on every path, including the failures thrown inside it.
        call.execute().use { response ->
            if (!response.isSuccessful) {
                // The error body is read up to 16 KiB; when it is not JSON with an error object,
                // the code is null and only the status remains.
                val error = try {
                    Json.parseToJsonElement(readBounded(response, 16_384)).jsonObject["error"] as? JsonObject
                } catch (e: Exception) {
                    null
                }
                // A 429 with code rate_limit_exceeded becomes usageLimit through kind.
                throw OpenAIFailure(response.code, error?.string("code")?.takeIf { validText(it, 128) })
            }
            try {
                // Only IllegalArgumentException, which covers JSON parse errors and jsonObject on
                // a non-object, becomes invalid_response; IOException and OpenAIFailure pass
                // through.
                read(response)
            } catch (e: IllegalArgumentException) {
                // A body that is not the documented JSON.
                throw OpenAIFailure(0, "invalid_response")
            }
        }
    }

    private fun readBounded(response: Response, limit: Long = 1_048_576): String {
        val source = response.body?.source() ?: throw OpenAIFailure(0, "invalid_response")
        // request is true once limit plus one byte is buffered, so a larger body is refused;
        // otherwise the whole body is read from the buffer.
        if (source.request(limit + 1)) throw OpenAIFailure(0, "invalid_response")
        return source.buffer.readUtf8()
    }

    /**
     * The model and voice names sent with every request.
     */
    private companion object {
        const val REALTIME_MODEL = "gpt-realtime"
        const val TRANSCRIPTION_MODEL = "gpt-4o-mini-transcribe"
        const val VOICE = "marin"
        const val HELPER_MODEL = "gpt-4.1-mini"
    }
}
