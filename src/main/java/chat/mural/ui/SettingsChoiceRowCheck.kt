/*
 * Marks the chosen row of a settings choice list with a check icon.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun SettingsChoiceRowCheck(id: String, selected: String) {
    // Emits nothing unless the ids match exactly.
    if (id == selected) {
        MuralIcon(MuralSymbol.Check, Modifier.size(17.dp))
    }
}
