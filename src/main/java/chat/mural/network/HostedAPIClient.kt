/*
 * A client for a hosted API that builds JSON requests with a bearer token against origin, runs
 * them through OkHttp and checks each response field it reads before building a result.
 * Non-streaming requests go through call(), which enqueues them and resumes the coroutine through
 * ResponseCallback, with non-200 answers turned into failures by httpFailure. Streaming helper
 * requests instead run a blocking execute on the IO dispatcher and read server-sent event lines
 * until a completed event arrives, passing partial text back on the caller's context. The
 * client-level calls resolve owner() before sending anything, so a missing or mismatched session
 * fails with SignInRequired. A live session comes back with a HostedLease, and if that result
 * never reaches the caller its close is requested in the background.
 */
package chat.mural.network

import chat.mural.core.AccountSession
import chat.mural.core.SourceLink
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Counts encoded bytes, not chars: "é" is one char but two UTF-8 bytes, so every byte limit below
 * applies to the encoded size.
 */
internal fun utf8Size(value: String): Int = value.toByteArray(Charsets.UTF_8).size

/** The string value at [key], or null if it is absent or not a JSON string. */
internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** Integer nanosecond as a decimal string: ^(0|[1-9][0-9]{0,29})$. */
internal fun JsonObject.nano(key: String): String {
    val value = string(key)
    // Accepts "0" or up to 30 digits with no leading zero: "0" and "123" pass, while "007", "-1"
    // and "1.5" fail.
    if (value == null || !value.matches(Regex("0|[1-9][0-9]{0,29}"))) throw HostedFailure.InvalidResponse
    return value
}

/** Non-negative integer JSON number in [0, max]; strings rejected. */
internal fun JsonObject.count(key: String, max: Long = 9007199254740991L): Long {
    // A missing key or an array or object value fails at this cast; JSON null is a primitive and
    // fails on the next line instead.
    val value = this[key] as? JsonPrimitive ?: throw HostedFailure.InvalidResponse
    // Quoted numbers fail even when they look numeric, and longOrNull is null for null or
    // non-integer values such as 1.5, which is never in the range. With max 100, a value of 100
    // passes and 101 fails.
    if (value.isString || value.longOrNull !in 0..max) throw HostedFailure.InvalidResponse
    return value.long
}

/** An ISO-8601 instant as epoch milliseconds, which must be >= 0. */
internal fun JsonObject.instant(key: String): Long = try {
    // A missing value makes Instant.parse throw, and the catch below turns that and every other
    // parse error into InvalidResponse.
    val millis = Instant.parse(string(key)).toEpochMilli()
    // Instants before 1970 are rejected; this throw is caught below and rethrown as the same
    // InvalidResponse.
    if (millis < 0L) throw HostedFailure.InvalidResponse
    millis
} catch (e: Exception) {
    throw HostedFailure.InvalidResponse
}

/** Non-blank text of at most [maxBytes] UTF-8 bytes, with no ASCII control
 *  character other than tab, newline and carriage return, no DEL and no
 *  lone surrogates. */
internal fun validText(value: String?, maxBytes: Int): Boolean {
    // Null, empty and whitespace-only text fail here, so value is non-null from this point on.
    if (value.isNullOrBlank() || utf8Size(value) > maxBytes) return false
    if (value.any { (it.code in 0..8) || (it.code in 11..12) || (it.code in 14..31) || it.code == 127 }) return false
    var i = 0
    // Walks the UTF-16 units so that each high surrogate must be followed directly by a low one; a
    // low surrogate on its own, or a high surrogate at the end, fails.
    while (i < value.length) {
        val first = value[i++]
        if (first.isLowSurrogate()) return false
        if (first.isHighSurrogate()) {
            if (i == value.length || !value[i].isLowSurrogate()) return false
            // Skips the low surrogate that was just paired, so it is not seen again as a lone one.
            i++
        }
    }
    return true
}

/**
 * Every failure this client raises is one of these, so callers can tell unconfirmed transport
 * errors apart from HTTP errors, malformed answers, bad input and sign-in problems.
 */
sealed class HostedFailure : Exception() {
    /** A non-200 answer; [code] and [retryable] come from the body's error object when present. */
    class Http(
        val status: Int,
        val code: String?,
        val retryable: Boolean?,
        val retryAfterMilliseconds: Long?,
    ) : HostedFailure() {
        /**
         * Status 429 with code "rate_limited" gives "HTTP 429 rate_limited"; with a null code,
         * trim leaves "HTTP 429".
         */
        override val message: String get() = "HTTP $status ${code.orEmpty()}".trim()
    }

    object InvalidResponse : HostedFailure()
    object InvalidRequest : HostedFailure()
    /** The request may or may not have reached the server. */
    object Unconfirmed : HostedFailure()
    /**
     * Raised for a 401, and also when no stored session matches the client's account or the
     * account passed to helper.
     */
    object SignInRequired : HostedFailure()
    object Unavailable : HostedFailure()
}

data class HostedSessionStatus(val state: String)

internal val jsonMedia = "application/json".toMediaType()
/**
 * A single OkHttp client that every HostedAPIClient uses by default, so they share its connection
 * pool.
 */
internal val sharedHttp = OkHttpClient()
/**
 * matches() needs the whole id to fit, so ids with slashes or dots, or longer than 128 characters,
 * are rejected.
 */
internal val pathToken = Regex("[A-Za-z0-9_-]{1,128}")

/** Validates a helper result; [id] is the request id that the server must echo. */
internal fun performHelperDecode(id: String, search: Boolean, result: JsonObject): APIResult {
    val text = result.string("text")
    /**
     * A missing or different echoed id fails, which ties the answer to this exact request.
     */
    if (result.string("id") != id || !validText(text, 65_536)) throw HostedFailure.InvalidResponse
    /**
     * Without search only the text is checked, and any sources the server sent are ignored.
     */
    if (!search) return APIResult(text!!)
    /**
     * The sources array must be present, and each element must be an object with a valid title and
     * URL; one bad entry fails the whole result.
     */
    val sources = (result["sources"] as? JsonArray ?: throw HostedFailure.InvalidResponse).map {
        val source = it as? JsonObject ?: throw HostedFailure.InvalidResponse
        val title = source.string("title")
        val url = source.string("url")
        if (!validText(title, 512) || !validText(url, 2048)) throw HostedFailure.InvalidResponse
        SourceLink(title!!, url!!)
    }
    /**
     * The count is checked after mapping, so 51 otherwise valid sources still fail.
     */
    if (sources.size > 50) throw HostedFailure.InvalidResponse
    /**
     * search_calls must be a JSON integer from 0 to 100, so the toInt conversion cannot overflow.
     */
    return APIResult(text!!, sources, result.count("search_calls", 100).toInt())
}

/** The managed API at [origin], for the signed-in account [accountID]. */
class HostedAPIClient(
    private val origin: HttpUrl,
    private val accountID: String,
    store: AccountSessionStore,
    private val http: OkHttpClient = sharedHttp,
) {
    /**
     * Used here only to parse bodies into JSON trees that the decoders then inspect by hand.
     */
    internal val json: Json = Json
    /**
     * The store is read again on each call, so later changes to the stored session take effect
     * without building a new client.
     */
    private val session: suspend () -> AccountSession? = AccountSessionReader(store)

    /** The body as text, or InvalidResponse when it is larger than [limit] bytes. */
    internal fun readBounded(response: Response, limit: Long = 1_048_576): String {
        val source = response.body?.source() ?: throw HostedFailure.InvalidResponse
        // request(limit + 1) is true only when more than limit bytes can be read, so a body of
        // exactly 1,048,576 bytes passes and one more byte fails; otherwise the whole body is
        // already buffered for the read below.
        if (source.request(limit + 1)) throw HostedFailure.InvalidResponse
        return source.buffer.readUtf8()
    }

    internal fun httpFailure(response: Response): HostedFailure {
        // A 401 returns at once without reading the body.
        if (response.code == 401) return HostedFailure.SignInRequired
        // The error object is optional: an oversized body, non-JSON or a non-object body all give
        // null instead of failing.
        val error = try {
            json.parseToJsonElement(readBounded(response, 16_384)).jsonObject["error"] as? JsonObject
        } catch (e: Exception) {
            null
        }
        // retryable counts only as a JSON boolean, so the string "true" gives null.
        val retryable = (error?.get("retryable") as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
        // Retry-After is read in whole seconds, up to a day.
        val retryAfter = response.header("Retry-After")?.toLongOrNull()?.takeIf { it in 0..86_400 }
        // A Retry-After of 30 becomes 30000 ms, while dates, negative values and values over 86400
        // become null; a code longer than 128 bytes or holding control characters is dropped.
        return HostedFailure.Http(
            response.code,
            error?.string("code")?.takeIf { validText(it, 128) },
            retryable,
            retryAfter?.times(1000),
        )
    }

    /**
     * With no body this is a GET, and the answer must carry "available" as a JSON boolean.
     */
    suspend fun available(): Boolean =
        call(request(owner(), "v1/live/availability", null)) { result ->
            (result["available"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
                ?: throw HostedFailure.InvalidResponse
        }

    /**
     * Posts the SDP with the instructions and locale, then returns the server's SDP together with
     * a lease bound to this owner's token.
     */
    suspend fun createLiveSession(request: LiveSessionRequest): LiveSessionConnection {
        val owner = owner()
        val body = buildJsonObject {
            put("sdp", request.sdp)
            put("instructions", request.instructions)
            put("locale", request.locale)
            request.durationMillis?.let { put("duration_ms", it) }
        }
        return call(
            request(owner, "v1/live/sessions", body),
            // A lease that reaches nobody is closed, so its minutes stop at once.
            onUndelivered = { value ->
                (value as? LiveSessionConnection)?.lease?.let { lease -> cleanupScope.launch { closeLater(lease) } }
            },
        ) { result ->
            val sessionID = result.string("session_id")
            val sdp = result.string("sdp")
            // paid must be a JSON boolean; a missing or quoted value fails the check below.
            val paid = (result["paid"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            // The id goes into request paths, so it is a plain token.
            if (sessionID?.matches(pathToken) != true || !validText(sdp, 65_536) || !sdp!!.startsWith("v=0") || paid == null) {
                throw HostedFailure.InvalidResponse
            }
            // sessionID is non-null here because the pattern check above passed.
            LiveSessionConnection(sdp, sessionID, HostedLease(owner, sessionID!!, paid))
        }
    }

    /** A helper request inside the hosted session [sessionID]; [onText] streams the meaning. */
    suspend fun helper(
        accountID: String,
        sessionID: String,
        instructions: String,
        input: String,
        schema: JsonObject?,
        search: Boolean,
        purpose: HelperPurpose,
        onText: ((String) -> Unit)? = null,
    ): APIResult {
        // Inputs are checked before the session lookup, so bad text fails with InvalidRequest even
        // when no one is signed in.
        if (!validText(instructions, 65_536) || !validText(input, 65_536)) throw HostedFailure.InvalidRequest
        val owner = owner()
        // The account passed in must match the stored session's account; a stale account id gets
        // SignInRequired.
        if (owner.accountID != accountID) throw HostedFailure.SignInRequired
        // Each call gets a new id, and performHelperDecode requires the server to echo it back.
        val id = UUID.randomUUID().toString()
        val body = buildJsonObject {
            put("request_id", id)
            put("session_id", sessionID)
            put("purpose", purpose.wire)
            put("instructions", instructions)
            put("input", input)
            schema?.let { put("schema", it) }
            put("search", search)
            // Asks for an event stream only when a text callback was given.
            put("stream", onText != null)
        }
        val request = request(owner, "v1/helpers", body)
        // Without onText the request goes through the enqueue path, which checks sources when
        // search is set.
        if (onText == null) return call(request, transform = PerformHelperDecoder(id, search))
        // Keeps the caller's dispatcher and other context elements but drops its Job, so
        // withContext(callbacks) inside the IO block switches thread while staying a child of that
        // block.
        val callbacks = currentCoroutineContext().minusKey(Job)
        // The blocking read runs on the IO dispatcher; once it returns, the final text is
        // delivered one more time on the caller's context.
        return withContext(Dispatchers.IO) {
            val call = http.newCall(request)
            // The call is cancelled when this block completes for any reason, including when the
            // caller is cancelled.
            coroutineContext.job.invokeOnCompletion(CallCanceller(call))
            // Only I/O errors become Unconfirmed; any other exception from execute propagates as
            // it is.
            val response = try { call.execute() } catch (e: IOException) { throw HostedFailure.Unconfirmed }
            response.use { r ->
                if (r.code != 200) throw httpFailure(r)
                val source = r.body?.source() ?: throw HostedFailure.InvalidResponse
                val text = StringBuilder()
                var result: JsonObject? = null
                // If the stream ends before a completed event, or a line has no newline within
                // 262,144 bytes, readUtf8LineStrict throws an EOFException, which is reported as
                // Unconfirmed.
                while (result == null) {
                    // Server-sent events: one JSON event per "data:" line.
                    val line = try { source.readUtf8LineStrict(262_144) } catch (e: IOException) {
                        throw HostedFailure.Unconfirmed
                    }
                    // Blank lines, comment lines and other fields such as "event:" are skipped.
                    if (!line.startsWith("data:")) continue
                    val event = try {
                        // The text after "data:" is trimmed, so "data: {…}" and "data:{…}" parse
                        // the same way.
                        json.parseToJsonElement(line.removePrefix("data:").trim()).jsonObject
                    } catch (e: Exception) {
                        throw HostedFailure.InvalidResponse
                    }
                    result = handleMeaningEvent(event, text, callbacks, onText)
                }
                // The final result is decoded with search off, so sources are not read on this
                // path.
                performHelperDecode(id, false, result)
            }
        }.also { withContext(callbacks) { deliverResultText(onText, it) } }
    }

    /** Reports a tutor reply ([excerpt]) to the service, written in [reportLanguageID]. */
    suspend fun report(languageID: String, reportLanguageID: String, excerpt: String, context: String) {
        // excerpt must be valid text, but context is only limited in size and may be empty or
        // contain control characters.
        if (!validText(excerpt, 16_384) || utf8Size(context) > 65_536) throw HostedFailure.InvalidRequest
        val body = buildJsonObject {
            put("language", languageID)
            put("report_language", reportLanguageID)
            put("excerpt", excerpt)
            put("context", context)
        }
        // The call succeeds only if the server returns a valid report_id, and that id is then
        // discarded.
        call(request(owner(), "v1/reports", body)) { result ->
            result.string("report_id")?.takeIf { validText(it, 128) } ?: throw HostedFailure.InvalidResponse
        }
    }

    /** A hosted live session; it spends the owner's minutes until it is closed. */
    inner class HostedLease(
        val owner: AccountSession,
        val sessionID: String,
        val paid: Boolean,
    ) : LiveSessionLease {
        /**
         * Uses the owner stored in the lease rather than reading the store again.
         */
        suspend fun status(): HostedSessionStatus =
            call(request(owner, "v1/live/sessions/$sessionID", null), transform = ::decodeStatus)

        override suspend fun requestClose() {
            // The empty JSON object makes this a POST; the returned state is checked but
            // discarded.
            call(request(owner, "v1/live/sessions/$sessionID/close", buildJsonObject { }), transform = ::decodeStatus)
        }

        private fun decodeStatus(result: JsonObject): HostedSessionStatus =
            HostedSessionStatus(
                result.string("state")?.takeIf { it in setOf("open", "closing", "closed") }
                    ?: throw HostedFailure.InvalidResponse,
            )

        /**
         * Keeps the owner, including its access token, and the session id out of logs and string
         * output.
         */
        override fun toString(): String = "HostedLease([redacted])"
    }

    /**
     * A session for a different account counts as signed out, the same as having no session.
     */
    private suspend fun owner(): AccountSession =
        session()?.takeIf { it.accountID == accountID } ?: throw HostedFailure.SignInRequired

    /**
     * path may hold several segments split on slashes; a request with a body is a POST and one
     * without is a GET.
     */
    private fun request(owner: AccountSession, path: String, body: JsonObject?): Request =
        Request.Builder()
            .url(origin.newBuilder().addPathSegments(path).build())
            .header("Authorization", "Bearer ${owner.accessToken}")
            .apply { if (body != null) post(body.toString().toRequestBody(jsonMedia)) }
            .build()

    /**
     * Turns OkHttp's async enqueue into a suspension: cancelling the coroutine cancels the call,
     * and ResponseCallback resumes it with the transformed value or a HostedFailure. onUndelivered
     * receives a value that was produced but could not reach the caller.
     */
    private suspend fun <T> call(
        request: Request,
        onUndelivered: (Any?) -> Unit = {},
        transform: (JsonObject) -> T,
    ): T {
        val value = suspendCancellableCoroutine<Any?> { continuation ->
            val call = http.newCall(request)
            continuation.invokeOnCancellation(CallCanceller(call))
            call.enqueue(ResponseCallback(continuation, onUndelivered, this, transform))
        }
        // The continuation is typed Any? because ResponseCallback is not generic; the value came
        // from transform, which returns T.
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    private companion object {
        /**
         * Outlives every caller, so a background close still runs after the caller is cancelled,
         * and SupervisorJob keeps one failed close from cancelling the others.
         */
        val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
