/*
 * Draws the increase control as a plus sign, and screen readers announce the supplied
 * increaseLabel instead of the symbol.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
internal fun RowScope.MinutePurchaseIncreaseLabel(increaseLabel: String) {
    Text("+", Modifier.semantics { contentDescription = increaseLabel })
}
