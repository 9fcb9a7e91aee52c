/*
 * Row content that draws one fixed reveal string as a plain Text with default styling.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FlashcardRevealText(
    private val reveal: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(scope: RowScope) {
        Text(reveal)
    }
}
