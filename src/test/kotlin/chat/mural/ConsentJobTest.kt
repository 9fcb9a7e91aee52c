/*
 * Checks that a cloud action started before AI consent is parked rather than lost or run early.
 * Declining clears vm.pendingCloudAction and stores no consent version. Agreeing stores version 1
 * and replays the parked microphone start, which here opens the guest-minutes sheet. The second
 * half goes through Settings to revoke consent, reads the stored learning file until the version
 * is cleared, and then checks that a review brings the consent screen back.
 */
package chat.mural

import android.Manifest
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The microphone waits for AI consent; cancel drops it, agree stores version 1 and runs it; settings revoke it. */
class ConsentJobTest : JobTest() {
    @Test
    fun consentGatesTheParkedActionAndCanBeRevoked() {
        onboard(consent = false)
        // The permission is granted first, so the microphone tap is not stopped by the audio
        // prompt and goes on to the consent gate.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = rule.onNodeWithContentDescription(str(R.string.talk_mic_start_desc))
        mic.performClick()
        await("consent-adult")
        text(R.string.consent_decline_button).performClick()
        // These asserts do not poll, so the decline is left to settle before the view model and
        // the stored file are read.
        rule.waitForIdle()
        assertNull(vm.pendingCloudAction)
        assertFalse(shown("guest-minutes-sheet"))
        assertNull(stored().preferences.aiConsentVersion)

        mic.performClick()
        await("consent-adult").performClick()
        tag("consent-agree").performClick()
        // stored polls until a version appears, because the file write can land after the tap
        // returns.
        assertEquals(1, stored { it.preferences.aiConsentVersion != null }.preferences.aiConsentVersion)
        // The parked StartVoice ran: hosted minutes (the default source here) ask for minute access first.
        await("guest-minutes-sheet")

        tag("open-settings").performClick()
        await("settings-screen").performScrollToNode(hasText(str(R.string.settings_about)))
        text(R.string.settings_about).performClick()
        await("settings-about-detail")
        text(R.string.settings_ai_permission_title).performClick()
        tag("revoke-ai-consent").performClick()
        text(R.string.settings_revoke_consent_button).performClick()
        // The waiting condition is the cleared version itself, so the assert only confirms what
        // the wait already saw.
        assertNull(stored { it.preferences.aiConsentVersion == null }.preferences.aiConsentVersion)
        // Revoked, the permission offers a review, which asks for consent again.
        text(R.string.settings_ai_permission_title).performClick()
        tag("review-ai-consent").performClick()
        await("consent-adult")
    }
}
