/*
 * Renders the body of the source-switch dialog. It shows a note that depends on whether the
 * pending source is hosted minutes, and for hosted minutes it also shows the state of the
 * minute-balance check. It shares state with its caller through hoisted holders: the checking
 * flag, the balance, the ticket counter, the dialog flag and the pending source. A retry button
 * appears only when no check is running and the balance is null; it runs a fresh check in the
 * given scope.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.ConversationProvider
import chat.mural.core.MinuteBalanceTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SettingsScreenColumnContent(scope: CoroutineScope, vm: MuralViewModel, sourceDialog: MutableState<Boolean>, pendingSource: MutableState<ConversationProvider?>, checkingSwitch: MutableState<Boolean>, switchBalance: MutableState<Long?>, switchTicket: MutableIntState) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            if (pendingSource.value == ConversationProvider.HOSTED_MINUTES) {
                stringResource(R.string.settings_switch_hosted_note)
            } else {
                stringResource(R.string.settings_switch_key_note)
            },
        )
        if (pendingSource.value == ConversationProvider.HOSTED_MINUTES) {
            Text(
                when {
                    // The checking case comes first, so an older balance is hidden while a check
                    // is in flight.
                    checkingSwitch.value -> stringResource(R.string.settings_checking_minutes)
                    switchBalance.value == null -> stringResource(R.string.settings_minutes_unavailable)
                    // Zero is handled separately; a null balance is caught one branch earlier, so
                    // the !! in the else branch cannot meet null.
                    switchBalance.value == 0L -> stringResource(R.string.settings_no_minutes)
                    else -> stringResource(R.string.account_time_remaining_format, MinuteBalanceTime.roundedSeconds(switchBalance.value!!) / 60L, MinuteBalanceTime.roundedSeconds(switchBalance.value!!) % 60L)
                },
            )
            if (!checkingSwitch.value && switchBalance.value == null) {
                MuralTextButton(
                    onClick = {
                        // A second tap starts a newer check, so only the latest result is applied.
                        val ticket = ++switchTicket.intValue
                        scope.launch {
                            checkingSwitch.value = true
                            val balance = vm.checkHostedBalanceForSwitch()
                            // Drop the result if the dialog closed or a newer check was started meanwhile.
                            if (sourceDialog.value && switchTicket.intValue == ticket && pendingSource.value == ConversationProvider.HOSTED_MINUTES) {
                                // For example, if roundedSeconds returns 125, the text receives 2
                                // and 5 as its two arguments.
                                switchBalance.value = balance
                                checkingSwitch.value = false
                            }
                        }
                    },
                ) {
                    Text(stringResource(R.string.settings_retry))
                }
            }
        }
    }
}
