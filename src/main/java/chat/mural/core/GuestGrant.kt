/*
 * The value types that the guest-minute flow passes between its service and its controller.
 */
package chat.mural.core

/** The guest account that an installation gets for its free minutes, and its balance. */
data class GuestGrant(
    val session: AccountSession,
    val balance: MinuteBalance,
)

/** What linking a guest to a member did: moved the guest's time, or found the member's trial used. */
enum class GuestLinkResult { LINKED, MEMBER_TRIAL_USED }

/**
 * The phases of the guest minutes sheet; only GuestMinuteController sets them, from refresh and
 * link.
 */
enum class GuestMinuteStatus { IDLE, CHECKING, READY, EXHAUSTED, RETRY, UNAVAILABLE, LINKED, MEMBER_TRIAL_USED }
