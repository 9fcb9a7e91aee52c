// Stands in for the maker's managed API and OpenAI's API (servers that can't be had here): one HTTPS server on
// https://localhost (127.0.0.1:443) whose answers are computed from each request and from the state it keeps.
package chat.mural.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StandInServer {
    const val ORIGIN = "https://localhost"
    const val OPENAI_BASE_URL = "$ORIGIN/openai"
    const val GOOGLE_CLIENT_ID = "100-localhost.apps.googleusercontent.com"
    /** The guest trial: granted once per installation, and to a member only by linking a guest. */
    const val TRIAL_MILLIS = 10 * 60_000L
    private const val HOUR = 3_600_000L
    /** Helpers still serve a live session this long after it closed (its assessment, meaning, lookup). */
    private const val HELPER_WINDOW_MILLIS = 10 * 60_000L
    private const val CAPACITY = 4
    /** Pack id to minutes; a pack costs ten cents a minute. */
    private val packs = mapOf("minutes.30" to 30L, "minutes.60" to 60L, "minutes.120" to 120L)

    class Account(val id: String, val email: String?, val subject: String?) {
        var freeMillis = 0L
        var paidMillis = 0L
        var purchased = false
        var trialUsed = false
    }

    class LiveSession(val id: String, val account: Account?, val openAI: Boolean, val limitMillis: Long) {
        val startedAt = System.currentTimeMillis()
        var closedAt: Long? = null
        var charged = 0L
        var peer: ConversationPeer? = null
        val elapsedMillis get() = (closedAt ?: System.currentTimeMillis()) - startedAt
    }

    class Order(val id: String, val account: Account, val minutes: Long, var state: String = "open")

    private class Refusal(val status: Int, val code: String) : Exception(code)

    private var server: MockWebServer? = null
    private val random = SecureRandom()
    private val tokens = mutableMapOf<String, Pair<Account, Long>>()
    private val challenges = mutableMapOf<String, Pair<String, Long>>()
    private val members = mutableListOf<Account>()
    private val guests = mutableMapOf<String, Account>()
    private val live = mutableMapOf<String, LiveSession>()
    private val orders = mutableListOf<Order>()
    /** The reports received, as their JSON bodies. */
    val reports = mutableListOf<JsonObject>()
    /** Whether minute packs are sold in the learner's region. */
    @Volatile var regionAvailable = true
    /** A test's own outage: while set, every request is answered 503. */
    @Volatile var unavailable = false

    /**
     * Starts the server and points the app at it: call it before the activity starts. [fresh], it has no state; else
     * it is a restart that keeps the accounts and their time and forgets every token.
     */
    @Synchronized fun start(fresh: Boolean = true) {
        stop()
        listOf(tokens, challenges).forEach { it.clear() }
        if (fresh) {
            listOf(guests, live).forEach { it.clear() }
            listOf(members, orders, reports).forEach { it.clear() }
            regionAvailable = true
            unavailable = false
        }
        val held = trustedKey() ?: generated()
        System.setProperty("mural.managedOrigin", ORIGIN)
        System.setProperty("mural.googleClientID", GOOGLE_CLIENT_ID)
        System.setProperty("mural.openaiBaseURL", OPENAI_BASE_URL)
        server = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
        GoogleSignInStandIn.install()
    }

    /**
     * The key in the trust store that the JVM was started with (javax.net.ssl.trustStore*, the build's
     * stand-in key), so that clients built before the server started trust it too.
     */
    private fun trustedKey(): HeldCertificate? {
        val path = System.getProperty("javax.net.ssl.trustStore")?.takeIf { File(it).isFile } ?: return null
        val password = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        val alias = store.aliases().toList().firstOrNull(store::isKeyEntry) ?: return null
        val certificate = store.getCertificate(alias) as X509Certificate
        return HeldCertificate(KeyPair(certificate.publicKey, store.getKey(alias, password) as PrivateKey), certificate)
    }

    /** Else a new key, trusted from now on; one per JVM, as clients built by earlier tests keep trusting it. */
    private fun generated(): HeldCertificate {
        val held = System.getProperty("mural.standIn.certificate")?.let(HeldCertificate::decode)
            ?: HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build()
                .also { System.setProperty("mural.standIn.certificate", it.certificatePem() + it.privateKeyPkcs8Pem()) }
        val file = File(System.getProperty("java.io.tmpdir"), "mural-localhost-${held.certificate.serialNumber}.p12")
        KeyStore.getInstance("PKCS12").run {
            load(null, null)
            setCertificateEntry("localhost", held.certificate)
            file.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        return held
    }

    fun stop() {
        // Shut down outside the lock: a request still in answer() needs it to finish.
        val running = synchronized(this) { live.values.forEach { end(it) }; server.also { server = null } }
        // The port is free once its socket closes; a stream the app still holds may outlast the wait.
        runCatching { running?.shutdown() }
    }

    /** A test's own call: the checkout of the order (by default the newest open one) is paid. */
    @Synchronized fun payOrder(orderID: String? = null) {
        val order = orders.last { it.state == "open" && (orderID == null || it.id == orderID) }
        order.state = "paid"
        order.account.paidMillis += order.minutes * 60_000
        order.account.purchased = true
    }

    /** A test's own call: the reserved time of the live session [id] ends now, as at its limit. */
    @Synchronized fun endReservedTime(id: String) = end(live.getValue(id), "reserved_time_ended")

    @Synchronized internal fun liveSession(id: String): LiveSession? = live[id]?.takeIf { it.closedAt == null && it.peer == null }

    /** Closes the session and charges its time; the peer hears of it ([reason]) unless it ended the session itself. */
    @Synchronized internal fun end(session: LiveSession, reason: String? = null, notifyPeer: Boolean = true) {
        if (session.closedAt != null) return
        session.account?.let { charge(session, it) }
        session.closedAt = System.currentTimeMillis()
        val peer = session.peer
        session.peer = null
        if (notifyPeer) peer?.end(reason)
    }

    @Synchronized private fun answer(request: RecordedRequest): MockResponse = try {
        if (unavailable) throw Refusal(503, "unavailable")
        val path = request.requestUrl!!.encodedPath
        val body = if (request.getHeader("Content-Type")?.startsWith("application/json") == true) {
            Json.parseToJsonElement(request.body.readUtf8()).jsonObject
        } else JsonObject(emptyMap())
        when ("${request.method} $path") {
            "GET /v1/account/providers" -> json { put("google_android", true) }
            "POST /v1/account/challenges" -> {
                val id = UUID.randomUUID().toString()
                challenges[id] = token() to System.currentTimeMillis() + 300_000
                json { put("challenge_id", id); put("nonce", challenges[id]!!.first); put("expires_at", instant(challenges[id]!!.second)) }
            }
            "POST /v1/account/sessions" -> signIn(body)
            "POST /v1/guest/sessions" -> {
                val guest = guests.getOrPut(body.text("installation_token")) {
                    Account(UUID.randomUUID().toString(), null, null).apply { freeMillis = TRIAL_MILLIS; trialUsed = true }
                }
                json(session(guest, balance(guest)))
            }
            else -> if (path.startsWith("/openai/")) openAI(request, path.removePrefix("/openai"), body)
            else member(request, path, body, account(request))
        }
    } catch (e: Exception) {
        val refusal = e as? Refusal ?: Refusal(400, "invalid_request")
        json(refusal.status) { putJsonObject("error") { put("code", refusal.code); put("message", refusal.code); put("retryable", refusal.status == 429) } }
    }

    private fun signIn(body: JsonObject): MockResponse {
        val (nonce, expires) = challenges.remove(body.text("challenge_id")) ?: throw Refusal(401, "challenge_unknown")
        val claims = GoogleSignInStandIn.verify(body.text("id_token"))
        if (claims == null || expires < System.currentTimeMillis() || claims.string("nonce") != nonce ||
            claims.string("aud") != GOOGLE_CLIENT_ID) throw Refusal(401, "id_token_rejected")
        val account = members.firstOrNull { it.subject == claims.text("sub") }
            ?: Account(UUID.randomUUID().toString(), claims.string("email"), claims.text("sub")).also { members += it }
        if (body.string("expected_account_id").let { it != null && it != account.id }) throw Refusal(401, "account_mismatch")
        return json(session(account, JsonObject(emptyMap())))
    }

    private fun member(request: RecordedRequest, path: String, body: JsonObject, account: Account): MockResponse {
        val post = request.method == "POST"
        val segments = path.trim('/').split('/')
        if (segments.getOrNull(1) == "minutes" && account !in members) throw Refusal(401, "member_required")
        return when ("${request.method} $path") {
            "GET /v1/account/profile" -> json { put("account_id", account.id); put("email", account.email) }
            "GET /v1/account/minutes" -> json(balance(account))
            "POST /v1/account/sign-out" -> json { tokens.remove(bearer(request)) }
            "POST /v1/account/delete" -> json {
                live.values.filter { it.account == account }.forEach { end(it) }
                tokens.values.removeAll { it.first == account }
                orders.removeAll { it.account == account }
                members.remove(account)
            }
            "POST /v1/guest/link" -> {
                val guest = tokens[body.text("guest_access_token")]?.first?.takeIf { it in guests.values } ?: throw Refusal(404, "guest_unknown")
                if (account !in members) throw Refusal(401, "member_required")
                val linked = !account.trialUsed
                if (linked) {
                    live.values.filter { it.account == guest }.forEach { end(it) }
                    account.freeMillis += guest.freeMillis
                    account.trialUsed = true
                    guest.freeMillis = 0
                }
                json { put("result", if (linked) "linked" else "member_trial_used") }
            }
            "GET /v1/live/availability" -> json { put("available", live.values.count { it.closedAt == null } < CAPACITY) }
            "POST /v1/live/sessions" -> {
                balance(account)
                val available = account.freeMillis + account.paidMillis
                if (available <= 0) throw Refusal(402, "minutes_exhausted")
                val requested = (body["duration_ms"] as? JsonPrimitive)?.longOrNull ?: HOUR
                val session = open(account, false, minOf(requested, available))
                json { put("session_id", session.id); put("sdp", answerSdp(body.text("sdp"), session.id)); put("paid", account.freeMillis == 0L) }
            }
            "POST /v1/helpers" -> {
                val session = live[body.text("session_id")]?.takeIf { it.account == account } ?: throw Refusal(404, "session_unknown")
                if ((session.closedAt ?: Long.MAX_VALUE) < System.currentTimeMillis() - HELPER_WINDOW_MILLIS) throw Refusal(409, "helper_session_window_closed")
                val id = body.text("request_id")
                val search = body.flag("search")
                val (text, sources) = Helper.answer(body.text("purpose"), body.text("input"), body["schema"] as? JsonObject, search)
                if (body.flag("stream")) {
                    stream(Helper.chunks(text).map { buildJsonObject { put("type", "mural.meaning.delta"); put("delta", it) } } +
                        buildJsonObject { put("type", "mural.meaning.completed"); putJsonObject("result") { put("id", id); put("text", text) } })
                } else json {
                    put("id", id)
                    put("text", text)
                    if (search) put("sources", sourcesJson(sources))
                    if (search) put("search_calls", 1)
                }
            }
            "POST /v1/reports" -> json { reports += body; put("report_id", UUID.randomUUID().toString()) }
            "GET /v1/minutes/packs" -> {
                if (!regionAvailable) throw Refusal(451, "region_unavailable")
                json {
                    put("region_available", true)
                    put("maximum_quantity", 10)
                    putJsonArray("packs") {
                        packs.forEach { (id, minutes) ->
                            add(buildJsonObject {
                                put("id", id); put("minutes", minutes); put("currency", "USD"); put("unit_amount_minor", minutes * 10)
                                put("formatted_price", "$%d.%02d".format(minutes / 10, minutes * 10 % 100))
                            })
                        }
                    }
                }
            }
            "POST /v1/minutes/orders" -> {
                val minutes = packs[body.text("pack_id")] ?: throw Refusal(404, "pack_unknown")
                val quantity = (body["quantity"] as? JsonPrimitive)?.longOrNull?.takeIf { it in 1..10 } ?: throw Refusal(400, "quantity_invalid")
                json(orderJson(Order(UUID.randomUUID().toString(), account, minutes * quantity).also { orders += it }))
            }
            "GET /v1/minutes/orders" -> json { put("orders", JsonArray(orders.filter { it.account == account }.reversed().map(::orderJson))) }
            else -> {
                // GET /v1/live/sessions/{id} and POST /v1/live/sessions/{id}/close
                if (segments.size !in 4..5 || segments[1] != "live" || segments[2] != "sessions") throw Refusal(404, "not_found")
                val session = live[segments[3]]?.takeIf { it.account == account } ?: throw Refusal(404, "session_unknown")
                if (post && segments.getOrNull(4) == "close") end(session) else if (!post && segments.size == 4) balance(account) else throw Refusal(404, "not_found")
                json { put("state", if (session.closedAt == null) "open" else "closed") }
            }
        }
    }

    private fun openAI(request: RecordedRequest, path: String, body: JsonObject): MockResponse {
        // Any key of the sk- form with at least sixteen more characters is accepted, unlike
        // OpenAI, which rejects keys it did not issue.
        if (request.getHeader("Authorization")?.matches(Regex("Bearer sk-[A-Za-z0-9_-]{16,}")) != true) throw Refusal(401, "invalid_api_key")
        if (path == "/v1/realtime/calls") {
            val parts = mutableMapOf<String, String>()
            MultipartReader(request.body, request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    parts[part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')] = part.body.readUtf8()
                }
            }
            // This only checks that the session part has non-blank instructions. Its model, voice
            // and other settings are ignored, whereas OpenAI applies them to the call.
            Json.parseToJsonElement(parts["session"]!!).jsonObject.text("instructions")
            val call = open(null, true, HOUR)
            return MockResponse().setResponseCode(201).setHeader("Content-Type", "application/sdp")
                .setHeader("Location", "/v1/realtime/calls/${call.id}").setBody(answerSdp(parts["sdp"]!!, call.id))
        }
        if (path.matches(Regex("/v1/realtime/calls/[^/]+/hangup"))) {
            end(live[path.split('/')[4]]?.takeIf { it.openAI } ?: throw Refusal(404, "call_not_found"))
            return json { }
        }
        if (path != "/v1/responses") throw Refusal(404, "not_found")
        val schema = ((body["text"] as? JsonObject)?.get("format") as? JsonObject)?.get("schema") as? JsonObject
        // Any tools field at all counts as a request for web search, whereas OpenAI runs only the
        // tools the field lists, such as functions.
        val search = body["tools"] != null
        val stream = body.flag("stream")
        val (text, sources) = Helper.answer(if (stream) "meaning" else "", body.text("input"), schema, search)
        // The response holds only a status and its output, whereas OpenAI's response object also
        // carries an id, the model and token usage.
        val response = buildJsonObject {
            put("status", "completed")
            putJsonArray("output") {
                if (search) add(buildJsonObject { put("type", "web_search_call"); put("status", "completed") })
                add(buildJsonObject {
                    put("type", "message")
                    putJsonArray("content") {
                        add(buildJsonObject {
                            put("type", "output_text")
                            put("text", text)
                            // Citations here carry only a title and a url, whereas OpenAI's
                            // url_citation annotations also give the start and end index of the
                            // cited text.
                            put("annotations", JsonArray(sourcesJson(sources).map { JsonObject(it.jsonObject + ("type" to JsonPrimitive("url_citation"))) }))
                        })
                    }
                })
            }
        }
        // The stream sends only text deltas and one completed event, each as a bare data line.
        // OpenAI also sends events such as response.created and names each event on its own event
        // line.
        return if (!stream) json(response) else stream(
            Helper.chunks(text).map { buildJsonObject { put("type", "response.output_text.delta"); put("delta", it) } } +
                buildJsonObject { put("type", "response.completed"); put("response", response) },
        )
    }

    private fun open(account: Account?, openAI: Boolean, limit: Long) =
        LiveSession((if (openAI) "rtc_" else "live_") + token().take(24), account, openAI, limit).also { live[it.id] = it }

    /** The answer takes the offer's media sections; its session name is the session's id, by which the peer finds it. */
    private fun answerSdp(offer: String, id: String): String {
        val media = offer.lines().filter { it.startsWith("m=") }
        if (!offer.startsWith("v=0") || media.none { it.startsWith("m=application") }) throw Refusal(400, "sdp_invalid")
        // Unlike an answer from OpenAI's realtime API, this one has no ICE credentials, DTLS
        // fingerprint or candidates, so only a peer that ignores them can connect with it.
        return "v=0\r\no=- ${System.nanoTime()} 2 IN IP4 0.0.0.0\r\ns=$id\r\nt=0 0\r\n" + media.joinToString("") { "$it\r\na=setup:passive\r\n" }
    }

    /** Charges the session's time not yet charged: free minutes first, then paid ones. */
    private fun charge(session: LiveSession, account: Account) {
        val due = session.elapsedMillis - session.charged
        val free = minOf(due, account.freeMillis)
        account.freeMillis -= free
        account.paidMillis = maxOf(0, account.paidMillis - (due - free))
        session.charged += due
    }

    private fun balance(account: Account): JsonObject {
        live.values.filter { it.account == account && it.closedAt == null }.forEach { charge(it, account) }
        return buildJsonObject {
            put("free_nanoseconds", "${account.freeMillis * 1_000_000}")
            if (account.purchased) putJsonObject("paid") { put("available", account.paidMillis > 0); put("nanoseconds", "${account.paidMillis * 1_000_000}") }
        }
    }

    private fun session(account: Account, extra: JsonObject): JsonObject {
        val token = token()
        tokens[token] = account to System.currentTimeMillis() + HOUR
        return JsonObject(extra + buildJsonObject {
            put("account_id", account.id)
            put("access_token", token)
            put("expires_at", instant(tokens[token]!!.second))
            account.email?.let { put("email", it) }
        })
    }

    private fun account(request: RecordedRequest) =
        tokens[bearer(request)]?.takeIf { it.second > System.currentTimeMillis() }?.first ?: throw Refusal(401, "session_expired")

    private fun bearer(request: RecordedRequest) = request.getHeader("Authorization")?.removePrefix("Bearer ")

    private fun orderJson(order: Order) = buildJsonObject {
        put("order_id", order.id)
        put("state", order.state)
        if (order.state == "open") put("checkout_url", "$ORIGIN/checkout/${order.id}")
    }

    private fun sourcesJson(sources: List<Pair<String, String>>) =
        JsonArray(sources.map { (title, url) -> buildJsonObject { put("title", title); put("url", url) } })

    private fun stream(events: List<JsonObject>) =
        MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events.joinToString("") { "data: $it\n\n" })

    private fun json(status: Int = 200, fields: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = json(buildJsonObject(fields), status)

    private fun json(body: JsonObject, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun instant(millis: Long) = Instant.ofEpochMilli(millis).toString()
}

internal fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

private fun JsonObject.flag(key: String) = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.contentOrNull == "true"

private fun JsonObject.text(key: String) = string(key)?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException(key)
