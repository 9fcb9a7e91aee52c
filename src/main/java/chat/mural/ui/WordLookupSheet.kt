package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chat.mural.R

/** The looked-up caption word with its dictionary answer, or the error that replaced it. */
@Composable
fun WordLookupSheet(
    word: String,
    translation: String,
    languageId: String,
    result: String?,
    error: String?,
    loading: Boolean,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MuralColors.cream,
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(bottom = 28.dp)
                .testTag("word-lookup-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.talk_lookup_dialog_title), color = MuralColors.secondary, style = MaterialTheme.typography.labelMedium)
            Text(word, style = MaterialTheme.typography.headlineMedium)
            if (languageId == "zh") PinyinHelp(word)
            // The caption's meaning, as context for the word.
            if (translation.isNotBlank()) Text(translation, color = MuralColors.secondary, style = MaterialTheme.typography.bodyMedium)
            when {
                error != null -> Text(error, Modifier.testTag("word-lookup-error"), color = MuralColors.error)
                loading || result == null -> LinearProgressIndicator(Modifier.fillMaxWidth(), color = MuralColors.orange)
                else -> Text(inlineMarkdown(result), Modifier.testTag("word-lookup-result"), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
