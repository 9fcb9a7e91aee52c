/*
 * Draws the decrease control as a Unicode minus sign, and screen readers announce the supplied
 * decreaseLabel instead of the symbol.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
internal fun RowScope.MinutePurchaseDecreaseLabel(decreaseLabel: String) {
    Text("\u2212", Modifier.semantics { contentDescription = decreaseLabel })
}
