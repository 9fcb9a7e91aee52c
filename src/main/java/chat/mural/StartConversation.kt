/*
 * Starts a live voice conversation by choosing a session provider and passing it to the transport
 * with the instructions, history and module locale. A personal key uses the view model's api
 * directly. Hosted minutes first check sign-in state, balance and service availability, then
 * record the session ID and pending owner. They also wrap the hosted client so each created
 * session's lease is bound to this conversation. On any failure, including cancellation, hosted
 * sessions are reconciled.
 */
package chat.mural

import chat.mural.core.ConversationProvider
import chat.mural.core.LanguageModule
import chat.mural.network.HostedAPIClient
import chat.mural.network.HostedFailure
import chat.mural.network.LiveSessionConnection
import chat.mural.network.LiveSessionProvider
import chat.mural.network.LiveSessionRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray

internal suspend fun MuralViewModel.startConversation(
    choice: ConversationProvider,
    continuingOwner: String?,
    id: String,
    instructions: String,
    history: JsonArray,
    module: LanguageModule,
) {
    try {
        val provider: LiveSessionProvider = if (choice == ConversationProvider.PERSONAL_KEY) {
            api
        } else {
            val session = requireHostedOwner()
            // A busy selected account, or a signed-in account other than the one hostedReadiness
            // was checked for, is treated as needing sign-in.
            if (selectedAccount.busy || session.accountID != hostedReadiness.accountID) {
                throw HostedFailure.SignInRequired
            }
            // A continued conversation must keep its earlier owner; a different signed-in account
            // is rejected.
            if (continuingOwner != null && continuingOwner != session.accountID) {
                throw HostedFailure.SignInRequired
            }
            val client = hostedClient(session.accountID)
            val balance = hostedBalance(session)
            if (!balance.canStartConversation) {
                throw HostedFailure.Unavailable
            }
            if (!client.available()) throw HostedFailure.Unavailable
            // With 10 preference minutes this is 600,000 ms. 240,000 ms available plus paid
            // minutes sets the owner, while 0 or 600,000 available leaves it null.
            val requestedMilliseconds = archive.preferences.sessionMinutes * 60_000L
            // Remember the owner when free minutes cover only part of the session and paid minutes are available.
            freeBoundaryOwnerID = if (
                balance.availableMilliseconds in 1..<requestedMilliseconds &&
                balance.paid?.available == true
            ) {
                session.accountID
            } else {
                null
            }
            if (freeBoundaryOwnerID != null) {
                setNotice(application.getString(R.string.notice_free_minutes_first))
            }
            hostedSessionIDs = hostedSessionIDs + id
            pendingHostedOwnerID = session.accountID
            // Runs non-cancellably, since the session ID and pending owner are already recorded
            // above.
            withContext(NonCancellable) { startHostedProvider(id, session) }
            object : LiveSessionProvider {
                override suspend fun createLiveSession(
                    request: LiveSessionRequest,
                ): LiveSessionConnection {
                    // Duration is read again here, so a preference change before connecting takes
                    // effect.
                    val connection = client.createLiveSession(
                        request.copy(
                            durationMillis = archive.preferences.sessionMinutes * 60_000L,
                        ),
                    )
                    // Any connection without a hosted lease counts as an invalid response.
                    val lease = connection.lease as? HostedAPIClient.HostedLease
                        ?: throw HostedFailure.InvalidResponse
                    // Binding cannot be cancelled between creating the session and recording its
                    // lease.
                    withContext(NonCancellable + Dispatchers.Main.immediate) {
                        bindLease(lease, id, session)
                    }
                    return connection
                }
            }
        }
        transport.connect(provider, instructions, history, module.locale)
    } catch (error: CancellationException) {
        // Cancellation still reconciles hosted state, then rethrows so it keeps propagating.
        if (choice == ConversationProvider.HOSTED_MINUTES) reconcileHostedSessions()
        throw error
    } catch (error: Exception) {
        // Errors are shown only while this ID is still the running session.
        if (session?.id == id && isRunning) {
            fail(error, R.string.error_voice_connect_failed)
        }
        if (choice == ConversationProvider.HOSTED_MINUTES) reconcileHostedSessions()
    }
}
