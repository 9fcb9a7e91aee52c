package chat.mural.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The free minutes of this installation: it starts the guest grant, reads its time, and moves it
 * to a member who signs in.
 */
class GuestMinuteController(
    private val service: GuestMinuteService,
    private val installationToken: suspend () -> String,
) {
    private val current = MutableStateFlow(GuestMinuteState())
    val state: StateFlow<GuestMinuteState> = current.asStateFlow()

    /** The guest's session while it holds the grant; null before the grant and after linking. */
    var session: AccountSession? = null
        private set

    suspend fun refresh() {
        current.value = current.value.copy(status = GuestMinuteStatus.CHECKING)
        current.value = try {
            val known = session
            val (guest, balance) = if (known != null) {
                known to service.balance(known)
            } else {
                service.start(installationToken()).let { grant -> session = grant.session; grant.session to grant.balance }
            }
            GuestMinuteState(
                if (balance.canStartConversation) GuestMinuteStatus.READY else GuestMinuteStatus.EXHAUSTED,
                guest.accountID,
                balance.availableMilliseconds,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: AccountFailure.Unavailable) {
            GuestMinuteState(GuestMinuteStatus.UNAVAILABLE)
        } catch (error: Exception) {
            GuestMinuteState(GuestMinuteStatus.RETRY)
        }
    }

    /** Links the guest's time to [member]; null when there is no guest grant to link. */
    suspend fun link(member: AccountSession): GuestLinkResult? {
        val guest = session ?: return null
        val result = service.link(member, guest.accessToken)
        session = null
        current.value = GuestMinuteState(
            if (result == GuestLinkResult.MEMBER_TRIAL_USED) GuestMinuteStatus.MEMBER_TRIAL_USED else GuestMinuteStatus.LINKED,
            member.accountID,
        )
        return result
    }
}
