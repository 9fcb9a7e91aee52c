package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.mural.R
import chat.mural.core.LanguageRegistry
import chat.mural.core.ReportDelivery
import java.util.Locale

/** The send button's texts. */
internal data class ReportCopy(val send: String, val retry: String)

private fun languageName(id: String): String = LanguageRegistry.get(id)?.name ?: Locale.forLanguageTag(id).displayLanguage

/**
 * Reports an assistant reply: the learner picks the language to write the report in (the system
 * language when it is offered) and sends it; a failed send offers a retry.
 */
@Composable
fun ReportConversationSheet(
    excerpt: String,
    sourceLanguageID: String,
    available: List<String>,
    delivery: ReportDelivery,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    systemLanguageTag: String,
) {
    val copy = ReportCopy(stringResource(R.string.report_send), stringResource(R.string.report_retry))
    var chosen by rememberSaveable { mutableStateOf(available.firstOrNull { it == systemLanguageTag } ?: available.firstOrNull()) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MuralColors.cream,
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(bottom = 24.dp)
                .testTag("report-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.report_reply), style = MaterialTheme.typography.headlineSmall)
            Text(languageName(sourceLanguageID), color = MuralColors.secondary, style = MaterialTheme.typography.labelSmall)
            Text("“$excerpt”", maxLines = 4, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            available.forEach { id ->
                Row(
                    Modifier.fillMaxWidth()
                        .selectable(id == chosen, enabled = delivery != ReportDelivery.SENDING, role = Role.RadioButton) { chosen = id }
                        .testTag("report-language-$id"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(id == chosen, null)
                    Text(languageName(id))
                }
            }
            Button(
                onClick = { chosen?.let(onSelect) },
                modifier = Modifier.fillMaxWidth().testTag("report-send"),
                enabled = chosen != null && delivery != ReportDelivery.SENDING && delivery != ReportDelivery.SENT,
                colors = ButtonDefaults.buttonColors(containerColor = MuralColors.orange, contentColor = MuralColors.ink),
            ) { with(ReportSendLabel(delivery, copy)) { Content() } }
            MuralTextButton(onDismiss, Modifier.fillMaxWidth()) {
                Text(stringResource(if (delivery == ReportDelivery.SENT) R.string.settings_done else R.string.common_cancel))
            }
        }
    }
}
