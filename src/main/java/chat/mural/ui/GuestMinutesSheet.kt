package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chat.mural.R
import chat.mural.core.GuestMinuteState
import chat.mural.core.GuestMinuteStatus
import chat.mural.core.MinuteBalanceTime

/**
 * The minute access notice. A signed-in member is ready when hosted readiness says so; a guest
 * follows the guest grant's status.
 */
@Composable
fun GuestMinutesSheet(
    state: GuestMinuteState,
    signedIn: Boolean,
    accountBusy: Boolean,
    hostedReady: Boolean,
    availableMilliseconds: Long?,
    onUseMicrophone: () -> Unit,
    onCreateAccount: (() -> Unit)?,
    onBuyMinutes: (() -> Unit)?,
    onRetryReadiness: () -> Unit,
    onOpenSettings: () -> Unit,
    onClose: () -> Unit,
) {
    val labels = ComposableLambdas.GuestMinutesSheet
    val status = when {
        accountBusy || state.status == GuestMinuteStatus.CHECKING -> GuestMinuteStatus.CHECKING
        signedIn && hostedReady -> GuestMinuteStatus.READY
        signedIn && state.status != GuestMinuteStatus.MEMBER_TRIAL_USED -> GuestMinuteStatus.EXHAUSTED
        else -> state.status
    }
    val (title, detail) = when (status) {
        GuestMinuteStatus.IDLE -> R.string.guest_sign_in_title to R.string.guest_sign_in_detail
        GuestMinuteStatus.CHECKING -> R.string.guest_checking_title to R.string.guest_checking_detail
        GuestMinuteStatus.READY -> R.string.guest_ready_title to R.string.guest_ready_detail
        GuestMinuteStatus.EXHAUSTED -> R.string.guest_more_title to R.string.guest_more_detail
        GuestMinuteStatus.RETRY -> R.string.guest_retry_title to R.string.guest_retry_detail
        GuestMinuteStatus.UNAVAILABLE -> R.string.guest_unavailable_title to R.string.guest_unavailable_detail
        GuestMinuteStatus.LINKED -> R.string.guest_link_title to R.string.guest_link_detail
        GuestMinuteStatus.MEMBER_TRIAL_USED -> R.string.guest_more_title to R.string.guest_member_trial_used
    }
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MuralColors.cream,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 24.dp).testTag("guest-minutes-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(detail), color = MuralColors.secondary, style = MaterialTheme.typography.bodyMedium)
            if (status == GuestMinuteStatus.READY) {
                val seconds = MinuteBalanceTime.roundedSeconds(if (signedIn) availableMilliseconds ?: 0 else state.remainingMilliseconds)
                Text(stringResource(R.string.account_time_remaining_format, seconds / 60, seconds % 60), style = MaterialTheme.typography.titleMedium)
                Button(
                    onUseMicrophone,
                    Modifier.fillMaxWidth().testTag("guest-continue"),
                    colors = ButtonDefaults.buttonColors(containerColor = MuralColors.orange, contentColor = MuralColors.ink),
                    content = labels.continueLabel,
                )
            }
            if (!signedIn && status in listOf(GuestMinuteStatus.IDLE, GuestMinuteStatus.EXHAUSTED, GuestMinuteStatus.LINKED)) {
                onCreateAccount?.let { MuralTextButton(it, Modifier.fillMaxWidth(), content = labels.signInLabel) }
            }
            if (signedIn && status != GuestMinuteStatus.READY && status != GuestMinuteStatus.CHECKING) {
                if (onBuyMinutes != null) {
                    MuralTextButton(onBuyMinutes, Modifier.fillMaxWidth(), content = labels.addMinutesLabel)
                } else {
                    Text(stringResource(R.string.guest_purchases_soon), color = MuralColors.secondary, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (status == GuestMinuteStatus.RETRY || (signedIn && status == GuestMinuteStatus.EXHAUSTED)) {
                MuralTextButton(onRetryReadiness, Modifier.fillMaxWidth(), content = labels.checkAgainLabel)
            }
            if (status != GuestMinuteStatus.READY && status != GuestMinuteStatus.CHECKING) {
                MuralTextButton(onOpenSettings, Modifier.fillMaxWidth(), content = labels.personalKeyLabel)
            }
            MuralTextButton(onClose, Modifier.fillMaxWidth(), content = labels.doneLabel)
        }
    }
}
