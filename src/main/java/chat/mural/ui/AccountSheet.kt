/*
 * Shows the account bottom sheet: a heading, an optional notice, a provider warning, the privacy
 * text, and action buttons that change with the signed-in and busy state. Three saveable flags
 * control the sign-out confirmation, the delete confirmation and the deletion support form, and
 * these dialogs are composed beside the sheet rather than inside it. Destructive actions only
 * reach onSignOut or onDelete after a confirm button clears its own flag. textResource turns the
 * state's notice into the string that the sheet displays.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.mural.R
import chat.mural.core.AccountNotice
import chat.mural.core.AccountState
import chat.mural.core.ConversationProvider

/**
 * All callbacks are supplied by the caller, so the sheet holds only dialog visibility flags and no
 * account data; the flags it owns are reset in the click handlers before any callback runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSheet(
    state: AccountState,
    onDismiss: () -> Unit,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    onDelete: () -> Unit,
    onRefresh: () -> Unit,
    refreshing: Boolean = false,
    conversationProvider: ConversationProvider? = ConversationProvider.PERSONAL_KEY,
    conversationRunning: Boolean = false,
    onProviderChange: (() -> Unit)? = null,
    compactPrivacy: Boolean = false,
) {
    // These two flags are keyed on state.accountID, so if the account id changes, an open delete
    // confirmation or deletion form is dropped instead of carrying over to another account; the
    // sign-out flag below has no key and persists.
    var confirmingDelete by rememberSaveable(state.accountID) { mutableStateOf(false) }
    var showingDeletionForm by rememberSaveable(state.accountID) { mutableStateOf(false) }
    var confirmingSignOut by rememberSaveable { mutableStateOf(false) }
    // Any one of the three sources of work disables the sign-in, delete, sign-out and refresh
    // actions; for example, refreshing = true with busy = false still disables all four, even
    // though the "signing in" text stays hidden.
    val accountProcessing = state.busy || refreshing || conversationRunning
    // skipPartiallyExpanded makes the sheet open fully expanded instead of stopping at a half
    // height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MuralColors.cream,
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.account),
                    modifier = Modifier.weight(1f).semantics { heading() },
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // The notice row appears only when state.notice is non-null, and the polite live
            // region lets accessibility services announce a new notice without cutting off current
            // speech.
            state.notice?.let {
                Text(
                    stringResource(it.textResource()),
                    modifier = Modifier.fillMaxWidth().semantics {
                        liveRegion = LiveRegionMode.Polite
                    },
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
                    color = MuralColors.inkSoft,
                )
            }
            // The warning shows only for PERSONAL_KEY, which is also the default, so a caller that
            // omits the provider sees it, while passing null hides it.
            if (conversationProvider == ConversationProvider.PERSONAL_KEY) Text(
                stringResource(R.string.account_byok_warning),
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
                color = MuralColors.inkSoft,
            )
            // The change-provider button exists only when the caller supplies a handler.
            onProviderChange?.let {
                MuralTextButton(it) { Text(stringResource(R.string.account_change_provider)) }
            }
            Text(
                stringResource(R.string.account_privacy),
                modifier = Modifier.fillMaxWidth().let {
                    // In compact mode the privacy text is capped at 150dp high and scrolls inside
                    // that box; otherwise it takes its full height.
                    if (compactPrivacy) it.heightIn(max = 150.dp).verticalScroll(rememberScrollState()) else it
                },
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
                color = MuralColors.inkSoft,
            )
            // Only signed-out users see the create button, and it is disabled while any work is
            // running.
            if (!state.signedIn) MuralTextButton(
                onSignIn,
                modifier = Modifier.fillMaxWidth(),
                enabled = !accountProcessing,
            ) { Text(stringResource(R.string.account_create_managed)) }
            // The busy text and Cancel appear together; Cancel has no enabled flag, so it stays
            // usable during processing and simply dismisses the sheet.
            if (state.busy) Text(
                stringResource(R.string.signing_in),
                modifier = Modifier.fillMaxWidth().semantics {
                    liveRegion = LiveRegionMode.Polite
                },
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
                color = MuralColors.inkSoft,
            )
            if (state.busy) MuralTextButton(
                onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.cancel)) }
            // This path opens the support form directly, without going through the delete-account
            // confirmation.
            if (state.signedIn) MuralTextButton(
                { showingDeletionForm = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !accountProcessing,
            ) { Text(stringResource(R.string.delete_data_without_account)) }
            if (state.signedIn) MuralTextButton(
                { confirmingSignOut = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !accountProcessing,
            ) { Text(stringResource(R.string.sign_out_hold)) }
            if (state.signedIn) MuralTextButton(
                { confirmingDelete = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !accountProcessing,
            ) { Text(stringResource(R.string.delete_account)) }
            // Refresh hands control to the caller; the sheet learns that a refresh is running only
            // through the refreshing parameter.
            if (state.signedIn) MuralTextButton(
                onRefresh,
                modifier = Modifier.fillMaxWidth(),
                enabled = !accountProcessing,
            ) { Text(stringResource(R.string.refresh_quota)) }
        }
    }
    // The confirm action lowers the flag before calling onSignOut, so the dialog closes whatever
    // the callback does; Yes is disabled while processing, but Cancel is not.
    if (confirmingSignOut) AlertDialog(
        onDismissRequest = { confirmingSignOut = false },
        title = { Text(stringResource(R.string.sign_out_confirm_title)) },
        text = { Text(stringResource(R.string.sign_out_confirm_body)) },
        dismissButton = { MuralTextButton({ confirmingSignOut = false }) { Text(stringResource(R.string.cancel)) } },
        confirmButton = { MuralTextButton(
            {
                confirmingSignOut = false
                onSignOut()
            },
            enabled = !accountProcessing,
        ) { Text(stringResource(R.string.yes)) } },
    )
    // The delete confirmation offers two ways out besides Cancel: confirming calls onDelete, and
    // the request-deletion link swaps this dialog for the support form.
    if (confirmingDelete) AlertDialog(
        onDismissRequest = { confirmingDelete = false },
        title = { Text(stringResource(R.string.delete_account_confirm_title)) },
        dismissButton = { MuralTextButton(
            { confirmingDelete = false },
        ) { Text(stringResource(R.string.cancel)) } },
        confirmButton = { MuralTextButton(
            {
                confirmingDelete = false
                onDelete()
            },
            modifier = Modifier.testTag("account-confirm-delete"),
            enabled = !accountProcessing,
        ) { Text(stringResource(R.string.delete_account_confirm_button)) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The support-form link clears confirmingDelete in the same handler, so the two
                // dialogs never show at once.
                Text(stringResource(R.string.account_delete_detail))
                MuralTextButton(
                    {
                        confirmingDelete = false
                        showingDeletionForm = true
                    },
                    modifier = Modifier.testTag("account-request-deletion"),
                ) { Text(stringResource(R.string.account_request_deletion)) }
            }
        },
    )
    // Closing the support dialog only resets its flag, and no callback reaches the caller from
    // here.
    if (showingDeletionForm) AccountDeletionSupportDialog(
        onDismiss = { showingDeletionForm = false },
    )
}

/**
 * The when lists every notice value without an else, so adding a notice value without a matching
 * branch stops compilation instead of showing a wrong message.
 */
private fun AccountNotice.textResource(): Int = when (this) {
    AccountNotice.UNAVAILABLE -> R.string.account_error_connection
    AccountNotice.SIGN_IN_AGAIN -> R.string.account_error_expired
    AccountNotice.INVALID_RESPONSE -> R.string.account_error_response
    AccountNotice.SECURE_STORAGE -> R.string.account_error_storage
    AccountNotice.GOOGLE -> R.string.account_error_google
    AccountNotice.BILLING_UNRESOLVED -> R.string.account_error_billing
    AccountNotice.APPLE_DELETION -> R.string.account_error_apple
    AccountNotice.SIGNED_OUT_LOCALLY -> R.string.account_signed_out_locally
    AccountNotice.DELETED -> R.string.account_deleted
    AccountNotice.SAME_ACCOUNT_REQUIRED -> R.string.account_same_account_required
}
