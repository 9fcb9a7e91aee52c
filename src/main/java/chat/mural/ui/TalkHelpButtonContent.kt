/*
 * Fills a Row with an icon, a 6dp gap and a small ink-colored label. As a RowScope extension, it
 * can only be called from a Row's content lambda.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chat.mural.R

@Composable
internal fun RowScope.TalkHelpButtonContent() {
    // The 15dp icon comes first, so it sits to the left of the label in a left-to-right layout.
    MuralIcon(
        symbol = MuralSymbol.Sparkles,
        modifier = Modifier.size(15.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text(
        text = stringResource(R.string.talk_help_button),
        color = MuralColors.ink,
        style = MaterialTheme.typography.bodySmall
    )
}
