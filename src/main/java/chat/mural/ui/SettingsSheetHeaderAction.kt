/*
 * Renders a sheet header's action text in the secondary color.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.SettingsSheetHeaderAction(actionLabel: Int) {
    // actionLabel is a string resource id resolved here, not display text.
    Text(stringResource(actionLabel), color = MuralColors.secondary)
}
