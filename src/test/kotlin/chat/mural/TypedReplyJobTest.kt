package chat.mural

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import chat.mural.core.Speaker
import chat.mural.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 4: a typed reply is delivered and the tutor's answer captioned; blank cannot be sent; a failed send shows in the sheet. */
class TypedReplyJobTest : JobTest() {
    @Test
    fun typedReplyIsSentCaptionedAndItsFailureShown() {
        talking()
        tag("talk-type").performClick()
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("   ")
        text(R.string.typed_reply_send).assertIsNotEnabled()
        field.performTextReplacement("Me gusta el café")
        text(R.string.typed_reply_send).performClick()
        until { vm.session?.passages?.lastOrNull()?.text == "Me gusta el café?" }
        tag("talk-caption").assertTextEquals("Me gusta el café?")
        tag("talk-status").assertTextEquals(str(R.string.talk_status_written))
        val reply = vm.session!!.passages.first()
        assertEquals(Speaker.user to "Me gusta el café", reply.speaker to reply.text)
        assertTrue(reply.fragments.all { it.typed })
        until { !shown(hasSetTextAction()) }

        // The connection ends while a reply is being written: sending it fails in the sheet.
        tag("talk-type").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Adiós")
        StandInServer.stop()
        until { vm.state == "failed" }
        text(R.string.typed_reply_send).performClick()
        until { shown(hasText(str(R.string.error_send_message_failed))) }
    }
}
