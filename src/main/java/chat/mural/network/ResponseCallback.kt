/*
 * Completes a suspended call() from OkHttp's callback thread. A 200 body is read within the
 * default size limit, parsed and transformed; on success the continuation resumes, and a value
 * that arrives after cancellation goes to onUndelivered. Transport errors become Unconfirmed,
 * HostedFailures pass through unchanged, and any other exception becomes InvalidResponse.
 */
package chat.mural.network

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ResponseCallback(
    private val continuation: CancellableContinuation<Any?>,
    private val onUndelivered: (Any?) -> Unit,
    private val client: HostedAPIClient,
    private val transform: (JsonObject) -> Any?
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // transport error: the outcome is unconfirmed
        if (continuation.isActive) continuation.resumeWithException(HostedFailure.Unconfirmed)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val value = response.use { r ->
                if (r.code != 200) throw client.httpFailure(r)
                transform(client.json.parseToJsonElement(client.readBounded(r)).jsonObject)
            }
            // The handler passed to resume also covers a cancellation that happens after the
            // isActive check, so the value still reaches onUndelivered.
            if (continuation.isActive) continuation.resume(value, UndeliveredHandler(onUndelivered))
            else onUndelivered(value)
        } catch (e: Exception) {
            if (continuation.isActive) continuation.resumeWithException(e as? HostedFailure
                ?: HostedFailure.InvalidResponse)
        }
    }
}
