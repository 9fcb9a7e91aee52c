package chat.mural

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import chat.mural.core.ConversationProvider
import chat.mural.core.GuestMinuteStatus
import chat.mural.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 14: the guest's free minutes in GuestMinutesSheet, then a hosted conversation on its lease, which spends them. */
class HostedMinutesJobTest : JobTest() {
    @Test
    fun guestMinutesRunAHostedConversationOnItsLease() {
        onboard()
        assertEquals(ConversationProvider.HOSTED_MINUTES, vm.conversationProvider)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithContentDescription(str(R.string.talk_mic_start_desc)).performClick()
        await("guest-minutes-sheet")
        until { shown(hasText(str(R.string.guest_ready_title))) && shown(hasText(str(R.string.account_time_remaining_format, 10, 0))) }
        assertEquals(GuestMinuteStatus.READY, vm.guestState.status)
        val guest = vm.guestState.accountID!!

        tag("guest-continue").performClick()
        until { vm.state == "active" }
        val id = vm.session!!.id
        val lease = vm.hostedBindings.leases[id]!!
        assertEquals(guest, lease.owner.accountID)
        assertEquals("open", runBlocking { lease.status() }.state)
        sendTyped("Hola amigo")
        rule.onNodeWithContentDescription(str(R.string.talk_end_label)).performClick()

        // Ending closes the lease on the server, which charged the guest's time; the hosted helpers assess the session.
        until { runBlocking { lease.status() }.state == "closed" }
        until { vm.hostedReadiness.verified && vm.hostedReadiness.availableMilliseconds in 1 until StandInServer.TRIAL_MILLIS }
        assertTrue(stored { s -> s.sessions.any { it.id == id && it.assessments.isNotEmpty() } }.sessions.isNotEmpty())
    }
}
