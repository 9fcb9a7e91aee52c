package chat.mural.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.mural.AccountViewModel
import chat.mural.MinutePurchaseViewModel
import chat.mural.MuralViewModel
import chat.mural.core.AccountState
import chat.mural.core.CloudAction
import chat.mural.core.GuestMinuteStatus
import chat.mural.core.Preferences
import chat.mural.core.ReportState
import java.util.Locale

/** The shell body: selected page + floating navigation. */
internal class MuralAppBody(
    private val tab: MutableIntState,
    private val vm: MuralViewModel,
    private val focusAdvanced: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val account: AccountViewModel?,
    private val showAccount: MutableState<Boolean>,
    private val microphoneMessage: String?,
    private val onRequestMicrophone: () -> Unit,
    private val showConsent: MutableState<Boolean>,
    private val onOpenAppSettings: () -> Unit,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Only tab 0 reserves 90dp plus the navigation-bar inset at the bottom, so its content
            // ends above the floating bar. Tabs 1 and 2 get no such padding and run under the fade
            // and the bar.
            Column(
                modifier = Modifier.fillMaxSize()
                    .then(if (tab.intValue == 0) Modifier.padding(bottom = 90.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()) else Modifier),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A tab value outside 0..2 leaves the page empty while the navigation still shows.
                when (tab.intValue) {
                    // Every cloud action goes through withConsent with the shared showConsent
                    // state instead of running directly. The microphone request is passed along
                    // even for typed, lookup and help actions.
                    0 ->
                        TalkScreen(
                            vm = vm,
                            onReviewIssue = {
                                focusAdvanced.value = true
                                showSettings.value = true
                            },
                            onOpenAccount = { account?.refresh(); showAccount.value = true },
                            message = microphoneMessage,
                            onMicrophone = { withConsent(vm, onRequestMicrophone, showConsent, CloudAction.StartVoice) },
                            onOpenAppSettings = onOpenAppSettings,
                            onSendTyped = { text -> withConsent(vm, onRequestMicrophone, showConsent, CloudAction.SendTyped(text)) },
                            onLookup = { word, sentence -> withConsent(vm, onRequestMicrophone, showConsent, CloudAction.Lookup(word, sentence)) },
                            onHelp = { withConsent(vm, onRequestMicrophone, showConsent, CloudAction.Help) },
                        )
                    // onTalk writes the shared tab state, so the page and the bar's selection
                    // switch together.
                    1 ->
                        TopicsScreen(
                            vm = vm,
                            onTalk = { tab.intValue = 0 },
                            onFindTopic = { query ->
                                withConsent(vm, onRequestMicrophone, showConsent, CloudAction.CurrentTopic(query))
                            },
                        )
                    2 -> WordsScreen(vm = vm)
                }
            }

            // Soft fade so content melts under the floating bar.
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(108.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, MuralColors.cream.copy(alpha = 0.92f)))),
            )
            // Box draws its children in order, so the navigation comes after the fade to sit on
            // top of it.
            Box(Modifier.align(Alignment.BottomCenter)) {
                FloatingNavigation(tab.intValue) { tab.intValue = it }
            }
        }
    }
}

/**
 * The main scaffold plus its overlay sheets and dialogs:
 *
 *  1. The base app scaffold (top bar + tab body), or onboarding / history loading.
 *  2. The settings modal bottom sheet.
 *  3. The AI-consent dialog, the minute access, account and minute purchase sheets,
 *     the report language picker and the error dialog.
 *
 * The settings sheet dismissal clears `showSettings` and `focusAdvanced`. The
 * consent dialog's accept resumes the pending cloud action; cancel drops it.
 */
class MuralAppSurfaceContent(
  private val vm: MuralViewModel,
  private val prefs: Preferences,
  private val showConsent: MutableState<Boolean>,
  private val showSettings: MutableState<Boolean>,
  private val focusAdvanced: MutableState<Boolean>,
  // Account UI state, forwarded into the account and settings sheets.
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
  // Starts the purchase for a Minutes option.
  private val onBuyMinutes: (packID: String, quantity: Int) -> Unit,
  // The hoisted tab cursor, forwarded to the body.
  private val tab: MutableIntState,
  // The microphone permission notice shown in the body; null when there is none.
  private val microphoneMessage: String?,
  private val onOpenAppSettings: () -> Unit,
  // The settings-sheet export/import handlers, forwarded to `MuralAppSettingsSheet`.
  private val onExport: () -> Unit,
  private val onImport: () -> Unit,
  // The host-owned language-picker request. Rendered as a sheet once a `selection` is present.
  private val reportState: State<ReportState>,
) {
  /**
   * The pending action is dropped so a later accept cannot run an action the user already
   * cancelled.
   */
  private fun dismissConsent() {
    showConsent.value = false
    vm.pendingCloudAction = null
  }

  @Composable
  operator fun invoke() {
    // Main body: history loading, onboarding, or the base app scaffold.
    if (vm.loadingHistory) {
      // This is an empty placeholder while history loads. The overlays below are still evaluated
      // during loading and onboarding.
      Box(Modifier.fillMaxSize().testTag("history-loading"))
    } else if (!prefs.hasOnboarded) {
      // The onboarding flow takes over before anything else is reachable. Picking a
      // language selects it, marks onboarding done in preferences and then asks for
      // AI consent.
      val onDone: (String, String) -> Unit = { language, meaning ->
        vm.selectLanguage(language)
        vm.updatePreferences(
          vm.archive.preferences.copy(
            learningLanguageID = language,
            hasOnboarded = true,
            meaningLanguage = meaning,
            muralShowMinuteAccessNotice = true,
            aiConsentVersion = null,
          ),
        )
        vm.pendingCloudAction = null
        showConsent.value = true
      }
      // Onboarding resets the consent version and any pending action. The consent dialog that
      // follows therefore has nothing to resume on accept.
      OnboardingScreen(
        initialLearningLanguageID = prefs.learningLanguageID,
        initialMeaningLanguageID = prefs.meaningLanguage,
        onDone = onDone,
      )
    } else {
      // The system scaffold insets are suppressed so the cream backdrop owns the
      // safe-area insets.
      Scaffold(
        topBar = { MuralAppTopBar(showSettings) },
        containerColor = MuralColors.cream,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
      ) { paddingValues ->
        MuralAppBody(
          tab, vm,
          focusAdvanced, showSettings,
          account, showAccount, microphoneMessage,
          onRequestMicrophone, showConsent, onOpenAppSettings,
        )(paddingValues)
      }
    }

    // Settings sheet.
    if (showSettings.value) {
      // A reopen after dismissal must not keep the advanced-languages deep link.
      val onDismiss: () -> Unit = {
        showSettings.value = false
        focusAdvanced.value = false
      }
      // The sheet opens fully expanded because partial expansion is skipped.
      ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MuralColors.cream,
      ) {
        MuralAppSettingsSheet(
          vm,
          onExport, onImport,
          showConsent, account,
          showAccount, accountState,
          showSettings, focusAdvanced,
        )(this)
      }
    }

    // AI consent dialog.
    if (showConsent.value) {
      // Cancel only stops this use; consent is not recorded, so the next use asks again.
      AIConsentDialog(
        onAgree = {
          vm.updatePreferences(vm.archive.preferences.copy(aiConsentVersion = 1))
          showConsent.value = false
          val action = vm.pendingCloudAction
          vm.pendingCloudAction = null
          if (action != null) performCloudAction(vm, onRequestMicrophone, action)
        },
        onCancel = { dismissConsent() },
      )
    }

    // The in-app minute access notice: guest/trial state, or account and minute
    // actions for signed-in members.
    if (vm.showMinuteAccess && !showAccount.value && !showSettings.value && !showMinutes.value) {
      val guest = vm.guestState
      val signedIn = accountState?.signedIn == true
      GuestMinutesSheet(
        state = guest,
        signedIn = signedIn,
        accountBusy = accountTransitionBusy || accountState?.busy == true || vm.hostedReadiness.checking,
        hostedReady = vm.hostedReadiness.ready,
        availableMilliseconds = accountState?.minutes?.availableMilliseconds,
        onUseMicrophone = {
          vm.dismissMinuteAccess()
          onRequestMicrophone()
        },
        // The account model's configuration decides whether the create-account action exists at all.
        onCreateAccount = if (account?.configuration != null) {
          {
            // The notice is only hidden while the account sheet is up, not cleared, so it would
            // come back when that sheet closes unless it is dismissed first.
            vm.dismissMinuteAccess()
            showAccount.value = true
            onGoogleSignIn()
          }
        } else null,
        onBuyMinutes = purchases?.takeIf { it.enabled }?.let {
          {
            // The notice is dismissed first so it does not return once the purchase sheet closes.
            // The offers are refreshed before the sheet opens.
            vm.dismissMinuteAccess()
            it.refresh()
            showMinutes.value = true
          }
        },
        onRetryReadiness = vm::refreshHostedReadiness,
        onOpenSettings = { vm.dismissMinuteAccess(); showSettings.value = true },
        onClose = vm::dismissMinuteAccess,
      )
    }

    // This sheet yields to the minutes sheet, which is opened from here while `showAccount` stays
    // true. Closing the minutes sheet therefore returns to this sheet.
    if (showAccount.value && !showMinutes.value) {
      AccountSheet(
        state = accountState ?: AccountState(),
        onDismiss = { showAccount.value = false; vm.refreshHostedReadiness() },
        onSignIn = onGoogleSignIn,
        onSignOut = onSignOut,
        onDelete = onDeleteAccount,
        onRefresh = { account?.refresh() },
        refreshing = accountTransitionBusy,
        conversationProvider = vm.conversationProvider,
        conversationRunning = vm.isRunning,
        onProviderChange = purchases?.takeIf { it.enabled }?.let {
          {
            // `showAccount` is left set so closing the purchase sheet lands back on the account
            // sheet.
            it.refresh()
            showMinutes.value = true
          }
        },
        compactPrivacy = vm.guestState.status == GuestMinuteStatus.MEMBER_TRIAL_USED,
      )
    }

    if (showMinutes.value) {
      if (purchases != null && purchases.enabled && account != null) {
        // These flows are collected only while the sheet is composed. The live `accountState` here
        // shadows the snapshot property, so the signed-in and busy values track the view model
        // directly.
        val purchaseState by purchases.state.collectAsStateWithLifecycle()
        val accountState by account.state.collectAsStateWithLifecycle()
        // Direct purchases are always sent as quantity 1. Closing the sheet refreshes the account
        // so a new balance shows up.
        MinutePurchaseSheet(
          state = purchaseState,
          signedIn = accountState.signedIn,
          onPurchase = { productID -> onBuyMinutes(productID, 1) },
          onSignIn = onGoogleSignIn,
          onRestore = purchases.let { model -> { model.restore() } },
          onClose = { showMinutes.value = false; account.refresh() },
          accountBusy = accountTransitionBusy || accountState.busy,
          onStartPurchase = onBuyMinutes,
        )
      }
    }

    // The report language picker. `key(generation)` fully rebuilds a reappearing prompt.
    reportState.value.selection?.let { selection ->
      key(reportState.value.generation) {
        // The language picker is shown only while a selection is present. A new generation
        // discards any remembered state from a previous prompt.
        ReportConversationSheet(
          excerpt = selection.excerpt,
          sourceLanguageID = selection.languageID,
          available = reportState.value.available,
          delivery = reportState.value.delivery,
          onSelect = vm::selectReportLanguage,
          onDismiss = vm::dismissReport,
          systemLanguageTag = Locale.getDefault().language,
        )
      }
    }

    // Error dialog.
    vm.error?.let { errorMessage ->
      val dismiss: () -> Unit = vm::dismissError
      val confirm: @Composable () -> Unit = { MuralAppErrorConfirm(vm) }
      // The secondary button opens key setup when a key is missing, or account
      // sign-in when the error needs an account and accounts are configured.
      val dismissButton =
        when {
          // Key setup is checked first, so it wins when both flags are set.
          vm.errorNeedsKeySetup -> {
            @Composable { MuralAppKeySetup(vm, showSettings) }
          }
          // Here `account` is the view model. The sign-in button is offered only when accounts are
          // configured. Otherwise the dialog has just the confirm button.
          vm.errorNeedsAccountSignIn && account?.configuration != null -> {
            @Composable { MuralAppAccountSignIn(vm, account, showAccount) }
          }
          else -> null
        }
      // The dialog stays up as long as `vm.error` is non-null. Dismissing it goes through
      // `dismissError`.
      AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = confirm,
        dismissButton = dismissButton,
        title = { MuralAppErrorTitle() },
        text = { MuralAppErrorText(errorMessage) },
      )
    }
  }
}
