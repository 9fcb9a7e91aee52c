package chat.mural.core

/** The learner as projected from the assessments of one language. */
data class LearnerState(
    val level: Int,
    val attempts: Int,
    val goal: String,
    val capabilities: List<String>,
    val words: List<WordState>,
)

/**
 * A word's recall: `recall` runs from 0 (new) to 3 (steady). Times are seconds since 2001-01-01.
 */
data class WordState(
    val key: String,
    val word: String,
    val meaning: String,
    val form: String,
    val quote: String,
    val recall: Int,
    val understood: Int,
    val independentUses: Int,
    val lastSeen: Double,
    val due: Double,
)

/** The words of the flashcards, in order. */
data class FlashcardDeck(val words: List<WordState>) {
    /** The card one step from `index`, or `index` itself when no card lies that way. */
    fun destination(index: Int, step: Int): Int =
        (index + step).takeIf { it in words.indices } ?: index
}
