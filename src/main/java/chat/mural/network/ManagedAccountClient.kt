/*
 * Talks to the managed service's account and guest endpoints over OkHttp, and turns every answer
 * into a value or an AccountFailure. Each public method passes a path, an optional bearer session,
 * an optional JSON body and a decoder to call. call runs on the IO dispatcher, maps the status
 * codes, limits the body to 1 MiB and parses it as a JSON object. The decoders check every field
 * against byte limits and throw InvalidResponse on anything out of shape. nanoMillis divides
 * nanosecond decimal strings down to whole milliseconds, capped at Long.MAX_VALUE, so "1500000000"
 * becomes 1500.
 */
package chat.mural.network

import chat.mural.core.AccountChallenge
import chat.mural.core.AccountExchange
import chat.mural.core.AccountFailure
import chat.mural.core.AccountProfile
import chat.mural.core.AccountProviders
import chat.mural.core.AccountService
import chat.mural.core.AccountSession
import chat.mural.core.GuestGrant
import chat.mural.core.GuestLinkResult
import chat.mural.core.GuestMinuteService
import chat.mural.core.MinuteBalance
import chat.mural.core.MinuteBucket
import java.io.IOException
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Nanoseconds as a decimal string, in whole milliseconds. */
internal fun JsonObject.nanoMillis(key: String): Long =
    BigInteger(nano(key)).divide(BigInteger.valueOf(1_000_000)).min(BigInteger.valueOf(Long.MAX_VALUE)).toLong()

/** A balance object: free time, and the purchased time when the account has any on record. */
internal fun JsonObject.minuteBalance(): MinuteBalance {
    // A missing paid key means no purchased time, but an explicit JSON null is not an object and
    // is refused.
    val paid = this["paid"]?.let { it as? JsonObject ?: throw HostedFailure.InvalidResponse }
    return MinuteBalance(
        nanoMillis("free_nanoseconds"),
        paid?.let {
            // Only a JSON boolean counts, because string primitives are filtered out before
            // booleanOrNull; a quoted "true" is refused.
            MinuteBucket(
                (it["available"] as? JsonPrimitive)?.takeIf { value -> !value.isString }?.booleanOrNull
                    ?: throw HostedFailure.InvalidResponse,
                it.nanoMillis("nanoseconds"),
            )
        },
    )
}

/** The managed API's account and guest endpoints. */
internal class ManagedAccountClient(
    private val configuration: ManagedAccountConfiguration,
    private val http: OkHttpClient = sharedHttp,
) : AccountService, GuestMinuteService {

    /**
     * A GET without a session; only the google_android flag is read.
     */
    override suspend fun providers(): AccountProviders =
        call("v1/account/providers", null, null) { AccountProviders(it.flag("google_android")) }

    /**
     * A POST with an empty object and no session.
     */
    override suspend fun challenge(): AccountChallenge =
        call("v1/account/challenges", null, buildJsonObject { }) {
            // The expiry is read and then discarded, so the answer is accepted only when instant
            // accepts that field.
            it.instant("expires_at")
            // The id and nonce are checked against the byte limits passed to text.
            AccountChallenge(it.text("challenge_id", 128), it.text("nonce", 256))
        }

    override suspend fun exchange(challenge: AccountChallenge, idToken: String, expectedAccountID: String?): AccountExchange {
        val body = buildJsonObject {
            put("challenge_id", challenge.challengeID)
            put("id_token", idToken)
            // When null, the key is left out entirely instead of being sent as JSON null.
            expectedAccountID?.let { put("expected_account_id", it) }
        }
        return try {
            call("v1/account/sessions", null, body) {
                val session = it.session()
                // An invalid or over-long email is dropped to null and does not fail the exchange,
                // unlike the session fields.
                AccountExchange(session, AccountProfile(session.accountID, it.string("email")?.takeIf { email -> validText(email, 320) }))
            }
        } catch (e: AccountFailure.Expired) {
            // Here a 401 means the ID token was refused.
            throw AccountFailure.Google
        }
    }

    override suspend fun profile(session: AccountSession): AccountProfile =
        call("v1/account/profile", session, null) {
            AccountProfile(it.text("account_id", 128), it.string("email")?.takeIf { email -> validText(email, 320) })
        }

    /**
     * minutes and balance share one endpoint; minutes serves AccountService and balance serves
     * GuestMinuteService.
     */
    override suspend fun minutes(session: AccountSession): MinuteBalance = balance(session)

    override suspend fun balance(session: AccountSession): MinuteBalance =
        call("v1/account/minutes", session, null) { it.minuteBalance() }

    override suspend fun signOut(session: AccountSession) {
        // The body is ignored, but a 200 answer must still hold a JSON object, or call throws
        // InvalidResponse.
        call("v1/account/sign-out", session, buildJsonObject { }) { }
    }

    override suspend fun delete(session: AccountSession) {
        call("v1/account/delete", session, buildJsonObject { }) { }
    }

    /**
     * No session is sent: the installation token alone obtains the guest grant.
     */
    override suspend fun start(installationToken: String): GuestGrant =
        call("v1/guest/sessions", null, buildJsonObject { put("installation_token", installationToken) }) {
            GuestGrant(it.session(), it.minuteBalance())
        }

    override suspend fun link(member: AccountSession, guestAccessToken: String): GuestLinkResult =
        call("v1/guest/link", member, buildJsonObject { put("guest_access_token", guestAccessToken) }) {
            // Any other result, or a missing one, is InvalidResponse.
            when (it.string("result")) {
                "linked" -> GuestLinkResult.LINKED
                "member_trial_used" -> GuestLinkResult.MEMBER_TRIAL_USED
                else -> throw AccountFailure.InvalidResponse
            }
        }

    /**
     * Account ids are limited to 128 bytes and tokens to 4096 bytes; instant turns expires_at into
     * the stored expiry.
     */
    private fun JsonObject.session(): AccountSession =
        AccountSession(text("account_id", 128), text("access_token", 4096), instant("expires_at"))

    /**
     * A missing value, or one that validText refuses, fails the whole decode.
     */
    private fun JsonObject.text(key: String, maxBytes: Int): String =
        string(key)?.takeIf { validText(it, maxBytes) } ?: throw AccountFailure.InvalidResponse

    /**
     * Only a JSON boolean literal counts; a missing key, a string or a number is refused.
     */
    private fun JsonObject.flag(key: String): Boolean =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: throw AccountFailure.InvalidResponse

    /** GET without a body, else POST; [decode] failures become InvalidResponse. */
    private suspend fun <T> call(path: String, session: AccountSession?, body: JsonObject?, decode: (JsonObject) -> T): T =
        withContext(Dispatchers.IO) {
            // Any body makes the request a POST; the bearer header is added only when there is a
            // session.
            val request = Request.Builder()
                .url(configuration.origin.newBuilder().addPathSegments(path).build())
                .apply { session?.let { header("Authorization", "Bearer ${it.accessToken}") } }
                .apply { if (body != null) post(body.toString().toRequestBody(jsonMedia)) }
                .build()
            val call = http.newCall(request)
            // CallCanceller runs when this job completes, by cancellation too, while execute may
            // still be blocking.
            coroutineContext.job.invokeOnCompletion(CallCanceller(call))
            // A network failure is Unavailable, never InvalidResponse.
            val response = try { call.execute() } catch (e: IOException) { throw AccountFailure.Unavailable }
            response.use {
                // Only 200 is success, so 201 or 204 becomes InvalidResponse; 401 becomes Expired,
                // which exchange turns into Google.
                when (it.code) {
                    200 -> Unit
                    401 -> throw AccountFailure.Expired
                    404, 503 -> throw AccountFailure.Unavailable
                    else -> throw AccountFailure.InvalidResponse
                }
                // response.use closes the body on every path, including these throws.
                val source = it.body?.source() ?: throw AccountFailure.InvalidResponse
                try {
                    // request is true once 1,048,577 bytes are buffered, so a body over 1 MiB is
                    // refused; otherwise the whole body is now in the buffer.
                    if (source.request(1_048_577)) throw AccountFailure.InvalidResponse
                    // An answer that is not a JSON object makes jsonObject throw, and it becomes
                    // InvalidResponse below.
                    decode(Json.parseToJsonElement(source.buffer.readUtf8()).jsonObject)
                } catch (e: AccountFailure) {
                    // AccountFailures thrown by decoders, such as InvalidResponse from text, pass
                    // through unchanged instead of reaching the catch-all.
                    throw e
                } catch (e: IOException) {
                    // An IOException while reading the body counts as the service being
                    // unreachable.
                    throw AccountFailure.Unavailable
                } catch (e: Exception) {
                    // Anything else, such as a JSON syntax error, becomes InvalidResponse.
                    throw AccountFailure.InvalidResponse
                }
            }
        }
}
