/*
 * Tests the client's network rules in isolation. It covers how HostedHelperRetry classifies
 * HostedFailure values and the JSON field readers that turn malformed server data into
 * HostedFailure.InvalidResponse. It also covers validText, the meaning stream handler, and how
 * account and commerce origins are parsed from system properties. Each helper builds inputs so
 * that a single rule decides the outcome.
 */
package chat.mural

import chat.mural.core.HostedHelperRetry
import chat.mural.network.HostedFailure
import chat.mural.network.ManagedAccountConfiguration
import chat.mural.network.MinuteCommerceConfiguration
import chat.mural.network.count
import chat.mural.network.handleMeaningEvent
import chat.mural.network.instant
import chat.mural.network.nano
import chat.mural.network.string
import chat.mural.network.validText
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class NetworkRulesTest {
    private fun obj(json: String) = Json.parseToJsonElement(json).jsonObject

    /**
     * The defaults describe a retryable failure that asks for a 5,000 ms wait.
     */
    private fun http(status: Int, code: String?, retryable: Boolean? = true, after: Long? = 5_000) =
        HostedFailure.Http(status, code, retryable, after)

    /**
     * Passes only when the block throws the InvalidResponse object itself; any other HostedFailure
     * fails assertSame, and a normal return fails outright.
     */
    private fun invalid(block: () -> Any?) {
        try {
            block()
            fail("accepted")
        } catch (e: HostedFailure) {
            assertSame(HostedFailure.InvalidResponse, e)
        }
    }

    @Test
    fun onlyNamedRefusalsCountAsNotAdmitted() {
        // A refusal counts only with its own status: the window and funding codes under 409, and
        // the limit and budget codes under 429.
        for (code in listOf("helper_session_window_closed", "helper_session_funding_unavailable")) {
            assertTrue(HostedHelperRetry.isConfirmedNotAdmitted(http(409, code)))
            assertFalse(HostedHelperRetry.isConfirmedNotAdmitted(http(429, code)))
        }
        for (code in listOf("helper_session_limit", "helper_concurrency_limit", "helper_budget_exhausted")) {
            assertTrue(HostedHelperRetry.isConfirmedNotAdmitted(http(429, code)))
            assertFalse(HostedHelperRetry.isConfirmedNotAdmitted(http(409, code)))
        }
        // The right code with another status, a missing code, or a failure without a response is
        // never counted.
        assertFalse(HostedHelperRetry.isConfirmedNotAdmitted(http(503, "helper_session_limit")))
        assertFalse(HostedHelperRetry.isConfirmedNotAdmitted(http(429, null)))
        assertFalse(HostedHelperRetry.isConfirmedNotAdmitted(HostedFailure.Unconfirmed))

        // A missing retryable flag still allows a retry for the closed window, but an explicit
        // false or an unnamed 500 does not.
        assertTrue(HostedHelperRetry.canRetryAtBoundary(http(409, "helper_session_window_closed", retryable = null)))
        assertTrue(HostedHelperRetry.canRetryAtBoundary(http(429, "helper_budget_exhausted", retryable = true)))
        assertFalse(HostedHelperRetry.canRetryAtBoundary(http(429, "helper_session_limit", retryable = false)))
        assertFalse(HostedHelperRetry.canRetryAtBoundary(http(500, null, retryable = true)))
        assertFalse(HostedHelperRetry.canRetryAtBoundary(HostedFailure.Unavailable))
    }

    @Test
    fun automaticRetryWaitsOnlyForASessionLimitOfOneToSixtySeconds() {
        // The wait is taken only from a 429 session-limit failure marked retryable whose after
        // value lies between 1,000 and 60,000 inclusive.
        assertEquals(1_000L, HostedHelperRetry.automaticDelay(http(429, "helper_session_limit", after = 1_000)))
        assertEquals(60_000L, HostedHelperRetry.automaticDelay(http(429, "helper_session_limit", after = 60_000)))
        assertNull(HostedHelperRetry.automaticDelay(http(429, "helper_session_limit", after = 999)))
        assertNull(HostedHelperRetry.automaticDelay(http(429, "helper_session_limit", after = 60_001)))
        assertNull(HostedHelperRetry.automaticDelay(http(429, "helper_session_limit", after = null)))
        assertNull(HostedHelperRetry.automaticDelay(http(429, "helper_session_limit", retryable = null)))
        assertNull(HostedHelperRetry.automaticDelay(http(429, "helper_concurrency_limit")))
        assertNull(HostedHelperRetry.automaticDelay(http(409, "helper_session_window_closed")))
    }

    @Test
    fun jsonFieldValidatorsAcceptOnlyTheirExactShapes() {
        val json = obj("""{"s":"x","n":5,"z":null}""")
        // string reads only JSON strings; numbers, JSON null and absent keys give null instead of
        // failing.
        assertEquals("x", json.string("s"))
        assertNull(json.string("n"))
        assertNull(json.string("z"))
        assertNull(json.string("missing"))

        // nano takes a quoted decimal with no leading zeros and at most 30 digits. A 1 followed by
        // 29 zeros passes, 30 zeros do not, and an unquoted number is invalid.
        for (ok in listOf("0", "123", "1" + "0".repeat(29))) assertEquals(ok, obj("""{"v":"$ok"}""").nano("v"))
        for (bad in listOf("\"007\"", "\"-1\"", "\"\"", "\"1${"0".repeat(30)}\"", "12", "null")) invalid { obj("""{"v":$bad}""").nano("v") }

        // count takes a bare non-negative integer up to 2^53 − 1 and an optional inclusive
        // maximum. Unlike string, a missing key is invalid.
        assertEquals(0L, obj("""{"v":0}""").count("v"))
        assertEquals(9_007_199_254_740_991L, obj("""{"v":9007199254740991}""").count("v"))
        assertEquals(100L, obj("""{"v":100}""").count("v", 100))
        for (bad in listOf("9007199254740992", "-1", "1.5", "\"5\"", "true", "null")) invalid { obj("""{"v":$bad}""").count("v") }
        invalid { obj("""{"v":101}""").count("v", 100) }
        invalid { JsonObject(emptyMap()).count("v") }

        // instant turns a UTC timestamp into epoch milliseconds, keeping fractions. Times before
        // the epoch, free text and bare numbers are invalid.
        assertEquals(0L, obj("""{"t":"1970-01-01T00:00:00Z"}""").instant("t"))
        assertEquals(1_500L, obj("""{"t":"1970-01-01T00:00:01.500Z"}""").instant("t"))
        for (bad in listOf("\"1969-12-31T23:59:59Z\"", "\"yesterday\"", "1000")) invalid { obj("""{"t":$bad}""").instant("t") }
        invalid { JsonObject(emptyMap()).instant("t") }
    }

    @Test
    fun validTextIsNonBlankBoundedInBytesAndFreeOfControlsAndLoneSurrogates() {
        // Tab, newline and carriage return are allowed, and the limit counts UTF-8 bytes. Two
        // two-byte characters fit in 4 but not in 3, and one surrogate pair fits in 4.
        assertTrue(validText("a\tb\nc\r", 100))
        assertTrue(validText("\u00e9\u00e9", 4))
        assertFalse(validText("\u00e9\u00e9", 3))
        assertTrue(validText("\uD83D\uDE00", 4))
        // Null, empty and blank text, other control characters including DEL, and unpaired
        // surrogates on either side are refused.
        for (bad in listOf(null, "", " \n\t", "a\u0000", "a\u000b", "a\u001f", "a\u007f", "a\uDE00", "a\uD83D", "\uD83Db")) {
            assertFalse(bad, validText(bad, 100))
        }
    }

    @Test
    fun meaningStreamDeliversAccumulatedTextUntilTheResult() {
        // A named single thread, so that each shown entry records which thread ran the callback.
        val callbacks = Executors.newSingleThreadExecutor { Thread(it, "callbacks") }
        try {
            runBlocking {
                val text = StringBuilder()
                val shown = mutableListOf<String>()
                suspend fun handle(event: String) =
                    handleMeaningEvent(obj(event), text, callbacks.asCoroutineDispatcher()) { shown += it + "@" + Thread.currentThread().name.substringBefore(" @") }
                suspend fun fails(expected: HostedFailure, event: String) {
                    try {
                        handle(event)
                        fail(event)
                    } catch (e: HostedFailure) {
                        assertSame(expected, e)
                    }
                }
                // Each delta appends to text and shows the whole text so far, returning null; an
                // unknown type is ignored.
                assertNull(handle("""{"type":"mural.meaning.delta","delta":"Hei"}"""))
                assertNull(handle("""{"type":"mural.meaning.delta","delta":" du"}"""))
                assertNull(handle("""{"type":"mural.meaning.other","delta":"!"}"""))
                assertEquals(listOf("Hei@callbacks", "Hei du@callbacks"), shown)
                // A completed event returns its result object.
                assertEquals(obj("""{"id":"r","text":"Hei du"}"""), handle("""{"type":"mural.meaning.completed","result":{"id":"r","text":"Hei du"}}"""))
                // A completion without a result, or a delta without a delta, is invalid; an error
                // event maps to Unconfirmed.
                fails(HostedFailure.InvalidResponse, """{"type":"mural.meaning.completed"}""")
                fails(HostedFailure.Unconfirmed, """{"type":"mural.meaning.error","delta":"x"}""")
                fails(HostedFailure.InvalidResponse, """{"type":"mural.meaning.delta"}""")
                // The accumulated text may reach 65,536 UTF-8 bytes, and no more.
                text.clear().append("x".repeat(65_533))
                // 65,533 bytes plus a two-byte character and one letter reach exactly 65,536 and
                // pass. One more letter makes 65,537 and fails without being shown, so the last
                // shown text is 65,535 characters long.
                assertNull(handle("""{"type":"mural.meaning.delta","delta":"\u00e9a"}"""))
                fails(HostedFailure.InvalidResponse, """{"type":"mural.meaning.delta","delta":"a"}""")
                assertEquals(65_535, shown.last().substringBefore('@').length)
            }
        } finally {
            // Shut down in finally so the callback thread does not outlive a failing test.
            callbacks.shutdown()
        }
    }

    /**
     * Sets or clears the two properties for the block, then restores them afterwards, clearing any
     * that were unset, so other tests see the JVM's own values.
     */
    private fun withOrigin(origin: String?, clientID: String?, block: () -> Unit) {
        val saved = listOf("mural.managedOrigin", "mural.googleClientID").associateWith { System.getProperty(it) }
        fun set(key: String, value: String?) = if (value == null) System.clearProperty(key) else System.setProperty(key, value)
        set("mural.managedOrigin", origin)
        set("mural.googleClientID", clientID)
        try {
            block()
        } finally {
            saved.forEach { (key, value) -> set(key, value) }
        }
    }

    @Test
    fun accountOriginMustBeABareHttpsOriginWithAGoogleClientID() {
        val client = "123-abc9.apps.googleusercontent.com"
        // An explicit default port and a trailing slash are accepted.
        assertEquals("api.example.com", ManagedAccountConfiguration.parse("https://api.example.com:443/", client)!!.origin.host)
        // Plain http, another port, a path, user info, a query, a fragment or a missing scheme
        // each make parse return null.
        for (origin in listOf(
            "http://api.example.com", "https://api.example.com:8443", "https://api.example.com/v1",
            "https://u:p@api.example.com", "https://api.example.com/?a=1", "https://api.example.com/#f", "api.example.com",
        )) {
            assertNull(origin, ManagedAccountConfiguration.parse(origin, client))
        }
        // The client ID needs a leading number and hyphen, uses lower-case letters only, and must
        // end at the fixed suffix.
        for (id in listOf("abc.apps.googleusercontent.com", "123-ABC.apps.googleusercontent.com", "123-abc.apps.googleusercontent.com.evil")) {
            assertNull(id, ManagedAccountConfiguration.parse("https://api.example.com", id))
        }
        // The build's placeholder client id leaves accounts unconfigured until a setting replaces it.
        withOrigin(null, null) { assertNull(ManagedAccountConfiguration.configured()) }
        withOrigin("https://localhost", client) {
            val configured = ManagedAccountConfiguration.configured()!!
            assertEquals("localhost" to client, configured.origin.host to configured.googleServerClientID)
            // The commerce configuration also picks up the origin set here.
            assertEquals("localhost", MinuteCommerceConfiguration.configured()!!.origin.host)
        }
    }

    @Test
    fun commerceOriginMustBeABareHttpsOriginOutsideOpenAI() {
        assertNotNull(MinuteCommerceConfiguration.parse("https://pay.example.com"))
        // Only the excluded domain and its subdomains are refused, not a host that merely ends in
        // the same letters.
        assertNotNull(MinuteCommerceConfiguration.parse("https://notopenai.com"))
        for (origin in listOf(
            "https://openai.com", "https://api.openai.com", "http://pay.example.com", "https://pay.example.com:444",
            "https://pay.example.com/v1", "https://u@pay.example.com", "https://pay.example.com/?a", "https://pay.example.com/#f",
        )) {
            assertNull(origin, MinuteCommerceConfiguration.parse(origin))
        }
        // An excluded origin in the property leaves commerce unconfigured.
        withOrigin("https://api.openai.com", null) { assertNull(MinuteCommerceConfiguration.configured()) }
    }
}
