package chat.mural.core

/**
 * A word's text plus its Mandarin pinyin reading; `pinyin` is null when no reading
 * is known.
 */
data class MandarinPronunciationToken(val text: String, val pinyin: String?)
