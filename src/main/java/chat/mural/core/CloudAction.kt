/*
 * The cloud actions that can wait for AI consent, so each one can run once consent is given.
 */
package chat.mural.core

/** An action that sends the learner's words to the AI, parked while consent is asked. */
sealed interface CloudAction {
    data object StartVoice : CloudAction
    data class SendTyped(val text: String) : CloudAction
    /**
     * The sentence goes with the word as its context.
     */
    data class Lookup(val word: String, val sentence: String) : CloudAction
    data class CurrentTopic(val query: String) : CloudAction
    data object Help : CloudAction
}
