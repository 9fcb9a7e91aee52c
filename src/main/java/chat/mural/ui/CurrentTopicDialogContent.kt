/*
 * Builds the scrolling body of the current-topic dialog as a LazyColumn. It shows a fixed header,
 * a query field and a search button that share queryState, and a sources note and dismiss button
 * at the end. Only when vm.topicResult is non-null does it add the result header, linked sources
 * and a discuss button between them. The class is itself a @Composable () -> Unit, so it can be
 * passed directly as dialog content.
 */
package chat.mural.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

import chat.mural.MuralViewModel
import chat.mural.core.SourceLink
import chat.mural.core.TopicBrief

internal class CurrentTopicDialogContent(
    private val queryState: MutableState<String>,
    private val vm: MuralViewModel,
    private val onFind: (String) -> Unit,
    private val uriHandler: UriHandler,
    private val onDiscuss: (TopicBrief) -> Unit,
    private val onDismiss: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        LazyColumn(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item(content = LibraryScreensLambdas.currentTopicHeader)
            item { CurrentTopicQuery(queryState, vm) }
            item { TopicSearchButton(vm, onFind, queryState) }
            // Read once into a local so the null check and every item below see the same result in
            // this composition.
            val res = vm.topicResult
            if (res != null) {
                item { TopicResultHeader(res) }
                // The heading depends on the full list being non-empty, but the rows use only
                // sources whose safeUrl() is non-null, so the heading can show with no rows under
                // it.
                if (res.sources.isNotEmpty()) {
                    item(content = LibraryScreensLambdas.sourcesHeading)
                    val withLinks = res.sources.filter { it.safeUrl() != null }
                    items(
                      items = withLinks,
                    ) { s: SourceLink ->
                        Text(
                            text = "↗ ${s.title}",
                            color = MuralColors.orange,
                            modifier = Modifier.fillMaxWidth()
                              .clickable(onClick = remember(s, uriHandler) {
                                {
                                    // safeUrl() is checked again at click time, and nothing opens
                                    // if it returns null; the click lambda is remembered per
                                    // source and uriHandler.
                                    s.safeUrl()?.let { uriHandler.openUri(it) }
                                }
                            })
                              .padding(vertical = 7.dp),
                        )
                    }
                }
                item { DiscussButton(onDiscuss, res) }
            }
            item(content = LibraryScreensLambdas.sourcesNote)
            item { DismissButton(onDismiss) }
        }
    }
}
