package chat.mural

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import chat.mural.core.AccountSession
import chat.mural.network.AccountSessionStore
import chat.mural.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Steps of the account jobs (13, 15, 16), beside JobTest's own.

val JobTest.account: AccountViewModel get() = ViewModelProvider(rule.activity)[AccountViewModel::class.java]

/** The member session the app stored, or null when signed out. */
fun JobTest.memberSession(): AccountSession? = runBlocking { AccountSessionStore(rule.activity).read() }

/** Opens the account sheet through Settings' profile picture. */
fun JobTest.openAccount() {
    if (!shown("settings-screen")) tag("open-settings").performClick()
    await("settings-screen")
    rule.onNode(hasContentDescription("") and hasClickAction()).performClick()
    until { shown(hasText(str(R.string.account_privacy))) }
}

/** Signs in with Google (the stand-in's account) from the open account sheet; waits for the member's time to be read. */
fun JobTest.signIn() {
    text(R.string.account_create_managed).performClick()
    until {
        account.state.value.let { it.signedIn && !it.busy && it.accountID == vm.hostedReadiness.accountID } &&
            !account.refreshing.value && !vm.hostedReadiness.checking
    }
}

/** The managed API's HTTP status for [path] (GET, or POST with an empty JSON body) with [session]'s token. */
fun serverStatus(path: String, session: AccountSession, post: Boolean = false): Int = OkHttpClient().newCall(
    Request.Builder().url(StandInServer.ORIGIN + path).header("Authorization", "Bearer " + session.accessToken)
        .apply { if (post) post("{}".toRequestBody("application/json".toMediaType())) }.build(),
).execute().use { it.code }
