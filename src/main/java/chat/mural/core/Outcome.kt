package chat.mural.core

import kotlinx.serialization.Serializable

/** How the learner's turn went, as the assessment judged it. */
@Serializable
enum class Outcome { success, partial, breakdown }

/**
 * How a word was shown: used unaided, used with help, understood, or missed after it was known.
 */
@Serializable
enum class EvidenceKind { independent, assisted, understanding, lapse }
