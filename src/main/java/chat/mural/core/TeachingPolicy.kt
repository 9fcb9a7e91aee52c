/*
 * Turns a stored session into the plain-text context that helper prompts receive.
 */
package chat.mural.core

/** The conversation as context for a helper request (meaning, lookup, help, assessment). */
object TeachingPolicy {
    /**
     * One line per passage, oldest first, in the session's language. The passage the request is
     * about, when given, is repeated at the end.
     */
    fun context(session: SessionRecord, passage: Passage? = null): String = buildString {
        // An unregistered language id is written as it stands, in place of a name.
        append("Language: ").append(LanguageRegistry.get(session.languageID)?.name ?: session.languageID).append('\n')
        for (item in session.passages) {
            // Blank passages are skipped, so no empty speaker lines reach the prompt.
            if (item.text.isBlank()) continue
            append(label(item.speaker)).append(": ").append(item.text.trim()).append('\n')
        }
        if (passage != null) {
            // Written without a trailing newline, so it is the last line of the context.
            append("Requested passage (").append(label(passage.speaker)).append("): ").append(passage.text.trim())
        }
    }

    private fun label(speaker: Speaker): String = if (speaker == Speaker.user) "Learner" else "Tutor"
}
