/*
 * Lays out a session transcript as one lazily built list: a session header, an entry for every
 * passage, a sources section only when some source has a usable link, and a closing button last.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import chat.mural.MuralViewModel
import chat.mural.core.Passage
import chat.mural.core.SessionRecord

@Composable
internal fun TranscriptDialogContent(
    liveSession: SessionRecord,
    vm: MuralViewModel,
    onDismiss: () -> Unit,
    correcting: MutableState<Passage?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { PassageSessionHeader(liveSession) }
        val passages = liveSession.passages
        // Passage ids serve as item keys, so they must be unique within the session; a duplicate
        // key makes the lazy list fail.
        items(passages.size, key = { passages[it].id }) { i ->
            PassageItemContent(passages, i, liveSession, vm, onDismiss, correcting)
        }
        // Only sources with a usable link are listed; the section is skipped when none remain.
        val allSources = liveSession.topics.flatMap { it.sources }.filter { it.safeUrl() != null }
        if (allSources.isNotEmpty()) {
            item { SourcesHeader() }
            // Source rows carry no key, so they are tracked by their position.
            items(allSources.size) { i -> SourceLinkItemContent(allSources, i) }
        }
        item { TranscriptCloseButton(onDismiss) }
    }
}
