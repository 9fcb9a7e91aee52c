/*
 * Snapshot of whether hosted use may start for an account.
 */
package chat.mural.core

data class HostedReadiness(
    val accountID: String? = null,
    val availableMilliseconds: Long = 0,
    val enabled: Boolean = false,
    val checking: Boolean = false,
    val verified: Boolean = false
) {
    /**
     * The verified flag plays no part here; an active check blocks readiness.
     */
    val ready: Boolean get() =
        enabled && accountID != null && MinuteBalanceTime.isEligible(availableMilliseconds) && !checking
}
