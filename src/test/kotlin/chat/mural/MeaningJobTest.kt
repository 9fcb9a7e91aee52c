/*
 * Opens the meaning view for a typed caption, waits for the streamed text, and closes it again. It
 * then checks that an oversized caption shows the too-long error with no retry.
 */
package chat.mural

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Test

/** The caption's meaning streams in, toggles off, and a caption too long to translate says so without a retry. */
class MeaningJobTest : JobTest() {
    @Test
    fun meaningStreamsTogglesAndRefusesTooLongCaptions() {
        talking()
        sendTyped("Buenas noches")
        val toggle = rule.onNodeWithContentDescription(str(R.string.talk_meaning_label))
        toggle.performClick()
        // The stand-in model has no translator: the meaning it streams is the caption's own text.
        until { vm.meaningText == "Buenas noches?" }
        tag("talk-meaning").assertTextEquals("Buenas noches?")
        toggle.performClick()
        // A second click hides the meaning view.
        until { !shown("talk-meaning") }

        // Within the sheet's 2,000 characters, but past the meaning's 4,000 bytes.
        sendTyped("€".repeat(1500))
        toggle.performClick()
        await("talk-meaning-error").assertTextEquals(str(R.string.talk_meaning_too_long))
        // Too long is a final answer, so no retry button is offered.
        assertFalse(shown(hasText(str(R.string.talk_retry_meaning_button))))
    }
}
