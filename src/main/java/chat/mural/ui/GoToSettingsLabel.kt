/*
 * Shares a composable label that renders the localized go-to-settings string.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import chat.mural.R

/**
 * Held in a top-level value, so every caller shares one lambda instance.
 */
internal val goToSettingsLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.error_go_to_settings))
}
