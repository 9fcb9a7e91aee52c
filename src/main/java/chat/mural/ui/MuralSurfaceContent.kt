/*
 * Paints a full-screen cream Material Surface and fills it by building MuralAppSurfaceContent from
 * this object's values and invoking it at once. Every value is handed on unchanged, so the
 * MutableState and MutableIntState holders remain shared with the caller. Writes to flags such as
 * showSettings or tab made inside the content reach the caller's state, and the caller's state
 * drives what the content shows.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import chat.mural.AccountViewModel
import chat.mural.MinutePurchaseViewModel
import chat.mural.MuralViewModel
import chat.mural.core.AccountState
import chat.mural.core.Preferences
import chat.mural.core.ReportState

/**
 * Holds 22 values that are passed positionally, in declaration order, to MuralAppSurfaceContent,
 * so adding, removing or reordering a parameter here must be matched at the call site below.
 */
internal class MuralSurfaceContent(
    private val vm: MuralViewModel,
    private val prefs: Preferences,
    private val showConsent: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val focusAdvanced: MutableState<Boolean>,
    private val accountState: AccountState?,
    private val accountTransitionBusy: Boolean,
    private val account: AccountViewModel?,
    private val showAccount: MutableState<Boolean>,
    private val onGoogleSignIn: () -> Unit,
    private val purchases: MinutePurchaseViewModel?,
    private val showMinutes: MutableState<Boolean>,
    private val onRequestMicrophone: () -> Unit,
    private val onSignOut: () -> Unit,
    private val onDeleteAccount: () -> Unit,
    private val onBuyMinutes: (String, Int) -> Unit,
    private val tab: MutableIntState,
    private val microphoneMessage: String?,
    private val onOpenAppSettings: () -> Unit,
    private val onExport: () -> Unit,
    private val onImport: () -> Unit,
    private val reportState: State<ReportState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // MuralAppSurfaceContent is constructed inside the content lambda, so a new instance is
        // created each time that lambda runs and is invoked immediately with the trailing ().
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MuralColors.cream,
            content = { MuralAppSurfaceContent(
                vm,
                prefs,
                showConsent,
                showSettings,
                focusAdvanced,
                accountState,
                accountTransitionBusy,
                account,
                showAccount,
                onGoogleSignIn,
                purchases,
                showMinutes,
                onRequestMicrophone,
                onSignOut,
                onDeleteAccount,
                onBuyMinutes,
                tab,
                microphoneMessage,
                onOpenAppSettings,
                onExport,
                onImport,
                reportState,
            )() },
        )
    }
}
