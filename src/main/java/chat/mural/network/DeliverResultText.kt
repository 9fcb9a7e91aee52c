/*
 * Hands a finished helper result's text to the text callback.
 */
package chat.mural.network

internal suspend fun deliverResultText(
    onText: (String) -> Unit,
    result: APIResult
) {
    onText(result.text)
}
