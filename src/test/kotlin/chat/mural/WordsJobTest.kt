package chat.mural

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.Assert.assertEquals
import org.junit.Test

/** The Words tab shows what LearningEngine projects from an assessed session; search, remove, flashcards. */
class WordsJobTest : JobTest() {
    /**
     * Waits until the flashcard shown carries that word.
     */
    private fun card(word: String) = until { shown(hasTestTag("flashcard-word") and hasText(word)) }

    @Test
    fun wordsFromAnAssessedSessionCanBeSearchedRemovedAndStudied() {
        talking()
        sendTyped("Hola amigo")
        rule.onNodeWithContentDescription(str(R.string.talk_end_label)).performClick()
        // The ended session is assessed (the stand-in model cites the learner's fragment) and stored with it.
        stored { s -> s.sessions.any { it.assessments.any { a -> a.words.size == 2 } } }
        tag("tab-words").performClick()
        val hola = "word-es|hola|hola"
        val amigo = "word-es|amigo|amigo"
        await(hola)
        await(amigo)
        // The first two words in view-model order decide which card comes first and which comes
        // after a swipe.
        val (first, second) = vm.learner.words.map { it.word }

        tag("words-search").performTextInput("ami")
        until { !shown(hola) && shown(amigo) }
        tag("words-search").performTextClearance()
        await(hola)

        tag("open-flashcards").performClick()
        card(first)
        tag("flashcard-reveal").performClick()
        await("flashcard-meaning").assertTextEquals(vm.learner.words[0].meaning)
        tag("flashcard-pager").performTouchInput { swipeLeft() }
        card(second)
        text(R.string.flashcards_previous).performClick()
        card(first)
        tag("close-flashcards").performClick()

        tag(hola).performClick()
        await("remove-word").performClick()
        until { !shown(hola) }
        // The stored hidden key is the word's tag without its "word-" prefix.
        assertEquals(listOf("es|hola|hola"), stored { it.hiddenWords.isNotEmpty() }.hiddenWords)
        assertEquals(listOf("amigo"), vm.learner.words.map { it.word })
    }
}
