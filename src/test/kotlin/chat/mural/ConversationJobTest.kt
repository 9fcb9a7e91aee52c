package chat.mural

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import chat.mural.core.Speaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A saved personal key starts a live session from the mic; ending it saves it to history and gets it assessed. */
class ConversationJobTest : JobTest() {
    @Test
    fun personalKeySessionIsCaptionedSavedAndAssessed() {
        onboard()
        saveKey()
        startTalk()
        tag("talk-status").assertTextEquals(str(R.string.talk_status_listening))
        sendTyped("Hola amigo")
        // The caption shows the tutor's echo: the reply with a question mark added, as sendTyped
        // expects.
        tag("talk-caption").assertTextEquals("Hola amigo?")
        rule.onNodeWithContentDescription(str(R.string.talk_end_label)).performClick()
        until { vm.state == "ended" }
        tag("talk-status").assertTextEquals(str(R.string.talk_status_ended))
        // The wait is for an assessment and not only for a session, since a session can be stored
        // before its assessment arrives; single() also fails if more than one session was saved.
        val saved = stored { snapshot -> snapshot.sessions.any { it.assessments.isNotEmpty() } }.sessions.single()
        assertEquals("Ended", saved.endReason)
        assertEquals(listOf(Speaker.user to "Hola amigo", Speaker.assistant to "Hola amigo?"), saved.passages.map { it.speaker to it.text })
        assertTrue(saved.assessments.single().words.any { it.quote.contains("amigo", ignoreCase = true) })
    }
}
