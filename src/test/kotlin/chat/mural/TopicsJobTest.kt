package chat.mural

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

/** The Topics tab lists the language's themes and picks one; a current topic is searched with sources and talked about. */
class TopicsJobTest : JobTest() {
    @Test
    fun themesAndCurrentTopicLeadToTalk() {
        onboard(language = "it")
        saveKey()
        tag("tab-topics").performClick()
        val theme = vm.language.themes.values.maxBy { it.level }
        await("topics-screen").performScrollToNode(hasTestTag("topic-${theme.id}"))
        tag("topic-${theme.id}").performClick()
        await("talk-screen")
        rule.onNodeWithText(theme.title).assertExists()
        assertEquals(theme, vm.selectedTheme)

        tag("tab-topics").performClick()
        await("topics-screen").performScrollToNode(hasText(str(R.string.topics_current_dialog_title)))
        rule.onAllNodesWithText(str(R.string.topics_current_dialog_title))[0].performClick()
        await("current-topic-query").performTextInput("Venezia acqua alta")
        tag("current-topic-find").performClick()
        await("current-topic-result")
        rule.onNodeWithText("↗ Venezia").assertExists()
        tag("current-topic-discuss").performClick()
        await("talk-notice").assertTextEquals(str(R.string.notice_topic_ready))
        val brief = vm.topicResult!!
        assertEquals("Venezia acqua alta", brief.title)
        startTalk()
        // Starting the talk attaches the found brief to the session, exactly once.
        assertEquals(listOf(brief), vm.session!!.topics)
    }
}
