/*
 * Draws a settings choice label in bodyLarge, emphasised for the selected row.
 */
package chat.mural.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun SettingsChoiceRowLabel(label: String, id: String, selected: String) {
    Text(
        label,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = if (id == selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}
