package chat.mural.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.mural.AccountViewModel
import chat.mural.MinutePurchaseViewModel
import chat.mural.MuralViewModel
import chat.mural.core.CloudAction

@Composable
fun MuralApp(
    vm: MuralViewModel,
    microphoneMessage: String?,
    onRequestMicrophone: () -> Unit,
    onOpenAppSettings: (() -> Unit)?,
    onExport: () -> Unit,
    onImport: () -> Unit,
    account: AccountViewModel? = null,
    onGoogleSignIn: () -> Unit = {},
    onSignOut: () -> Unit = {},
    onDeleteAccount: () -> Unit = {},
    accountTransitionBusy: Boolean = false,
    minutes: MinutePurchaseViewModel? = null,
    onBuyMinutes: (String, Int) -> Unit = { _, _ -> },
) {
    val reportState = vm.reportState.collectAsStateWithLifecycle()
    // Null when no AccountViewModel is passed.
    val accountState = account?.state?.collectAsStateWithLifecycle()?.value
    val preferences = vm.archive.preferences
    // rememberSaveable keeps the selected tab and the dialog flags across configuration changes.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val showConsent = rememberSaveable { mutableStateOf(false) }
    val showAccount = rememberSaveable { mutableStateOf(false) }
    val showSettings = rememberSaveable { mutableStateOf(false) }
    val focusAdvanced = rememberSaveable { mutableStateOf(false) }
    val showMinutes = rememberSaveable { mutableStateOf(false) }
    // Back is intercepted only while a tab other than Talk (0) shows and no settings, account or
    // minutes sheet is open, so those sheets keep their own back handling; intercepting returns to
    // the Talk tab.
    BackHandler(enabled = tab.intValue != 0 && !showSettings.value && !showAccount.value && !showMinutes.value) {
        tab.intValue = 0
    }

    MuralTheme {
        MuralSurfaceContent(vm, preferences, showConsent, showSettings, focusAdvanced, accountState, accountTransitionBusy, account, showAccount, onGoogleSignIn, minutes, showMinutes, onRequestMicrophone, onSignOut, onDeleteAccount, onBuyMinutes, tab, microphoneMessage, onOpenAppSettings ?: {}, onExport, onImport, reportState)()
    }
}

internal fun performCloudAction(model: MuralViewModel, onStartVoice: () -> Unit, action: CloudAction) {
    when (action) {
        // When minute access is still needed, StartVoice does nothing here and the voice callback
        // is not called.
        CloudAction.StartVoice -> if (!model.needsMinuteAccess()) onStartVoice()
        is CloudAction.SendTyped -> model.sendTyped(action.text)
        is CloudAction.Lookup -> model.lookup(action.word, action.sentence)
        is CloudAction.CurrentTopic -> model.currentTopic(action.query)
        CloudAction.Help -> model.help()
    }
}

// Runs the action only once AI consent version 1 has been given; otherwise parks it and asks for consent.
internal fun withConsent(
    model: MuralViewModel,
    onStartVoice: () -> Unit,
    showConsent: MutableState<Boolean>,
    action: CloudAction,
) {
    val version = model.archive.preferences.aiConsentVersion
    // Only exactly 1 counts as consent; 0 or any other number re-prompts.
    if (version != 1) {
        // The action is stored before the dialog opens so it can be resumed once consent is given.
        model.setPendingCloudAction(action)
        showConsent.value = true
        return
    }
    performCloudAction(model, onStartVoice, action)
}
