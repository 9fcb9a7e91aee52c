package chat.mural

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import chat.mural.core.ReportDelivery
import chat.mural.core.Speaker
import chat.mural.stubs.StandInServer
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** A tutor reply is reported in a chosen language; a failed send offers a retry that delivers it. */
class ReportJobTest : JobTest() {
    @Test
    fun failedReportIsRetriedAndDelivered() {
        talking()
        sendTyped("Hola amigo")
        rule.onNodeWithContentDescription(str(R.string.talk_end_label)).performClick()
        val tutor = stored { it.sessions.size == 1 }.sessions.single().passages.single { it.speaker == Speaker.assistant }
        // The guest grant made at start owns the report on the managed API.
        until { vm.guestState.accountID != null }

        rule.onNodeWithContentDescription(str(R.string.talk_transcript_label)).performClick()
        await("report-history-${tutor.id}").performClick()
        await("report-sheet")
        tag("report-language-es").performScrollTo().performClick()
        StandInServer.unavailable = true
        tag("report-send").performScrollTo().performClick()
        until { vm.reportState.value.delivery == ReportDelivery.FAILED }
        StandInServer.unavailable = false
        rule.onNodeWithTag("report-send").assertTextEquals(str(R.string.report_retry)).performClick()
        until { vm.reportState.value.delivery == ReportDelivery.SENT }
        // Exactly one report reached the server, so the failed attempt left none. Its excerpt is
        // the tutor's echo of the typed line: "Hola amigo" with a question mark added.
        val report = StandInServer.reports.single()
        assertEquals("Hola amigo?", report["excerpt"]!!.jsonPrimitive.content)
        assertEquals("es", report["report_language"]!!.jsonPrimitive.content)
    }
}
