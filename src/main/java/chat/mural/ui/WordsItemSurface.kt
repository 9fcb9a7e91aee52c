/*
 * Draws a rounded surface coloured MuralColors.butter, holding the view model's label, as an item
 * in a lazy list.
 */
package chat.mural.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import chat.mural.MuralViewModel

@Composable
internal fun LazyItemScope.WordsItemSurface(vm: MuralViewModel) {
    // No size modifier is applied, so the surface wraps its label.
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = MuralColors.butter
    ) { WordsItemLabel(vm) }
}
