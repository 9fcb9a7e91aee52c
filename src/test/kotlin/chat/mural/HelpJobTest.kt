/*
 * Starts a personal-key session, sends a typed line, and checks that help shows a notice
 * containing the tutor's echoed reply while the session stays active.
 */
package chat.mural

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** Help asks the helper about the running conversation and shows its answer. */
class HelpJobTest : JobTest() {
    @Test
    fun helpAnswersForTheCurrentConversation() {
        talking()
        sendTyped("Estoy perdido")
        tag("talk-help").performClick()
        await("talk-notice").assert(hasText("Estoy perdido?", substring = true))
        assertEquals("active", vm.state)
    }
}
