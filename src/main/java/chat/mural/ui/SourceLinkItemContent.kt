/*
 * Renders one source link from a lazy list as an orange title with an arrow prefix. Tapping it
 * hands the link and the current URI handler to a remembered click action.
 */
package chat.mural.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import chat.mural.core.SourceLink

@Composable
fun LazyItemScope.SourceLinkItemContent(items: List<SourceLink>, index: Int) {
    val link = items[index]
    val uriHandler = LocalUriHandler.current
    Text(
        "↗ ${link.title}",
        color = MuralColors.orange,
        modifier =
            Modifier
                .clickable(onClick = remember(link, uriHandler) { TranscriptLinkAction(link, uriHandler) })
                .padding(vertical = 6.dp),
    )
}
