/*
 * Keeps the managed account's state for the UI and runs its three transitions: sign-in, sign-out
 * and deletion. Sign-in asks the service for a challenge, has the installed GoogleIdTokenSource
 * answer its nonce with a Google ID token, exchanges both for a session, writes that session to
 * AccountSessionStore and only then reads profile and minutes. Sign-out and delete share one path
 * that reads the stored session, runs the service call and then clears the store. The busy flag in
 * the state lets one transition run at a time, and refresh is skipped while one runs. Every
 * failure ends as an AccountNotice rather than leaving the state busy.
 */
package chat.mural

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import chat.mural.core.AccountFailure
import chat.mural.core.AccountNotice
import chat.mural.core.AccountService
import chat.mural.core.AccountSession
import chat.mural.core.AccountState
import chat.mural.network.AccountSessionStore
import chat.mural.network.ManagedAccountClient
import chat.mural.network.ManagedAccountConfiguration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The sign-in service that answers an account challenge with a Google ID token for its nonce. */
fun interface GoogleIdTokenSource {
    suspend fun idToken(serverClientID: String, nonce: String): String
}

/** The managed account: Google sign-in through the service's challenge and exchange, sign-out and delete. */
class AccountViewModel(application: Application) : AndroidViewModel(application) {
    /** Null when the build names no usable managed origin and Google client id. */
    val configuration: ManagedAccountConfiguration? = ManagedAccountConfiguration.configured()
    /**
     * Without a configuration there is no service; signIn, signOut and delete then return at once,
     * and refresh shows only a stored session's account id.
     */
    private val service: AccountService? = configuration?.let { ManagedAccountClient(it) }
    private val store = AccountSessionStore(application)
    private val current = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = current.asStateFlow()
    /**
     * Separate from the state's busy flag: it is true only while refresh reads the store and the
     * service, and the activity hands it to the UI as accountTransitionBusy.
     */
    private val refreshingState = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = refreshingState.asStateFlow()

    init {
        // The first refresh runs as soon as the model is created, so a stored session shows
        // without any call from the UI.
        refresh()
    }

    /** Reads the stored session and, with the service, its profile and minutes. */
    fun refresh() {
        // A refresh while another runs, or while a sign-in, sign-out or delete holds busy, is
        // dropped rather than queued.
        if (refreshingState.value || current.value.busy) return
        refreshingState.value = true
        viewModelScope.launch {
            try {
                val session = store.read()
                current.value = when {
                    session == null -> AccountState()
                    // Without a service only the stored account id is shown; email and minutes
                    // keep AccountState's defaults.
                    service == null -> AccountState(session.accountID)
                    else -> signedIn(service, session)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job ends with viewModelScope instead of being
                // reported as a failure.
                throw e
            } catch (e: Exception) {
                failed(e)
            } finally {
                // Cleared in finally, so a failed or cancelled refresh still lets the next one
                // run.
                refreshingState.value = false
            }
        }
    }

    fun signIn() {
        val service = service ?: return
        val configuration = configuration ?: return
        if (current.value.busy) return
        // The state from before the sign-in is kept, so any failure restores it with only the
        // notice added and busy back to its earlier value.
        val previous = current.value
        current.value = previous.copy(busy = true, notice = null)
        viewModelScope.launch {
            try {
                val challenge = service.challenge()
                // googleIdTokens is read at call time, so a source the host installs after this
                // model exists is still used; the default source throws AccountFailure.Google,
                // which notice maps to AccountNotice.GOOGLE.
                val token = googleIdTokens.idToken(configuration.googleServerClientID, challenge.nonce)
                val exchange = service.exchange(challenge, token)
                try {
                    // The session is written before profile and minutes are read, so a failure of
                    // those later reads leaves the new session stored.
                    store.write(exchange.session)
                } catch (e: Exception) {
                    // Any write failure becomes AccountFailure.Storage, which notice turns into
                    // the secure storage notice instead of the generic one.
                    throw AccountFailure.Storage
                }
                // The email comes from the exchange's profile and replaces the one signedIn read
                // through service.profile.
                current.value = signedIn(service, exchange.session).copy(email = exchange.profile.email)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                current.value = previous.copy(notice = notice(e))
            }
        }
    }

    /** Signs out on the service, and locally even when the service cannot be reached. */
    fun signOut() = end { service, session ->
        try {
            service.signOut(session)
            // A service sign-out that succeeded ends with no notice.
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed service call still lets end clear the local session; only this notice tells
            // the learner it happened locally.
            AccountNotice.SIGNED_OUT_LOCALLY
        }
    }

    /** Deletes the account on the service; the local sign-in goes only once that succeeded. */
    fun delete() = end { service, session ->
        service.delete(session)
        // If service.delete throws, this line is not reached and end restores the previous state,
        // so the session stays stored.
        AccountNotice.DELETED
    }

    /**
     * Runs only with a service and when nothing is busy. With no stored session the action is
     * skipped but the store is still cleared, ending signed out with no notice. The store is
     * cleared only after the action returns, so an action that throws keeps the session and
     * restores the previous state with a notice.
     */
    private fun end(action: suspend (AccountService, AccountSession) -> AccountNotice?) {
        val service = service ?: return
        if (current.value.busy) return
        val previous = current.value
        current.value = previous.copy(busy = true, notice = null)
        viewModelScope.launch {
            try {
                val session = store.read()
                val notice = session?.let { action(service, it) }
                store.clear()
                current.value = AccountState(notice = notice)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                current.value = previous.copy(notice = notice(e))
            }
        }
    }

    private suspend fun signedIn(service: AccountService, session: AccountSession): AccountState {
        val profile = service.profile(session)
        // Profile and minutes are read one after the other; a failure of either goes to the
        // caller's catch.
        return AccountState(session.accountID, profile.email, minutes = service.minutes(session))
    }

    /** An expired session is dropped: the learner has to sign in again. */
    private suspend fun failed(error: Exception) {
        if (error is AccountFailure.Expired) store.clear()
        // For errors other than expiry the current account, email and minutes stay and only a
        // notice is added.
        current.value = if (error is AccountFailure.Expired) AccountState(notice = AccountNotice.SIGN_IN_AGAIN)
        else current.value.copy(notice = notice(error))
    }

    /**
     * Matches the AccountFailure objects by equality; any other exception, an IO error for
     * example, becomes UNAVAILABLE.
     */
    private fun notice(error: Exception): AccountNotice = when (error) {
        AccountFailure.Google -> AccountNotice.GOOGLE
        AccountFailure.Expired -> AccountNotice.SIGN_IN_AGAIN
        AccountFailure.Storage -> AccountNotice.SECURE_STORAGE
        AccountFailure.InvalidResponse -> AccountNotice.INVALID_RESPONSE
        else -> AccountNotice.UNAVAILABLE
    }

    /**
     * Living in the companion, the token source is shared by every AccountViewModel instance.
     */
    companion object {
        /** No credential library is on the class path; the host installs the sign-in service here. */
        @Volatile
        var googleIdTokens: GoogleIdTokenSource = GoogleIdTokenSource { _, _ -> throw AccountFailure.Google }
    }
}
