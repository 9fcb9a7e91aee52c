/*
 * Keeps the installation's guest session and publishes its minute status as a StateFlow. refresh
 * reuses an unexpired session, or else starts a new grant with the installation token, and maps
 * the balance to READY or EXHAUSTED. current hands the session to hosted calls, and restarts it
 * when it has expired. refused marks the session expired after a 401, so the next current or
 * refresh starts it again. link moves the guest's time to a member and drops the guest session.
 */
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
    /**
     * Written only here; the UI reads it through state.
     */
    private val current = MutableStateFlow(GuestMinuteState())
    val state: StateFlow<GuestMinuteState> = current.asStateFlow()

    /** The guest's session while it holds the grant; null before the grant and after linking. */
    var session: AccountSession? = null
        private set

    suspend fun refresh() {
        // CHECKING is published first, so the sheet shows progress while the network calls run.
        current.value = current.value.copy(status = GuestMinuteStatus.CHECKING)
        current.value = try {
            // An expired session, or one that the server refuses as expired, is started again.
            val known = session?.takeIf { it.expiresAt > System.currentTimeMillis() }
            // A missing or past session gives null, and so does a balance call refused as Expired;
            // either way the elvis starts a new grant and stores its session. Any other failure
            // falls through to the outer catches, and the session is kept.
            val (guest, balance) = try { known?.let { it to service.balance(it) } } catch (error: AccountFailure.Expired) { null }
                ?: service.start(installationToken()).let { grant -> session = grant.session; grant.session to grant.balance }
            GuestMinuteState(
                if (balance.canStartConversation) GuestMinuteStatus.READY else GuestMinuteStatus.EXHAUSTED,
                guest.accountID,
                balance.availableMilliseconds,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so that it does not become RETRY.
            throw error
        } catch (error: AccountFailure.Unavailable) {
            // Unavailable becomes UNAVAILABLE; every other failure, including a failing
            // installationToken, becomes RETRY.
            GuestMinuteState(GuestMinuteStatus.UNAVAILABLE)
        } catch (error: Exception) {
            GuestMinuteState(GuestMinuteStatus.RETRY)
        }
    }

    /** The guest's session, started again once it has expired or was refused; null before the grant and after linking. */
    suspend fun current(): AccountSession? = session?.let { known ->
        known.takeIf { it.expiresAt > System.currentTimeMillis() } ?: service.start(installationToken()).session.also { session = it }
    }

    /** A hosted call with the guest's session was refused as expired (401): the next one starts it again. */
    fun refused() {
        // Zero fails the expiry check in current and refresh but keeps the session, and a null
        // session stays null.
        session = session?.copy(expiresAt = 0)
    }

    /** Links the guest's time to [member]; null when there is no guest grant to link. */
    suspend fun link(member: AccountSession): GuestLinkResult? {
        val guest = session ?: return null
        val result = service.link(member, guest.accessToken)
        // This is reached only after service.link succeeds; when link throws, the guest session is
        // kept for another attempt.
        session = null
        current.value = GuestMinuteState(
            if (result == GuestLinkResult.MEMBER_TRIAL_USED) GuestMinuteStatus.MEMBER_TRIAL_USED else GuestMinuteStatus.LINKED,
            member.accountID,
        )
        return result
    }
}
