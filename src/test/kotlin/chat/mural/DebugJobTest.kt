package chat.mural

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import org.junit.Test

class DebugJobTest : JobTest() {
    @Test fun dialog() {
        rule.waitForIdle()
        println("DBG touch " + rule.activity.window.decorView.isInTouchMode)
        rule.runOnUiThread {
            rule.activity.setContent {
                var key by remember { mutableStateOf("") }
                Dialog({}) { Column { Text("x"); OutlinedTextField(key, { key = it }, label = { Text("label") }) } }
            }
        }
        rule.waitForIdle()
        println("DBG idle")
    }
}
