/*
 * Keeps sixteen meaning-language names in display order and maps each name to a short greeting,
 * with unlisted names falling back.
 */
package chat.mural.core

/** Meaning-language list and a fixed greeting in each language ("Hi!" by default). */
object MeaningLanguages {
    /**
     * Every entry here has an exact key in greetings, so greeting never falls back for a listed
     * name.
     */
    val all = listOf(
        "English", "French", "German", "Spanish",
        "Norwegian", "Portuguese", "Italian", "Chinese (Simplified)", "Polish", "Arabic", "Ukrainian",
        "Serbian (Latin)", "Greek", "Tagalog (Filipino)", "Dutch", "Russian",
    )

    /**
     * Also keys plain "Chinese", which all omits, so that name gets the same greeting.
     */
    private val greetings = mapOf(
        "English" to "Hi!",
        "French" to "Salut !",
        "German" to "Hallo!",
        "Spanish" to "¡Hola!",
        "Norwegian" to "Hei!",
        "Portuguese" to "Olá!",
        "Italian" to "Ciao!",
        "Chinese (Simplified)" to "你好！",
        "Chinese" to "你好！",
        "Polish" to "Cześć!",
        "Arabic" to "مرحبًا!",
        "Ukrainian" to "Привіт!",
        "Serbian (Latin)" to "Zdravo!",
        "Greek" to "Γεια σου!",
        "Tagalog (Filipino)" to "Kumusta!",
        "Dutch" to "Hoi!",
        "Russian" to "Привет!",
    )

    /**
     * Lookup is exact and case-sensitive, so "english" or "French " falls back.
     */
    fun greeting(language: String) = greetings[language] ?: "Hi!"
}
