/*
 * Hands the full accumulated streamed text to the text callback.
 */
package chat.mural.network

internal suspend fun deliverAccumulatedText(onText: (String) -> Unit, text: String) {
    onText(text)
}
