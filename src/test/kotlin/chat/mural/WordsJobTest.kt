package chat.mural

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Job 9: the Words tab shows what LearningEngine projects from an assessed session; search, remove, flashcards. */
class WordsJobTest : JobTest() {
    @Test
    fun wordsFromAnAssessedSessionCanBeSearchedRemovedAndStudied() {
        talking()
        sendTyped("Hola amigo")
        rule.onNodeWithContentDescription(str(R.string.talk_end_label)).performClick()
        // The ended session is assessed (a stand-in model reads the learner's fragments) and stored with it.
        stored { s -> s.sessions.any { it.assessments.any { a -> a.words.size == 2 } } }
        tag("tab-words").performClick()
        val hola = "word-es|hola|hola"
        val amigo = "word-es|amigo|amigo"
        await(hola)
        await(amigo)

        tag("words-search").performTextInput("ami")
        until { !shown(hola) && shown(amigo) }
        tag("words-search").performTextClearance()
        await(hola)

        tag("open-flashcards").performClick()
        await("flashcard-word").assertTextEquals("hola")
        tag("flashcard-reveal").performClick()
        await("flashcard-meaning").assertTextEquals("Hola")
        tag("flashcard-pager").performTouchInput { swipeLeft() }
        until { shown(androidx.compose.ui.test.hasTestTag("flashcard-word") and androidx.compose.ui.test.hasText("amigo")) }
        text(R.string.flashcards_previous).performClick()
        until { shown(androidx.compose.ui.test.hasTestTag("flashcard-word") and androidx.compose.ui.test.hasText("hola")) }
        tag("close-flashcards").performClick()

        tag(hola).performClick()
        await("remove-word").performClick()
        until { !shown(hola) }
        assertEquals(listOf("es|hola|hola"), stored { it.hiddenWords.isNotEmpty() }.hiddenWords)
        assertEquals(listOf("amigo"), vm.learner.words.map { it.word })
        assertFalse(shown(hola))
    }
}
