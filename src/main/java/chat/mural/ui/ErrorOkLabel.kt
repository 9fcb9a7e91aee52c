/*
 * Defines a shared composable label that shows the localized OK text.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import chat.mural.R

/**
 * The RowScope receiver means it can only run inside Row-scoped content.
 */
internal val errorOkLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_ok))
}
