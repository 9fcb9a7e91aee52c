/*
 * Splits text into words and gives readings for Han words.
 */
package chat.mural.core

interface HanReader {
    fun words(text: String): List<String>
    fun reading(word: String): String
    /**
     * Words for which MandarinPinyin.containsHan is false get a null reading, so reading is never
     * called for them.
     */
    fun pronunciationTokens(text: String): List<MandarinPronunciationToken> =
        words(text).map { word ->
            MandarinPronunciationToken(
                word,
                if (MandarinPinyin.containsHan(word)) reading(word) else null
            )
        }
}
