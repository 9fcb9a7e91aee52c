package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.LanguageRegistry
import chat.mural.core.Passage
import chat.mural.core.SessionRecord
import chat.mural.core.SourceLink

@Composable
internal fun PassageSessionHeader(session: SessionRecord) {
    val count = session.passages.size
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(session.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            "${LanguageRegistry.get(session.languageID)?.name ?: session.languageID} · ${formatDate(session.startedAt)} · " +
                pluralStringResource(R.plurals.history_passages_count, count, count),
            color = MuralColors.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun TranscriptPassageContent(passage: Passage) {
    Text(passage.text, Modifier.testTag("passage-${passage.id}"), style = MaterialTheme.typography.bodyLarge)
}

@Composable
internal fun ReportUtteranceAction(onClick: () -> Unit, modifier: Modifier = Modifier) {
    MuralTextButton(onClick, modifier) {
        Text(stringResource(R.string.report_reply), color = MuralColors.secondary, style = MaterialTheme.typography.labelSmall)
    }
}

/** Opens the report language picker for the reply and closes the transcript under it. */
internal class TranscriptReportAction(
    private val vm: MuralViewModel,
    private val session: SessionRecord,
    private val passage: Passage,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.reportReply(session, passage)
        onDismiss()
    }
}

internal class TranscriptCorrectAction(
    private val passage: Passage,
    private val correcting: MutableState<Passage?>,
) : () -> Unit {
    override fun invoke() {
        correcting.value = passage
    }
}

@Composable
internal fun EditPassageButtonLabel() {
    Text(stringResource(R.string.history_edit_passage_button))
}

@Composable
internal fun SourcesHeader() {
    Text(stringResource(R.string.history_saved_sources), style = MaterialTheme.typography.titleSmall)
}

/** Opens the source only while its URL still passes safeUrl. */
internal class TranscriptLinkAction(
    private val link: SourceLink,
    private val uriHandler: UriHandler,
) : () -> Unit {
    override fun invoke() {
        link.safeUrl()?.let(uriHandler::openUri)
    }
}

@Composable
internal fun TranscriptCloseButton(onDismiss: () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        MuralTextButton(onDismiss, Modifier.testTag("transcript-close")) { Text(stringResource(R.string.settings_done)) }
    }
}
