/*
 * Immutable guest minute snapshot whose defaults mean idle, no account and zero remaining time.
 */
package chat.mural.core

data class GuestMinuteState(
    val status: GuestMinuteStatus = GuestMinuteStatus.IDLE,
    val accountID: String? = null,
    val remainingMilliseconds: Long = 0
)
