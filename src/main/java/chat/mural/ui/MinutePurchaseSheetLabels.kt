/*
 * Keeps the purchase sheet's button labels as RowScope lambdas in a singleton. They are created
 * once and reused by MinutePurchaseSheet for the Done, sign-in and check-purchase buttons.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import chat.mural.R

object MinutePurchaseSheetLabels {
    /**
     * Done is drawn in the secondary color, while the other labels here keep the default.
     */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.settings_done),
            color = MuralColors.secondary,
        )
    }

    /**
     * Centering keeps the sign-in label balanced if it wraps.
     */
    internal val signInLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.minute_purchases_sign_in),
            textAlign = TextAlign.Center,
        )
    }

    /**
     * Label of the button that calls onRestore, which the sheet shows only to signed-in users.
     */
    internal val checkPurchaseLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.minute_purchases_check))
    }
}
