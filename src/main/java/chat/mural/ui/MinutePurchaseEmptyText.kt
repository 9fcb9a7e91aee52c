/*
 * Shows centred secondary text in place of the purchase list when there is nothing to show. The
 * text says either that purchases are still loading or why none can be bought, and the test tag
 * lets tests find it.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.mural.R
import chat.mural.core.MinutePurchaseState

@Composable
internal fun MinutePurchaseEmptyText(checking: Boolean, state: MinutePurchaseState) =
    Text(
        text = stringResource(
            when {
                // Conditions are tested in order, so while checking is true the loading text wins
                // even if the region is unavailable. The generic unavailable text appears only
                // when neither flag is set.
                checking -> R.string.minute_purchases_loading
                state.regionUnavailable -> R.string.minute_purchases_region_unavailable
                else -> R.string.minute_purchases_unavailable
            }
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp)
            .testTag("minute-purchase-empty"),
        color = MuralColors.secondary,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
