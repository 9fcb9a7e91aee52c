/*
 * Drives the error dialog into both of its recovery paths. First, a guest signs in as a member and
 * waits until hosted readiness matches that member. The member's token is then revoked straight on
 * the server while the app still holds it, so the next microphone tap must end in the
 * sign-in-again error. Its button clears the error and the stored member session. Second, a
 * refused personal key produces error_key_invalid, whose button opens Settings and clears the
 * error.
 */
package chat.mural

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The error dialog offers sign-in when the hosted account's session ended, and key setup when the key is refused. */
class ErrorDialogJobTest : JobTest() {
    private fun tapMic() = rule.onNodeWithContentDescription(str(R.string.talk_mic_start_desc)).performClick()

    @Test
    fun errorDialogLeadsToSignInOrKeySetup() {
        onboard()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tapMic()
        await("guest-minutes-sheet")
        text(R.string.settings_done).performClick()
        // The test waits until the stored notice flag turns false after the sheet's done tap, so
        // the later microphone taps are not stopped by the minute-access notice.
        assertFalse(stored { !it.preferences.muralShowMinuteAccessNotice }.preferences.muralShowMinuteAccessNotice)
        openAccount()
        signIn()
        // Readiness must name the signed-in account, so the failing tap below runs as the member
        // and not as the guest.
        until { vm.hostedReadiness.ready && vm.hostedReadiness.accountID == account.state.value.accountID }
        pressBack()
        text(R.string.settings_done).performClick()
        // Both conditions are needed: Settings must be gone, and the readiness check must have
        // finished before the token is revoked.
        until { !shown("settings-screen") && !vm.hostedReadiness.checking }
        // The server ends the member's session (as after its expiry); the app still holds it.
        assertEquals(200, serverStatus("/v1/account/sign-out", memberSession()!!, post = true))

        tapMic()
        until { vm.error != null }
        assertEquals(str(R.string.hosted_sign_in_again), vm.error)
        text(R.string.guest_sign_in).performClick()
        until { shown(hasText(str(R.string.account_error_expired))) && shown(hasText(str(R.string.account_create_managed))) }
        // After the sign-in button, both the dialog error and the stored member session are
        // cleared.
        assertTrue(vm.error == null && memberSession() == null)
        pressBack()

        // A key that OpenAI refuses: the dialog's button leads to the key settings.
        saveKey("sk-refused")
        tapMic()
        until { vm.error == str(R.string.error_key_invalid) }
        text(R.string.error_go_to_settings).performClick()
        await("settings-screen")
        assertTrue(vm.error == null)
    }
}
