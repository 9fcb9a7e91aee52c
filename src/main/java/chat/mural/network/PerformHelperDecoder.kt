/*
 * Carries the request id and search flag so that performHelperDecode can serve as call()'s
 * transform.
 */
package chat.mural.network

import kotlinx.serialization.json.JsonObject

internal class PerformHelperDecoder(private val id: String, private val search: Boolean) : Function1<JsonObject, APIResult> {
    override fun invoke(result: JsonObject): APIResult =
        performHelperDecode(id, search, result)
}
