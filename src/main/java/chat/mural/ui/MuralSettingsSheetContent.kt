/*
 * Wraps SettingsScreen in a column that fills 94% of the available height, and exposes it as a
 * composable function object for a column-scoped slot. The sheet owns none of its flags: it writes
 * to MutableState holders supplied by the caller, so opening consent or account views, or closing
 * the sheet, is seen by whoever owns those states.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import chat.mural.AccountViewModel
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.AccountState

internal class MuralAppSettingsSheet(
    private val vm: MuralViewModel,
    private val onExport: () -> Unit,
    private val onImport: () -> Unit,
    private val showConsent: MutableState<Boolean>,
    private val account: AccountViewModel?,
    private val showAccount: MutableState<Boolean>,
    private val accountState: AccountState?,
    private val showSettings: MutableState<Boolean>,
    private val focusAdvanced: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.fillMaxHeight(0.94f)) {
            // Each callback is remembered against the objects it captures, so SettingsScreen gets
            // the same lambda instance until one of those keys changes.
            val onOpenConsent = remember(vm, showConsent) {
                {
                    vm.setPendingCloudAction(null)
                    showConsent.value = true
                }
            }
            val onOpenAccount = remember(account, showAccount) {
                {
                    // With no AccountViewModel the refresh is skipped, but the account view is
                    // still opened.
                    account?.refresh()
                    showAccount.value = true
                }
            }
            // accountLabel prefers the email; when the email is null and signedIn is true, it uses
            // the signed-in string; when signedIn is false or null, or accountState is null, the
            // label is null.
            SettingsScreen(
                vm = vm,
                onExport = onExport,
                onImport = onImport,
                onReviewConsent = onOpenConsent,
                onAccount = onOpenAccount,
                accountLabel = accountState?.email ?: accountState?.signedIn.takeIf { it == true }?.let { stringResource(R.string.settings_signed_in) },
                focusAdvanced = focusAdvanced.value,
                onClose = remember(showSettings, focusAdvanced) {
                    {
                        // Closing also resets focusAdvanced, so the next opening starts with it
                        // false.
                        showSettings.value = false
                        focusAdvanced.value = false
                    }
                },
            )
        }
    }
}
