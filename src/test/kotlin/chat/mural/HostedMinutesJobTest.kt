/*
 * Covers hosted minutes for a guest, each test starting from a fresh install with StandInServer.
 * In the first test, the guest's ten trial minutes appear in the minute-access sheet, and a
 * session runs on a server lease owned by that guest. The lease is read open while talking and
 * closed after the end, and less time is left afterwards. In the second, signing in carries the
 * guest's ten minutes to the member. In the third, the server is restarted and forgets tokens: a
 * report then fails once and is sent on retry, and the next conversation still runs as the same
 * guest account.
 */
package chat.mural

import android.Manifest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import chat.mural.core.ConversationProvider
import chat.mural.core.GuestMinuteStatus
import chat.mural.core.ReportDelivery
import chat.mural.core.Speaker
import chat.mural.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The guest's free minutes in GuestMinutesSheet, then a hosted conversation on its lease, which spends them;
 * a guest who signs in sees the member's time; a guest session that the server no longer accepts is started again.
 */
class HostedMinutesJobTest : JobTest() {
    @Test
    fun guestMinutesRunAHostedConversationOnItsLease() {
        onboard()
        // With no key saved, onboarding leaves hosted minutes as the conversation source.
        assertEquals(ConversationProvider.HOSTED_MINUTES, vm.conversationProvider)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithContentDescription(str(R.string.talk_mic_start_desc)).performClick()
        await("guest-minutes-sheet")
        until { shown(hasText(str(R.string.guest_ready_title))) && shown(hasText(str(R.string.account_time_remaining_format, 10, 0))) }
        assertEquals(GuestMinuteStatus.READY, vm.guestState.status)
        // The ID is kept to check that the lease, and the one after the restart below, belongs to
        // this same guest.
        val guest = vm.guestState.accountID!!

        tag("guest-continue").performClick()
        until { vm.state == "active" }
        val id = vm.session!!.id
        // Leases are looked up by the session's ID.
        val lease = vm.hostedBindings.leases[id]!!
        assertEquals(guest, lease.owner.accountID)
        // status() suspends, so runBlocking calls it on the test thread; the server must report
        // the lease open during the conversation.
        assertEquals("open", runBlocking { lease.status() }.state)
        sendTyped("Hola amigo")
        rule.onNodeWithContentDescription(str(R.string.talk_end_label)).performClick()

        // Ending closes the lease on the server, which charged the guest's time; the hosted helpers assess the session.
        until { runBlocking { lease.status() }.state == "closed" }
        // The range 1 until TRIAL_MILLIS means at least 1 ms and less than the full trial: some
        // time was charged, but not all of it.
        until { vm.hostedReadiness.verified && vm.hostedReadiness.availableMilliseconds in 1 until StandInServer.TRIAL_MILLIS }
        assertTrue(stored { s -> s.sessions.any { it.id == id && it.assessments.isNotEmpty() } }.sessions.isNotEmpty())
    }

    @Test
    fun guestWhoSignsInSeesTheMembersTime() {
        onboard()
        openAccount()
        signIn()
        // This leaves the account screen, so the Settings done button is reachable.
        Espresso.pressBack()
        text(R.string.settings_done).performClick()
        // The member took over the guest's ten minutes: the minute-access sheet shows them at once.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithContentDescription(str(R.string.talk_mic_start_desc)).performClick()
        await("guest-minutes-sheet")
        until { shown(hasText(str(R.string.account_time_remaining_format, 10, 0))) }
    }

    @Test
    fun guestSessionThatTheServerForgotIsStartedAgain() {
        onboard()
        startGuestTalk()
        val guest = vm.guestState.accountID!!
        sendTyped("Hola amigo")
        rule.onNodeWithContentDescription(str(R.string.talk_end_label)).performClick()
        // The tutor's passage ID names the history row whose report is opened below.
        val tutor = stored { it.sessions.size == 1 }.sessions.single().passages.single { it.speaker == Speaker.assistant }
        // The guest's spent time is read back once the lease has closed.
        until { vm.hostedReadiness.verified && vm.hostedReadiness.availableMilliseconds < StandInServer.TRIAL_MILLIS }

        // The server restarts and forgets every token: the refused report is delivered on retry.
        StandInServer.start(fresh = false)
        rule.onNodeWithContentDescription(str(R.string.talk_transcript_label)).performClick()
        await("report-history-${tutor.id}").performClick()
        await("report-sheet")
        tag("report-language-es").performScrollTo().performClick()
        tag("report-send").performScrollTo().performClick()
        // The first send must fail against the server that forgot the tokens, and a second tap
        // alone must then deliver it.
        until { vm.reportState.value.delivery == ReportDelivery.FAILED }
        tag("report-send").performClick()
        until { vm.reportState.value.delivery == ReportDelivery.SENT }
        // The ancestor match narrows the done text to the button inside the report sheet.
        rule.onNode(hasText(str(R.string.settings_done)) and hasAnyAncestor(hasTestTag("report-sheet"))).performClick()

        // The guest's next conversation runs on the guest's own minutes.
        rule.onNodeWithContentDescription(str(R.string.talk_mic_start_desc)).performClick()
        until { vm.state == "active" }
        // After the restart the lease owner must still be the guest ID taken before it, not a new
        // account.
        assertEquals(guest, vm.hostedBindings.leases[vm.session!!.id]!!.owner.accountID)
    }
}
