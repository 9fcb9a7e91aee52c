package chat.mural.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.ConversationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SettingsScreenSourceButton(pendingSource: MutableState<ConversationProvider?>, vm: MuralViewModel, sourceDialog: MutableState<Boolean>, scope: CoroutineScope, switchTicket: MutableIntState, checkingSwitch: MutableState<Boolean>, switchBalance: MutableState<Long?>) {
    // Confirms the pending source. The button stays disabled while vm.isRunning(). Hosted minutes
    // is enabled only after a finished check returned a balance above zero; a null balance keeps
    // it disabled.
    MuralTextButton(
        onClick = {
            if (pendingSource.value == ConversationProvider.PERSONAL_KEY) {
                // The personal key needs no balance check, so it is applied and the dialog closed
                // at once.
                vm.selectConversationProvider(ConversationProvider.PERSONAL_KEY)
                sourceDialog.value = false
            } else {
                // Taken before launching so that, if switchTicket changes before the check returns,
                // this result is discarded; a second tap starts a newer check. A positive balance
                // switches and closes the dialog, as the opening check does.
                val ticket = ++switchTicket.intValue
                scope.launch { SwitchHostedBalanceCheck(vm, ticket, checkingSwitch, sourceDialog, switchTicket, pendingSource, switchBalance)(this) }
            }
        },
        modifier = Modifier.testTag("settings-source-confirm"),
        enabled = !vm.isRunning && (pendingSource.value != ConversationProvider.HOSTED_MINUTES || (!checkingSwitch.value && switchBalance.value?.let { it > 0L } == true)),
    ) {
        Text(if (pendingSource.value == ConversationProvider.HOSTED_MINUTES) stringResource(R.string.account_mural_minutes) else stringResource(R.string.settings_my_openai_key))
    }
}
