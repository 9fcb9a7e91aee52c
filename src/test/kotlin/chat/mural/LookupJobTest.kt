package chat.mural

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Test

/** Job 6: tapping a caption word opens the lookup sheet with the answer for that word in its sentence. */
class LookupJobTest : JobTest() {
    @Test
    fun tappedCaptionWordIsLookedUp() {
        talking()
        sendTyped("Quiero pan")
        val caption = tag("talk-caption")
        val layout = mutableListOf<TextLayoutResult>()
        caption.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        val word = layout.single().getBoundingBox("Quiero pan?".indexOf("pan") + 1).center
        caption.performTouchInput { click(word) }
        await("word-lookup-sheet").assert(hasAnyDescendant(hasText("pan?")))
        await("word-lookup-result").assert(hasText("Quiero pan?", substring = true))
    }
}
