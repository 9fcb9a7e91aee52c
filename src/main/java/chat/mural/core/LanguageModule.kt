/*
 * The fixed teaching data for one language and its conversation themes. The derived properties
 * give callers stable names (greeting, locale, talkTitle) over the raw fields; each one only
 * returns its field.
 */
package chat.mural.core

/** Everything the app needs to teach one language. */
data class LanguageModule(
    val id: String,
    val name: String,
    val endonym: String,
    val variant: String,
    val ttsLocale: String,
    val defaultGreeting: String,
    val firstWord: String,
    val pronunciationPolicy: String,
    val writingPolicy: String,
    val vocabularyPolicy: String,
    val blueprint: List<String>,
    val interests: String,
    val webFallback: String,
    val themes: Map<String, ConversationTheme>,
) {
    /**
     * Always defaultGreeting; themes carry no greeting of their own.
     */
    val greeting: String get() = defaultGreeting
    // BCP-47 tag of the spoken language.
    val locale: String get() = ttsLocale
    // Shown above the talk screen when no theme is chosen.
    val talkTitle: String get() = endonym
}

/** A scene to talk about; `instructions` set the scene for the tutor, `level` is the learner level it suits from. */
data class ConversationTheme(
    val id: String,
    val title: String,
    val subtitle: String,
    val symbol: String,
    val category: String,
    val instructions: String,
    val level: Int,
)
