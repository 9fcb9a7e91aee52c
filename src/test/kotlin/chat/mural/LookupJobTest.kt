/*
 * Types a sentence on the talk screen, fires the click action on one word of the resulting
 * caption, and checks that the lookup sheet names that word and that its result pairs the word
 * with the whole caption.
 */
package chat.mural

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Test

/** Tapping a caption word opens the lookup sheet with the answer for that word in its sentence. */
class LookupJobTest : JobTest() {
    @Test
    fun tappedCaptionWordIsLookedUp() {
        talking()
        sendTyped("Quiero pan")
        // Each word of the caption is a link; the second is "pan".
        tag("talk-caption").onChildren()[1].performSemanticsAction(SemanticsActions.OnClick)
        // The result ends in a question mark that the typed text lacked, so it echoes the caption
        // rather than the input.
        await("word-lookup-sheet").assert(hasAnyDescendant(hasText("pan")))
        // The stand-in dictionary answers with the word and its sentence.
        await("word-lookup-result").assertTextEquals("pan — Quiero pan?")
    }
}
