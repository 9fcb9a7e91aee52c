package chat.mural

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import chat.mural.core.Speaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 10: the transcript of an ended session, a corrected learner passage, the history list and deleting a session. */
class TranscriptJobTest : JobTest() {
    @Test
    fun correctionIsStoredAndDeletedSessionLeavesHistory() {
        talking()
        sendTyped("Hola amigo")
        rule.onNodeWithContentDescription(str(R.string.talk_end_label)).performClick()
        val id = stored { it.sessions.size == 1 }.sessions.single().id
        val (mine, tutor) = vm.archive.sessions.single().passages.partition { it.speaker == Speaker.user }.let { (u, a) -> u.single() to a.single() }

        rule.onNodeWithContentDescription(str(R.string.talk_transcript_label)).performClick()
        await("passage-${mine.id}").assertTextEquals("Hola amigo")
        tag("passage-${tutor.id}").assertTextEquals("Hola amigo?")
        text(R.string.history_edit_passage_button).performClick()
        until { shown(hasSetTextAction()) }
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("Hola amiga")
        text(R.string.common_save).performClick()
        tag("passage-${mine.id}").assertTextEquals("Hola amiga")
        val corrected = stored { s -> s.sessions.single().fragments.any { it.text == "Hola amiga" } }.sessions.single()
        assertEquals(1, corrected.fragments.first { it.speaker == Speaker.user }.revision)
        tag("transcript-close").performClick()

        tag("open-settings").performClick()
        text(R.string.settings_learning_data).performClick()
        text(R.string.history_section_title).performClick()
        await("settings-history-list")
        assertTrue(shown(hasText(vm.archive.sessions.single().title)))
        text(R.string.common_delete).performClick()
        // The confirmation opens on top: its Delete is the last one.
        rule.onAllNodes(hasText(str(R.string.common_delete))).onLast().performClick()
        assertTrue(stored { it.sessions.isEmpty() }.sessions.none { it.id == id })
        until { shown(hasText(str(R.string.history_empty_title))) }
    }
}
