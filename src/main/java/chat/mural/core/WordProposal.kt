package chat.mural.core

import kotlinx.serialization.Serializable

/** A proposed word with its meaning, evidence and sources. */
@Serializable
data class WordProposal(
    val lemma: String,
    val meaning: String,
    val form: String,
    val kind: EvidenceKind,
    val confidence: Double,
    val sourceIDs: List<String>,
    val quote: String,
    val language: String = "nb",
) {
    /**
     * Lemma case and padding don't change the key, but padding in meaning does.
     */
    val key get() = "$language|${canonical(lemma.trim().lowercase())}|${canonical(meaning.lowercase())}"
}
