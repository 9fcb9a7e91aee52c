/*
 * Renders one word as a full-width rounded clickable card. Tapping it toggles that word in the
 * shared selection holder: it selects the word, or clears the selection when the word is already
 * selected.
 */
package chat.mural.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.mural.core.WordState

@Composable
internal fun WordItem(state: WordState, selected: MutableState<WordState?>) {
    // Keyed on state so the handler is rebuilt when the item changes. It reads selected.value at
    // click time, not at composition.
    val onClick = remember(state) {
        {
            // Matching is by word, so a different WordState with the same word also clears the
            // selection.
            val next = if (selected.value?.word == state.word) null else state
            selected.value = next
        }
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = MuralColors.surface
    ) { WordItemLabel(state) }
}
