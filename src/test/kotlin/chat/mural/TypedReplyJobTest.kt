package chat.mural

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import chat.mural.core.Speaker
import chat.mural.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A typed reply, cut to 2,000 characters, is delivered and the tutor's answer captioned; blank cannot be sent;
 * the sheet closes; a failed send shows in the sheet.
 */
class TypedReplyJobTest : JobTest() {
    @Test
    fun typedReplyIsSentCaptionedAndItsFailureShown() {
        talking()
        tag("talk-type").performClick()
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("   ")
        tag("typed-reply-send").performScrollTo().assertIsNotEnabled()
        // A long laugh of 3,000 characters (one word, which the stand-in tutor says back at once).
        field.performTextReplacement("ja".repeat(1500))
        val reply = "ja".repeat(1000)
        tag("typed-reply-send").performScrollTo().performClick()
        val answer = "$reply?"
        until { vm.session?.passages?.lastOrNull()?.text == answer }
        tag("talk-caption").assertTextEquals(answer)
        tag("talk-status").assertTextEquals(str(R.string.talk_status_written))
        val sent = vm.session!!.passages.first()
        assertEquals(Speaker.user to reply, sent.speaker to sent.text)
        // Every fragment of the learner passage is marked as typed, not spoken.
        assertTrue(sent.fragments.all { it.typed })
        until { !shown(hasSetTextAction()) }

        tag("talk-type").performClick()
        until { shown(hasSetTextAction()) }
        rule.onNodeWithContentDescription(str(R.string.common_close)).performClick()
        until { !shown(hasSetTextAction()) }

        // The connection ends while a reply is being written: sending it fails in the sheet.
        tag("talk-type").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Adiós")
        StandInServer.stop()
        until { vm.state == "failed" }
        tag("typed-reply-send").performScrollTo().performClick()
        await("typed-reply-error").assertTextEquals(str(R.string.error_send_message_failed))
    }
}
