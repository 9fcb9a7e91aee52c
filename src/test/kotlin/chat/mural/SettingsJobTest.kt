package chat.mural

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 12: backup export and restore round-trip, delete all, key replace and remove, and the switch to hosted minutes. */
class SettingsJobTest : JobTest() {
    private fun item(id: Int) {
        tag("settings-screen").performScrollToNode(hasText(str(id)))
        rule.onNode(hasText(str(id)) and hasClickAction()).performClick()
    }

    /** Answers the document picker that the last tap opened with [uri]. */
    private fun pick(uri: Uri) {
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun storedKey() = rule.activity.getSharedPreferences("mural_credentials", Context.MODE_PRIVATE).getString("openai_key", null)

    @Test
    fun backupRoundTripsAndKeyIsReplacedAndRemoved() {
        talking()
        sendTyped("Hola amigo")
        rule.onNodeWithContentDescription(str(R.string.talk_end_label)).performClick()
        val session = stored { it.sessions.singleOrNull()?.assessments?.isNotEmpty() == true }.sessions.single()

        tag("open-settings").performClick()
        item(R.string.settings_learning_data)
        val exported = ByteArrayOutputStream()
        val out = Uri.parse("content://test/export.json")
        shadowOf(rule.activity.contentResolver).registerOutputStream(out, exported)
        item(R.string.settings_export_sessions_title)
        pick(out)
        until { vm.notice == str(R.string.settings_backup_exported_toast) }

        tag("delete-all-learning-data-button").performClick()
        text(R.string.settings_delete_all_confirm_button).performClick()
        assertEquals(emptyList<Any>(), stored { it.sessions.isEmpty() }.sessions)

        val backup = Uri.parse("content://test/backup.json")
        shadowOf(rule.activity.contentResolver).registerInputStream(backup, ByteArrayInputStream(exported.toByteArray()))
        item(R.string.settings_restore_backup_title)
        pick(backup)
        assertEquals(session, stored { it.sessions.isNotEmpty() }.sessions.single())
        assertNull("the key stays out of the backup", Regex("sk-test").find(exported.toString()))

        text(R.string.settings_back).performClick()
        item(R.string.settings_manage_key_label)
        rule.onNode(hasText(str(R.string.settings_openai_key)) and hasClickAction()).performClick()
        await("openai-key-field").performTextInput("sk-replaced-0123456789abcdef")
        text(R.string.common_save).performClick()
        until { storedKey() == "sk-replaced-0123456789abcdef" }
        item(R.string.settings_remove_key_title)
        text(R.string.common_delete).performClick()
        until { !vm.hasKey }
        assertNull(storedKey())
    }
}
