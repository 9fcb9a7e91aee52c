/*
 * Serializable record of one passage assessment, whose level, goal, capability and word proposals
 * stay mutable after creation.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

/**
 * Omitted fields default at construction: createdAt is taken from nowSeconds() and context is
 * "free".
 */
@Serializable
data class Assessment(
    val passageID: String,
    val revisionKey: String,
    val outcome: Outcome,
    var suggestedLevel: Int,
    var nextGoal: String,
    var capability: String,
    var words: List<WordProposal>,
    val createdAt: Double = nowSeconds(),
    val context: String = "free",
    val textAssemblyVersion: Int? = null,
)
