/*
 * Shows the talk's title as a secondary-colored medium label, reading the selected theme's title
 * from the view model and falling back to the language's talk title when no theme is selected.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.mural.MuralViewModel

/** Title of the selected theme, falling back to the language's talk title. */
internal class TalkTitle(private val vm: MuralViewModel, private val compact: Boolean) {
    @Composable
    operator fun invoke() {
        val title = vm.selectedTheme?.title ?: vm.language.talkTitle
        Text(
            text = title,
            modifier = Modifier.padding(
                horizontal = 14.dp,
                vertical = if (compact) {
                    // Compact mode trims vertical padding from 8dp to 6dp, while horizontal
                    // padding stays 14dp.
                    6.dp
                } else {
                    8.dp
                },
            ),
            color = MuralColors.secondary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
