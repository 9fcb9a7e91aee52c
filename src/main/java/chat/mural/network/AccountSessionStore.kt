/*
 * Keeps one AccountSession as JSON in private SharedPreferences, with all disk work on the IO
 * dispatcher.
 */
package chat.mural.network

import android.content.Context
import chat.mural.core.AccountSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** The signed-in account's session, kept in the app's private preferences under [name]. */
class AccountSessionStore(context: Context, private val name: String = "account") {
    /**
     * Each name gets its own preferences file; the default 'account' uses mural.account.
     */
    private val preferences = context.applicationContext.getSharedPreferences("mural.$name", Context.MODE_PRIVATE)

    suspend fun read(): AccountSession? = withContext(Dispatchers.IO) {
        // A stored value that no longer decodes counts as signed out.
        preferences.getString("session", null)?.let {
            // A decoding failure gives null instead of an exception.
            try { Json.decodeFromString(AccountSession.serializer(), it) } catch (e: Exception) { null }
        }
    }

    suspend fun write(session: AccountSession) = withContext(Dispatchers.IO) {
        // commit writes synchronously and returns false on failure; check turns that into
        // IllegalStateException, so callers never assume a write that did not happen.
        check(preferences.edit().putString("session", Json.encodeToString(AccountSession.serializer(), session)).commit())
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        // Fails the same way as write, so a failed sign-out is not reported as a cleared session.
        check(preferences.edit().remove("session").commit())
    }
}
