/*
 * Sums voice seconds and search calls over every session, formatting the total voice time as whole
 * minutes plus leftover seconds.
 */
package chat.mural.core

/** Tally of voice time and search use. */
data class UsageSummary(
    val voiceTime: String,
    val searchCalls: Int,
) {
    companion object {
        fun of(sessions: List<SessionRecord>): UsageSummary {
            val seconds = sessions.sumOf { it.voiceSeconds }
            return UsageSummary(
                voiceTime = "${seconds.toInt() / 60} min ${seconds.toInt() % 60} s",
                searchCalls = sessions.sumOf { it.searchCalls },
            )
        }
    }
}
