/*
 * Fills a Row with a keyboard icon, a 6dp gap and a small ink-colored label, matching the help
 * button content so both render with the same sizes and spacing.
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
internal fun RowScope.TalkTypeButtonContent() {
    MuralIcon(
        symbol = MuralSymbol.Keyboard,
        modifier = Modifier.size(15.dp)
    )
    Spacer(Modifier.width(6.dp))
    // Sets bodySmall and the ink color explicitly instead of relying on the Text defaults.
    Text(
        text = stringResource(R.string.talk_type_button),
        color = MuralColors.ink,
        style = MaterialTheme.typography.bodySmall
    )
}
