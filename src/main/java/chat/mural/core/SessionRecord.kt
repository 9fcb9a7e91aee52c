/*
 * The stored form of one conversation: its transcript, assessments, web topics and usage counters.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

/** A stored conversation. Timestamps are seconds since 2001-01-01. */
@Serializable
data class SessionRecord(
    val id: String,
    val languageID: String,
    val title: String,
    val startedAt: Double = nowSeconds(),
    val endedAt: Double? = null,
    val endReason: String? = null,
    val fragments: MutableList<Fragment> = mutableListOf(),
    val assessments: MutableList<Assessment> = mutableListOf(),
    val topics: List<TopicBrief> = emptyList(),
    val voiceSeconds: Double = 0.0,
    val searchCalls: Int = 0,
) {
    /**
     * Recomputed from fragments on every read, so it always matches them but costs a full pass
     * each time.
     */
    val passages: List<Passage> get() = Transcript.passages(fragments)
}
