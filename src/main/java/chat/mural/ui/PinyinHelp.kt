/*
 * Shows a Pinyin reading under a piece of text. A producer computes the reading in the background,
 * keyed on the text, and stores it together with that text. Nothing is drawn until the stored text
 * matches the current text and the reading is non-null. A text button flips a saved flag that
 * decides whether the reading line is shown.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.mural.R
import chat.mural.core.MandarinPinyin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reading help: a toggle that reveals the Pinyin reading of [text] beneath it.
 * The reading is computed off the main thread and is shown expanded by default;
 * nothing is rendered until a reading for the current text is available.
 */
@Composable
fun PinyinHelp(text: String) {
    // rememberSaveable keeps the toggle across configuration changes. It is not keyed on text, so
    // a collapsed state carries over when the text changes.
    var show by rememberSaveable { mutableStateOf(true) }
    // produceState restarts the producer whenever text changes. Each result is stored as a pair
    // with the text it was computed for.
    val reading by produceState<Pair<String, String?>?>(initialValue = null, text) {
        // A null result means the text has no reading to show.
        val result = withContext(Dispatchers.Default) { MandarinPinyin.reading(text) }
        value = text to result
    }
    // Returning early emits nothing, so no toggle appears while the first reading is still
    // pending.
    val current = reading ?: return
    // After text changes from "A" to "B", reading still holds ("A", …) until the new producer
    // finishes. This check stops that stale line from being shown under "B".
    if (current.first != text) return
    // A text with no reading renders nothing at all, not even the toggle.
    val line = current.second ?: return
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        TextButton(
            onClick = { show = !show },
            modifier = Modifier.testTag("pinyin-toggle"),
            colors = ButtonDefaults.textButtonColors(contentColor = MuralColors.secondary),
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
            // The chevron is turned 180 degrees while the reading is shown.
            MuralIcon(MuralSymbol.ChevronDown, Modifier.size(12.dp).rotate(if (show) 180f else 0f))
            Spacer(Modifier.width(5.dp))
            Text(
                text = stringResource(if (show) R.string.talk_pinyin_hide else R.string.talk_pinyin_show),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        if (show) {
            // Lets the user select and copy the reading line.
            SelectionContainer {
                Text(
                    text = line,
                    modifier = Modifier.testTag("pinyin-reading"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MuralColors.secondary,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
