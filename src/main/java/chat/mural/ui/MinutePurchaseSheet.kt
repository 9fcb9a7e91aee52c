/*
 * Shows a bottom sheet where a user picks a minute pack and starts a purchase, and formats pack
 * prices. What appears depends first on sign-in, then on whether packs are available, and last on
 * the purchase channel: Play sells one pack per purchase, while the other channel adds a quantity
 * stepper. All data comes from MinutePurchaseState, and user choices leave through the callbacks.
 * Only the selected pack id and the quantity are held locally, in saveable state.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chat.mural.R
import chat.mural.core.MinuteBalanceTime
import chat.mural.core.MinutePack
import chat.mural.core.MinutePurchaseNotice
import chat.mural.core.MinutePurchaseState
import chat.mural.core.PurchaseChannel
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** The price of [quantity] packs, in the pack's currency. */
internal fun packPrice(pack: MinutePack, quantity: Int): String {
    // The currency code is uppercased with Locale.ROOT so the device locale cannot change the
    // lookup. A code that Currency does not know makes getInstance throw IllegalArgumentException.
    val currency = Currency.getInstance(pack.currency.uppercase(Locale.ROOT))
    // Minor units times quantity become the unscaled value, and the currency's fraction digits
    // become the scale. For example, 499 times 3 with two fraction digits gives 1497 at scale 2,
    // that is 14.97, which is then formatted in the default locale's currency style.
    return NumberFormat.getCurrencyInstance().apply { this.currency = currency }
        .format(BigDecimal.valueOf(pack.unitAmountMinor * quantity, currency.defaultFractionDigits))
}

/**
 * Maps each notice to its message. Because this is an exhaustive when over the enum, adding a
 * notice value without a branch here stops compilation.
 */
private fun MinutePurchaseNotice.textResource(): Int = when (this) {
    MinutePurchaseNotice.ADDED -> R.string.minute_purchases_added
    MinutePurchaseNotice.OPENED -> R.string.minute_purchases_opened
    MinutePurchaseNotice.PENDING -> R.string.minute_purchases_pending
    MinutePurchaseNotice.CANCELED -> R.string.minute_purchases_canceled
    MinutePurchaseNotice.PRICE_CHANGED -> R.string.minute_purchases_price_changed
    MinutePurchaseNotice.REVERSED -> R.string.minute_purchases_reversed
    MinutePurchaseNotice.VERIFICATION_FAILED -> R.string.minute_purchases_verification_failed
    MinutePurchaseNotice.SIGN_IN_AGAIN -> R.string.minute_purchases_sign_in_again
}

/**
 * Buying minutes. Play sells one pack at a time through [onPurchase]; the other channel buys a
 * quantity through [onStartPurchase].
 */
@Composable
fun MinutePurchaseSheet(
    state: MinutePurchaseState,
    signedIn: Boolean,
    onPurchase: (String) -> Unit,
    onSignIn: () -> Unit,
    onRestore: () -> Unit,
    onClose: () -> Unit,
    accountBusy: Boolean,
    onStartPurchase: (String, Int) -> Unit,
) {
    // The label lambdas come from a singleton object, so every recomposition reuses the same
    // instances.
    val labels = MinutePurchaseSheetLabels
    // skipPartiallyExpanded opens the sheet fully. A dismissal, such as a swipe down, calls
    // onClose, the same callback as the Done button.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MuralColors.cream,
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(bottom = 24.dp)
                .testTag("minute-purchase-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.minute_purchases_title), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                MuralTextButton(onClose, content = labels.doneLabel)
            }
            Text(stringResource(R.string.minute_purchases_intro), color = MuralColors.secondary)
            // Shown only when a balance exists. Available and paid milliseconds are added, with a
            // null paid amount counting as zero, and the sum is passed to
            // MinuteBalanceTime.roundedSeconds.
            state.balance?.let { balance ->
                val seconds = MinuteBalanceTime.roundedSeconds(balance.availableMilliseconds + (balance.paid?.milliseconds ?: 0))
                // Zero or less reads as empty and under a minute as a small-balance text. Anything
                // else shows minutes and seconds, so 125 seconds passes 2 and 5 to the format.
                Text(
                    stringResource(R.string.minute_purchases_balance) + ": " + when {
                        seconds <= 0 -> stringResource(R.string.minute_purchases_balance_empty)
                        seconds < 60 -> stringResource(R.string.minute_purchases_balance_small)
                        else -> stringResource(R.string.account_time_remaining_format, seconds / 60, seconds % 60)
                    },
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            state.notice?.let { Text(stringResource(it.textResource()), Modifier.testTag("minute-purchase-notice"), color = MuralColors.primary) }
            // This text appears alongside the pack list, not instead of it, so the list stays
            // visible while a purchase is being checked.
            if (state.purchaseInProgress) Text(stringResource(R.string.minute_purchases_checking), color = MuralColors.secondary)
            // Sign-in is checked before pack availability is considered. The sign-in button is
            // disabled while accountBusy is true.
            if (!signedIn) {
                Text(stringResource(R.string.minute_purchases_sign_in_detail))
                Button(onSignIn, Modifier.fillMaxWidth(), enabled = !accountBusy, content = labels.signInLabel)
            } else if (!state.available || state.packs.isEmpty()) {
                MinutePurchaseEmptyText(state.busy, state)
            } else {
                // Set to the first pack's id only on first composition and restored after
                // recreation; it is not reset when the pack list changes.
                var selectedID by rememberSaveable { mutableStateOf(state.packs.first().id) }
                // Held as a MutableIntState rather than a delegate, so it is read and changed
                // through intValue.
                val quantity = rememberSaveable { mutableIntStateOf(1) }
                // If the saved id is no longer among the packs, the first pack is shown as
                // selected, but selectedID itself is left unchanged.
                val pack = state.packs.firstOrNull { it.id == selectedID } ?: state.packs.first()
                state.packs.forEach { option ->
                    Surface(
                        Modifier.fillMaxWidth().selectable(option.id == pack.id) { selectedID = option.id }.testTag("minute-pack-" + option.id),
                        shape = RoundedCornerShape(16.dp),
                        color = if (option.id == pack.id) MuralColors.butter else MuralColors.surfaceBright,
                    ) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            // option.minutes serves as both the plural count and the format
                            // argument.
                            Text(pluralStringResource(R.plurals.minute_purchases_pack_minutes, option.minutes, option.minutes), Modifier.weight(1f))
                            Text(option.formattedPrice, style = MaterialTheme.typography.titleSmall)
                        }
                    }
                }
                // Play gets an explanatory note in place of the stepper, and its quantity is never
                // sent.
                if (state.channel == PurchaseChannel.PLAY) {
                    Text(stringResource(R.string.minute_purchases_play_quantity), color = MuralColors.secondary, style = MaterialTheme.typography.bodySmall)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.minute_quantity), Modifier.weight(1f))
                        val decrease = stringResource(R.string.minute_quantity_decrease)
                        val increase = stringResource(R.string.minute_quantity_increase)
                        // The buttons keep the quantity between 1 and state.maximumQuantity:
                        // decrease is disabled at 1, and increase is disabled once the value
                        // reaches the maximum.
                        MuralTextButton({ quantity.intValue-- }, enabled = quantity.intValue > 1) { MinutePurchaseDecreaseLabel(decrease) }
                        Text("${quantity.intValue}", Modifier.testTag("minute-quantity"), style = MaterialTheme.typography.titleMedium)
                        MuralTextButton({ quantity.intValue++ }, enabled = quantity.intValue < state.maximumQuantity) { MinutePurchaseIncreaseLabel(increase) }
                    }
                }
                // Play receives only the pack id, through onPurchase. The other channel receives
                // the id and the chosen quantity, through onStartPurchase. The button is disabled
                // while the state is busy, a purchase is in progress, or the account is busy.
                Button(
                    onClick = {
                        if (state.channel == PurchaseChannel.PLAY) onPurchase(pack.id) else onStartPurchase(pack.id, quantity.intValue)
                    },
                    modifier = Modifier.fillMaxWidth().testTag("minute-purchase-continue"),
                    enabled = !state.busy && !state.purchaseInProgress && !accountBusy,
                    colors = ButtonDefaults.buttonColors(containerColor = MuralColors.orange, contentColor = MuralColors.ink),
                ) { MinutePurchaseContinueLabel(state, pack, quantity) }
                // The terms text depends on the channel and is followed, after a space, by the
                // one-time purchase note.
                Text(
                    stringResource(if (state.channel == PurchaseChannel.PLAY) R.string.minute_purchases_play_terms else R.string.minute_purchases_stripe_terms) +
                        " " + stringResource(R.string.minute_purchases_one_time),
                    color = MuralColors.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Offered whenever the user is signed in, even when no packs are shown, and disabled
            // only by state.busy.
            if (signedIn) MuralTextButton(onRestore, Modifier.fillMaxWidth(), enabled = !state.busy, content = labels.checkPurchaseLabel)
        }
    }
}
