/*
 * Runs one hosted-balance check for a pending switch to hosted minutes, identified by the ticket
 * it was started with. checkingSwitch is set while the view model query is suspended. The result
 * is applied only if that ticket and the switch request are still current.
 */
package chat.mural.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import chat.mural.MuralViewModel
import chat.mural.core.ConversationProvider
import kotlinx.coroutines.CoroutineScope

internal class SwitchHostedBalanceCheck(
    private val vm: MuralViewModel,
    private val ticket: Int,
    private val checkingSwitch: MutableState<Boolean>,
    private val sourceDialog: MutableState<Boolean>,
    private val switchTicket: MutableIntState,
    private val pendingSource: MutableState<ConversationProvider?>,
    private val switchBalance: MutableState<Long?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        checkingSwitch.value = true
        val balance = vm.checkHostedBalanceForSwitch()
        // Ignore the result if the dialog was closed or a newer check has started meanwhile.
        if (!sourceDialog.value || switchTicket.intValue != ticket || pendingSource.value != ConversationProvider.HOSTED_MINUTES || vm.isRunning) return
        checkingSwitch.value = false
        switchBalance.value = balance
        // A positive balance selects the hosted provider and closes the dialog. A null or zero
        // balance leaves the dialog open, with switchBalance holding the result.
        if (balance != null && balance > 0) {
            vm.selectConversationProvider(ConversationProvider.HOSTED_MINUTES)
            sourceDialog.value = false
        }
    }
}
