package chat.mural

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import chat.mural.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Google sign-in to the managed account, the account sheet, refresh, sign out, deletion support and delete. */
class AccountJobTest : JobTest() {
    @Test
    fun signInSignOutAndDeleteChangeTheServersAccount() {
        onboard()
        openAccount()
        signIn()
        val first = memberSession()!!
        assertEquals("learner@localhost", account.state.value.email)
        // Settings names the signed-in account; the sheet offers the member's actions.
        until { shown(hasText("learner@localhost")) && shown(hasText(str(R.string.sign_out_hold))) }
        assertEquals(200, serverStatus("/v1/account/profile", first))
        // Signing in linked this installation's guest trial to the member, whose minutes are read again then.
        assertEquals(StandInServer.TRIAL_MILLIS, account.state.value.minutes?.availableMilliseconds)
        text(R.string.refresh_quota).performClick()
        until { !account.refreshing.value && account.state.value.minutes?.availableMilliseconds == StandInServer.TRIAL_MILLIS }

        text(R.string.sign_out_hold).performClick()
        text(R.string.yes).performClick()
        until { !account.state.value.signedIn }
        assertNull(memberSession())
        assertEquals(401, serverStatus("/v1/account/profile", first))

        signIn()
        val second = memberSession()!!
        assertEquals(first.accountID, second.accountID)
        text(R.string.delete_account).performClick()
        await("account-request-deletion").performClick()
        text(R.string.common_contact_support).assertExists()
        text(R.string.common_close).performClick()
        text(R.string.delete_account).performClick()
        await("account-confirm-delete").performClick()
        until { shown(hasText(str(R.string.account_deleted))) }
        assertEquals(401, serverStatus("/v1/account/profile", second))

        // The server forgot the account: the same Google account now makes a new one.
        signIn()
        assertNotEquals(first.accountID, memberSession()!!.accountID)
    }
}
