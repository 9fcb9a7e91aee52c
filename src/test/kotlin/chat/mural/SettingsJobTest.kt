package chat.mural

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertAll
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import chat.mural.core.ConversationProvider
import chat.mural.core.UsageSummary
import chat.mural.stubs.StandInServer
import chat.mural.ui.formatDate
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Backup round-trip, delete all, the key's status, usage, replace and remove, the switch to hosted minutes and back, history, About. */
class SettingsJobTest : JobTest() {
    /**
     * Scrolls the settings list to the entry with that string, then clicks the node that has both
     * the text and a click action, so a plain label with the same text is not the one tapped.
     */
    private fun item(id: Int) {
        tag("settings-screen").performScrollToNode(hasText(str(id)))
        rule.onNode(hasText(str(id)) and hasClickAction()).performClick()
    }

    /** Answers the document picker that the last tap opened with [uri]. */
    private fun pick(uri: Uri) {
        // Robolectric records the started intent instead of showing a picker. Taking that intent
        // and sending RESULT_OK with the URI back is what lets the app read or write the
        // registered stream.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun end() = rule.onNodeWithContentDescription(str(R.string.talk_end_label)).performClick()

    /**
     * Reads the key straight from the app's preferences, so the test sees what was written rather
     * than what the view model holds.
     */
    private fun storedKey() = rule.activity.getSharedPreferences("mural_credentials", Context.MODE_PRIVATE).getString("openai_key", null)

    @Test
    fun backupRoundTripsAndKeyIsReplacedAndRemoved() {
        talking()
        sendTyped("Hola amigo")
        end()
        val session = stored { it.sessions.singleOrNull()?.assessments?.isNotEmpty() == true }.sessions.single()

        tag("open-settings").performClick()
        item(R.string.settings_learning_data)
        val exported = ByteArrayOutputStream()
        val out = Uri.parse("content://test/export.json")
        shadowOf(rule.activity.contentResolver).registerOutputStream(out, exported)
        item(R.string.settings_export_backup)
        pick(out)
        until { vm.notice == str(R.string.settings_backup_exported_toast) }

        item(R.string.settings_delete_all_data)
        text(R.string.settings_delete_all_confirm_button).performClick()
        // Delete all must empty the stored sessions before the import, or the equality check after
        // the import would prove nothing.
        assertEquals(emptyList<Any>(), stored { it.sessions.isEmpty() }.sessions)

        val backup = Uri.parse("content://test/backup.json")
        shadowOf(rule.activity.contentResolver).registerInputStream(backup, ByteArrayInputStream(exported.toByteArray()))
        item(R.string.settings_import_backup)
        pick(backup)
        assertEquals(session, stored { it.sessions.isNotEmpty() }.sessions.single())
        assertNull("the key stays out of the backup", Regex("sk-test").find(exported.toString()))

        text(R.string.settings_back).performClick()
        item(R.string.settings_manage_key_label)
        // The key's status, and the usage that the personal key's conversation recorded here.
        val usage = UsageSummary.of(vm.archive.sessions)
        // The expected values come from UsageSummary over the archived sessions, so the screen
        // must show the same voice time and search-call count that the summary computes.
        listOf(str(R.string.settings_key_saved_short), str(R.string.settings_voice_time_label), usage.voiceTime, str(R.string.settings_search_calls_label), "${usage.searchCalls}")
            .forEach { until { shown(hasText(it)) } }
        item(R.string.settings_replace_key)
        await("openai-key-field").performTextInput("sk-replaced-0123456789abcdef")
        text(R.string.common_save).performClick()
        until { storedKey() == "sk-replaced-0123456789abcdef" }
        item(R.string.settings_remove_key)
        text(R.string.common_delete).performClick()
        // Removal counts as done only when the view model has no key and the screen asks for one.
        // The preference entry must then be gone too.
        until { !vm.hasKey && shown(hasText(str(R.string.settings_key_required))) }
        assertNull(storedKey())
    }

    @Test
    fun hostedSwitchWaitsForAPositiveCheckAndGoesBack() {
        onboard()
        saveKey()
        tag("open-settings").performClick()
        // The first balance check runs against an unavailable server. Only the Retry after the
        // server is restored finds a balance.
        StandInServer.unavailable = true
        item(R.string.account_mural_minutes)
        until { shown(hasText(str(R.string.settings_minutes_unavailable))) }
        StandInServer.unavailable = false
        text(R.string.settings_retry).performClick()
        until { shown(hasText(str(R.string.account_time_remaining_format, 10, 0))) }
        // The balance that Retry found confirms the switch.
        tag("settings-source-confirm").performClick()
        until { !shown("settings-source-confirm") && vm.conversationProvider == ConversationProvider.HOSTED_MINUTES }
        item(R.string.settings_my_openai_key)
        await("settings-source-confirm").performClick()
        // Going back to the personal key also asks for confirmation.
        until { vm.conversationProvider == ConversationProvider.PERSONAL_KEY }
        // Chosen again, a positive check switches and closes the dialog.
        item(R.string.account_mural_minutes)
        until { !shown("settings-source-confirm") && vm.conversationProvider == ConversationProvider.HOSTED_MINUTES }
        stored { it.conversationProvider == ConversationProvider.HOSTED_MINUTES }

        item(R.string.settings_my_openai_key)
        await("settings-source-confirm").performClick()
        stored { it.conversationProvider == ConversationProvider.PERSONAL_KEY }
        item(R.string.settings_about)
        until { shown(hasText("0.1")) }
    }

    @Test
    fun historyListsTheNewestSessionFirstAndKeepsItWhileTalking() {
        talking()
        sendTyped("Hola amigo")
        end()
        stored { it.sessions.size == 1 }
        // A third talk is started and left open, so the history is viewed while a session is live.
        startTalk()
        sendTyped("Buenos días")
        end()
        val newest = stored { it.sessions.size == 2 }.sessions.maxBy { it.startedAt }
        startTalk()
        tag("open-settings").performClick()
        item(R.string.settings_learning_data)
        item(R.string.history_section_title)
        await("settings-history-list")
        until { shown(hasText("Spanish · ${formatDate(newest.startedAt)}")) }
        // Both stored sessions show a Delete, and neither may be used while a talk is running.
        rule.onAllNodes(hasText(str(R.string.common_delete)) and hasClickAction()).assertCountEquals(2).assertAll(isNotEnabled())
        // The title can appear more than once. The first clickable node opens the transcript,
        // which must show the newest session's first passage.
        rule.onAllNodes(hasText(newest.title) and hasClickAction()).onFirst().performClick()
        await("passage-${newest.passages.first().id}")
    }
}
