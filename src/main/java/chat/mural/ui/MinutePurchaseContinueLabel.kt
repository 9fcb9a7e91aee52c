/*
 * Shows the price text on the continue control. Play purchases use the pack's store-formatted
 * price, and every other channel prices the pack by the current quantity through packPrice.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import chat.mural.R
import chat.mural.core.MinutePack
import chat.mural.core.MinutePurchaseState
import chat.mural.core.PurchaseChannel

@Composable
internal fun RowScope.MinutePurchaseContinueLabel(
    state: MinutePurchaseState,
    pack: MinutePack,
    quantity: MutableIntState,
) {
    // The quantity state is read only on the non-Play branch, so only that branch recomposes when
    // the quantity changes.
    Text(
        text = stringResource(
            R.string.minute_continue_price,
            if (state.channel == PurchaseChannel.PLAY) pack.formattedPrice
            else packPrice(pack, quantity.intValue),
        ),
    )
}
