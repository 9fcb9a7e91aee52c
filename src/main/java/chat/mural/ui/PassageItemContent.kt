/*
 * Draws one transcript passage as a rounded card inside a lazy list item, tinted by who spoke. A
 * header row shows the speaker label and, for non-blank assistant replies, a report action. The
 * body shows the passage text as selectable, Pinyin help when the session language is "zh", and an
 * edit button for user passages while the view model is not running. Click handlers are remembered
 * action objects, so recomposition reuses them while their keys stay the same.
 */
package chat.mural.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.Passage
import chat.mural.core.SessionRecord
import chat.mural.core.Speaker

@Composable
fun LazyItemScope.PassageItemContent(
    items: List<Passage>,
    index: Int,
    liveSession: SessionRecord,
    vm: MuralViewModel,
    onDismiss: () -> Unit,
    correcting: MutableState<Passage?>,
) {
    // index must lie within items: the list is indexed directly, so an out-of-range index throws.
    val passage = items[index]
    // User passages get surfaceBright; every other speaker gets peach.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    if (passage.speaker == Speaker.user) MuralColors.surfaceBright else MuralColors.peach,
                    RoundedCornerShape(18.dp),
                )
                .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the label take all leftover width, which pushes the report action to
            // the row's end.
            Text(
                stringResource(if (passage.speaker == Speaker.user) R.string.history_speaker_you else R.string.history_speaker_mural),
                style = MaterialTheme.typography.labelSmall,
                color = MuralColors.secondary,
                modifier = Modifier.weight(1f),
            )
            // Only non-empty assistant replies can be reported
            if (passage.speaker == Speaker.assistant && passage.text.isNotBlank()) {
                ReportUtteranceAction(
                    onClick = remember(vm, liveSession, passage, onDismiss) {
                        TranscriptReportAction(vm, liveSession, passage, onDismiss)
                    },
                    modifier = Modifier.testTag("report-history-" + passage.id),
                )
            }
        }
        // Wrapping the content lets the user select and copy the passage text.
        SelectionContainer {
            TranscriptPassageContent(passage)
        }
        if (liveSession.languageID == "zh") PinyinHelp(passage.text)
        // User passages can be corrected while no session is running
        if (passage.speaker == Speaker.user && !vm.isRunning) {
            // Keyed on passage alone, so a new action is built only when the row shows a different
            // passage.
            MuralTextButton(remember(passage) { TranscriptCorrectAction(passage, correcting) }) {
                EditPassageButtonLabel()
            }
        }
    }
}
