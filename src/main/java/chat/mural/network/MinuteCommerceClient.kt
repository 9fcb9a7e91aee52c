/*
 * Reads the minute-pack catalog and the account's orders, and creates orders, against the managed
 * API. Each public method goes through call, which sends a bearer-authorised request on the IO
 * dispatcher, maps status codes, caps the body size and passes the parsed object to a decoder. The
 * decoders read fields through strict text, amount and boolean helpers. Every transport, status or
 * shape problem surfaces as a MinuteCommerceFailure.
 */
package chat.mural.network

import chat.mural.core.AccountSession
import chat.mural.core.MinuteCommerceFailure
import chat.mural.core.MinutePack
import chat.mural.core.minuteIdentifier
import chat.mural.core.minuteUUID
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Only a JSON string is accepted; a number, null or missing key throws InvalidResponse.
 */
private fun JsonObject.text(key: String): String =
    (((this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString))?.content)
        ?: throw MinuteCommerceFailure.InvalidResponse

/**
 * Accepts a non-string integer from 0 to the maximum, which defaults to 2^53 − 1. For example,
 * "12", 1.5 and −1 all throw.
 */
private fun JsonObject.amount(key: String, maximum: Long = 9_007_199_254_740_991L): Long =
    ((this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull)
        ?.takeIf { it in 0L..maximum }
        ?: throw MinuteCommerceFailure.InvalidResponse

/**
 * A JSON boolean is required; the string "true" throws.
 */
private fun JsonObject.boolean(key: String): Boolean =
    ((this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull)
        ?: throw MinuteCommerceFailure.InvalidResponse

/** The packs on sale to this account, and how many of one pack an order may hold. */
data class MinuteCatalog(val packs: List<MinutePack>, val maximumQuantity: Int)

/** An order of minutes; [checkoutURL] is the page where it is paid, while it is still open. */
data class MinuteOrder(val orderID: String, val state: String, val checkoutURL: String?) {
    /**
     * Only the state is printed, so logging an order leaves out its ID and checkout URL.
     */
    override fun toString(): String = "MinuteOrder($state)"
}

/** The managed API's minute packs and orders, for the purchase [channel] ("stripe"). */
class MinuteCommerceClient(
    private val configuration: MinuteCommerceConfiguration,
    private val channel: String,
    private val http: OkHttpClient = sharedHttp,
) {
    suspend fun catalog(session: AccountSession): MinuteCatalog =
        call("v1/minutes/packs?channel=$channel", session, null) { result ->
            if (!result.boolean("region_available")) throw MinuteCommerceFailure.RegionUnavailable
            val packs = (result["packs"] as? JsonArray ?: throw MinuteCommerceFailure.InvalidResponse).map {
                val pack = it as? JsonObject ?: throw MinuteCommerceFailure.InvalidResponse
                val currency = pack.text("currency")
                val price = pack.text("formatted_price")
                // The currency must be three uppercase letters.
                if (!currency.matches(Regex("[A-Z]{3}")) || !validText(price, 100)) throw MinuteCommerceFailure.InvalidResponse
                MinutePack(
                    pack.text("id").takeIf(minuteIdentifier::matches) ?: throw MinuteCommerceFailure.InvalidResponse,
                    pack.amount("minutes", 100_000).toInt(),
                    currency,
                    pack.amount("unit_amount_minor", 100_000_000).also { amount ->
                        if (amount == 0L) throw MinuteCommerceFailure.InvalidResponse
                    },
                    price,
                )
            }
            // maximum_quantity must be 0 to 100, and 0 becomes 1, so an order may always hold at
            // least one pack.
            MinuteCatalog(packs, result.amount("maximum_quantity", 100).toInt().coerceAtLeast(1))
        }

    /**
     * The quantity is not checked against the catalog's maximum here.
     */
    suspend fun createOrder(session: AccountSession, pack: MinutePack, quantity: Int): MinuteOrder {
        val body = buildJsonObject {
            put("pack_id", pack.id)
            put("quantity", quantity)
            put("channel", channel)
        }
        return call("v1/minutes/orders", session, body) { it.order() }
    }

    /** The account's orders, newest first: what a restore finds paid, pending or canceled. */
    suspend fun orders(session: AccountSession): List<MinuteOrder> =
        call("v1/minutes/orders?channel=$channel", session, null) { result ->
            (result["orders"] as? JsonArray ?: throw MinuteCommerceFailure.InvalidResponse).map {
                (it as? JsonObject ?: throw MinuteCommerceFailure.InvalidResponse).order()
            }
        }

    private fun JsonObject.order(): MinuteOrder {
        val state = text("state")
        // order_id must match minuteUUID, and state must be open, paid or canceled.
        if (!text("order_id").let(minuteUUID::matches) || state !in setOf("open", "paid", "canceled")) {
            throw MinuteCommerceFailure.InvalidResponse
        }
        // Only an https checkout page is opened.
        val checkout = this["checkout_url"]?.let { text("checkout_url") }
            ?.takeIf { validText(it, 2048) && it.toHttpUrlOrNull()?.isHttps == true }
        // An open order needs a usable checkout page. For a paid or canceled order, an unusable
        // URL just becomes null, but a checkout_url that is present and not a string throws.
        if (state == "open" && checkout == null) throw MinuteCommerceFailure.InvalidResponse
        return MinuteOrder(text("order_id"), state, checkout)
    }

    private suspend fun <T> call(path: String, session: AccountSession, body: JsonObject?, decode: (JsonObject) -> T): T =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(configuration.origin.resolve(path) ?: throw MinuteCommerceFailure.InvalidResponse)
                .header("Authorization", "Bearer ${session.accessToken}")
                .apply { if (body != null) post(body.toString().toRequestBody(jsonMedia)) }
                .build()
            val call = http.newCall(request)
            // CallCanceller is registered on the job's completion.
            coroutineContext.job.invokeOnCompletion(CallCanceller(call))
            // A network failure while sending or awaiting the response becomes Unavailable.
            val response = try { call.execute() } catch (e: IOException) { throw MinuteCommerceFailure.Unavailable }
            response.use {
                // Any status not listed, including other 2xx codes, is an InvalidResponse.
                when (it.code) {
                    200 -> Unit
                    401 -> throw MinuteCommerceFailure.SignInRequired
                    451 -> throw MinuteCommerceFailure.RegionUnavailable
                    404, 503 -> throw MinuteCommerceFailure.Unavailable
                    else -> throw MinuteCommerceFailure.InvalidResponse
                }
                val source = it.body?.source() ?: throw MinuteCommerceFailure.InvalidResponse
                try {
                    // request returns true once 1,048,577 bytes can be buffered, so a body over 1
                    // MiB is rejected. Otherwise the whole body is already in the buffer.
                    if (source.request(1_048_577)) throw MinuteCommerceFailure.InvalidResponse
                    decode(Json.parseToJsonElement(source.buffer.readUtf8()).jsonObject)
                } catch (e: MinuteCommerceFailure) {
                    throw e
                } catch (e: IOException) {
                    throw MinuteCommerceFailure.Unavailable
                } catch (e: Exception) {
                    // JSON syntax errors and non-object bodies end here.
                    throw MinuteCommerceFailure.InvalidResponse
                }
            }
        }
}
