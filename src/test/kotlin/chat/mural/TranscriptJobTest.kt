package chat.mural

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import chat.mural.core.Speaker
import chat.mural.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The transcript of an ended session, a corrected learner passage, the history list and deleting a session;
 * a conversation continued from the continuation sheet.
 */
class TranscriptJobTest : JobTest() {
    @Test
    fun correctionIsStoredAndDeletedSessionLeavesHistory() {
        talking()
        sendTyped("Hola amigo")
        rule.onNodeWithContentDescription(str(R.string.talk_end_label)).performClick()
        val id = stored { it.sessions.size == 1 }.sessions.single().id
        // The session holds exactly one learner passage and one tutor passage; single() fails the
        // test otherwise.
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
        // One edit raises the learner fragment's revision to 1.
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

    @Test
    fun continuedConversationKeepsItsPassagesInOrder() {
        onboard()
        startGuestTalk()
        val id = vm.session!!.id
        // The stand-in's times run on the wall clock: the learner answers late, so the new connection's own times
        // (from 0 again) fall before this reply's.
        Thread.sleep(3_000)
        sendTyped("Vivo en Madrid")
        // Ending the reserved time of the lease's server session is what makes a continuation
        // available. The test waits until the continuation is also ready.
        StandInServer.endReservedTime(vm.hostedBindings.leases[id]!!.sessionID)
        until { vm.hasContinuation && vm.continuationReady }

        rule.onNodeWithContentDescription(str(R.string.talk_continue_conversation_button)).performClick()
        await("conversation-continuation-sheet")
        // The sheet's button shares its label with the talk screen's button, so it is matched
        // inside the sheet by its ancestor's tag.
        rule.onNode(hasText(str(R.string.talk_continue_conversation_button)) and hasClickAction() and
            hasAnyAncestor(hasTestTag("conversation-continuation-sheet"))).performClick()
        until { vm.state == "active" }
        // Past the 2.2 s that joins a speaker's passages.
        Thread.sleep(2_500)
        sendTyped("Quiero un café")
        // The continuation stays in the same session rather than starting a new one.
        assertEquals(id, vm.session!!.id)
        assertEquals(
            listOf(Speaker.user to "Vivo en Madrid", Speaker.assistant to "Vivo en Madrid?", Speaker.user to "Quiero un café",
                Speaker.assistant to "Quiero un café?"),
            vm.session!!.passages.map { it.speaker to it.text },
        )
    }
}
