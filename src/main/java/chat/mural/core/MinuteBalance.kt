/*
 * Conversation time as the managed service reports it, and the rule for when a conversation may
 * start.
 */
package chat.mural.core

/**
 * Conversation time on the managed service. `availableMilliseconds` are the free minutes, which
 * are spent first; `paid` is the purchased time, null when the account has none on record.
 */
data class MinuteBalance(
    val availableMilliseconds: Long,
    val paid: MinuteBucket? = null,
) {
    /**
     * Free time of at least one whole second, or a paid bucket marked available. For example, 999
     * ms free and no paid bucket gives false.
     */
    val canStartConversation: Boolean
        get() = MinuteBalanceTime.isEligible(availableMilliseconds) || paid?.available == true
}

/**
 * available is the service's flag; the milliseconds are not consulted for eligibility.
 */
data class MinuteBucket(val available: Boolean, val milliseconds: Long)

object MinuteBalanceTime {
    /** Whole seconds, rounded down, so the time shown is never more than what is left. */
    fun roundedSeconds(milliseconds: Long): Long = milliseconds.coerceAtLeast(0) / 1000

    /** A balance can start a conversation once at least one whole second is left. */
    fun isEligible(milliseconds: Long): Boolean = roundedSeconds(milliseconds) > 0
}
