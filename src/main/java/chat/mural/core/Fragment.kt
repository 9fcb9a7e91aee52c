package chat.mural.core

import kotlinx.serialization.Serializable

/**
 * One piece of transcript. Times are milliseconds from the start of the session; a correction
 * keeps the id and raises the revision.
 */
@Serializable
data class Fragment(
    val id: String,
    val speaker: Speaker,
    val text: String,
    val startMS: Int,
    val endMS: Int,
    val revision: Int = 0,
    val typed: Boolean = false,
    val meaningVisible: Boolean = false,
)
