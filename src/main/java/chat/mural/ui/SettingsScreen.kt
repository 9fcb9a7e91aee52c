/*
 * Builds the settings sheet as one Compose screen. A saved `section` string chooses which page
 * fills the LazyColumn: "main", "key", "data", "about" or "interests". Taps on the pages only flip
 * saved flags or nullable records, and the block after the Column turns those into dialogs and
 * sheets. Most actions go through `MuralViewModel`, which is read again on each recomposition.
 * Changing the conversation source takes three steps: `chooseSource` records a pending provider
 * and opens a confirmation, a LaunchedEffect starts a hosted-balance check when the pending
 * provider is hosted, and a shared integer ticket is bumped on every new choice, dismissal or
 * cancel so that older checks can be told apart from the current one.
 */
package chat.mural.ui

import android.content.Context
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogWindowProvider
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.ConversationProvider
import chat.mural.core.Passage
import chat.mural.core.ProviderFailureKind
import chat.mural.core.SessionRecord

@Composable
fun SettingsScreen(
  vm: MuralViewModel,
  onExport: () -> Unit,
  onImport: () -> Unit,
  onReviewConsent: () -> Unit,
  onAccount: (() -> Unit)? = null,
  accountLabel: String? = null,
  focusAdvanced: Boolean = false,
  onClose: () -> Unit = {}
) {
  // Holds the current page name and survives configuration changes. An unknown value gets the
  // navigation title in the header, and because the list's `when` has no branch for it, the list
  // is empty.
  var section by rememberSaveable { mutableStateOf("main") }
  val showKey = rememberSaveable { mutableStateOf(false) }
  val keyAfterSave = rememberSaveable { mutableStateOf(false) }
  val showDeleteKey = rememberSaveable { mutableStateOf(false) }
  val showDeleteAll = rememberSaveable { mutableStateOf(false) }
  val permissionDetails = rememberSaveable { mutableStateOf(false) }
  val showRevoke = rememberSaveable { mutableStateOf(false) }
  var showNotices by rememberSaveable { mutableStateOf(false) }
  val showHistory = rememberSaveable { mutableStateOf(false) }
  // This and `deleteSession` use plain `remember`, so an open transcript or delete confirmation is
  // lost on rotation, while the Boolean flags above are restored.
  var selectedSession by remember { mutableStateOf<SessionRecord?>(null) }
  var deleteSession by remember { mutableStateOf<SessionRecord?>(null) }
  val sourceDialog = rememberSaveable { mutableStateOf(false) }
  val pendingSource = rememberSaveable { mutableStateOf<ConversationProvider?>(null) }
  // These three hold the state of the hosted-balance check: the balance found so far (null while
  // unknown), whether a check is running, and the ticket. They are handed to the check and to the
  // dialog's button and body. None of them is saveable.
  val switchBalance = remember { mutableStateOf<Long?>(null) }
  val checkingSwitch = remember { mutableStateOf(false) }
  val switchTicket = remember { mutableIntStateOf(0) }
  val scope = rememberCoroutineScope()
  val listState = rememberLazyListState()
  // Keyed on `focusAdvanced`, so the jump runs on first composition and again each time the flag
  // changes to true. Index 4 counts the profile, interests, background-notice and learning-data
  // items before it. Adding or moving a main item above the chooser shifts this index.
  LaunchedEffect(focusAdvanced) {
    // Item 4 of the main section is the conversation source chooser.
    if (focusAdvanced) listState.scrollToItem(4)
  }
  val preferences = vm.archive.preferences
  val uriHandler = LocalUriHandler.current
  val context = LocalContext.current
  // `versionName` is nullable in the package info, so a missing value shows as an empty line on
  // the about page. The lookup is cached per context.
  val versionName = remember(context) { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
  // Keyed on both values, so the effect restarts whenever the dialog opens or the pending provider
  // changes, and its previous coroutine is cancelled. The ticket value is read at launch, so the
  // check gets the ticket of the choice that started it.
  LaunchedEffect(sourceDialog.value, pendingSource.value) {
    if (sourceDialog.value && pendingSource.value == ConversationProvider.HOSTED_MINUTES) {
      SwitchHostedBalanceCheck(vm, switchTicket.intValue, checkingSwitch, sourceDialog, switchTicket, pendingSource, switchBalance)(this)
    }
  }

  // Any exception from `openUri`, for example when no app can handle the link, is dropped instead
  // of crashing the screen.
  fun open(uri: String) {
    runCatching { uriHandler.openUri(uri) }
  }

  // The guards run in order: nothing happens while the view model is running or when the current
  // provider is picked again. Picking the personal key with no stored key opens KeyDialog with
  // `keyAfterSave` set and no confirmation. Otherwise the ticket is bumped and the confirmation
  // opens. Example: picking HOSTED_MINUTES sets checking to true, clears the balance, raises the
  // ticket from 3 to 4 and opens the dialog, and the LaunchedEffect then starts the check with
  // ticket 4.
  fun chooseSource(raw: String) {
    if (vm.isRunning) return
    // `raw` always comes from `provider.name` below, so `valueOf` finds a match. Any other string
    // would throw IllegalArgumentException.
    val provider = ConversationProvider.valueOf(raw)
    if (provider == vm.conversationProvider) return
    if (provider == ConversationProvider.PERSONAL_KEY && !vm.hasKey) { keyAfterSave.value = true; showKey.value = true; return }
    if (provider == ConversationProvider.HOSTED_MINUTES) { checkingSwitch.value = true; switchBalance.value = null }
    switchTicket.intValue++
    pendingSource.value = provider
    sourceDialog.value = true
  }

  Column(modifier = Modifier.fillMaxSize()) {
    // The back action returns a sub-page to "main". Only on the main page does it close the whole
    // screen, and the button label changes to match.
    SettingsSheetHeader(
      when (section) {
        "key" -> stringResource(R.string.settings_openai_key)
        "data" -> stringResource(R.string.settings_learning_data)
        "about" -> stringResource(R.string.settings_about)
        "interests" -> stringResource(R.string.settings_interests_label)
        else -> stringResource(R.string.settings_navigation_title)
      },
      { if (section == "main") onClose() else { section = "main" } },
      if (section == "main") R.string.settings_done else R.string.settings_back
    )
    // `weight(1f)` lets the list take all the height left under the header.
    LazyColumn(
      modifier = Modifier.weight(1f).testTag("settings-screen"),
      state = listState,
      contentPadding = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 28.dp),
      verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
      when (section) {
        "key" -> item {
          Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.settings_key_dialog_get_key_description), style = MaterialTheme.typography.bodyMedium, color = MuralColors.secondary)
            KeyOwnerFooterItem(vm, keyAfterSave, showKey, uriHandler, showDeleteKey, context, pendingSource, sourceDialog)(this@item)
            OutlinedButton(onClick = { open("https://platform.openai.com/docs/pricing") }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.settings_key_dialog_pricing_button)) }
            // Shown only when a key is stored but another provider is active. It opens the switch
            // confirmation directly, because the key-entry step in `chooseSource` isn't needed
            // once a key exists.
            if (vm.hasKey && vm.conversationProvider != ConversationProvider.PERSONAL_KEY) {
              OutlinedButton(onClick = { pendingSource.value = ConversationProvider.PERSONAL_KEY; sourceDialog.value = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.settings_personal_openai_title)) }
            }
          }
        }

        "data" -> item { BackupFooterItem(vm, onExport, onImport, showHistory, showDeleteAll)(this) }

        "main" -> {
          item {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
              // The artwork is clickable only when `onAccount` is given. Its empty content
              // description leaves it unlabelled for accessibility services.
              Image(
                painterResource(R.drawable.profile_settings_artwork),
                "",
                Modifier
                  .size(88.dp)
                  .clip(CircleShape)
                  .then(if (onAccount != null) Modifier.clickable(onClick = onAccount) else Modifier),
                contentScale = ContentScale.Crop
              )
              Spacer(Modifier.height(12.dp))
              Text("Mural", fontWeight = FontWeight.Bold, fontSize = 28.sp)
              if (accountLabel != null) Text(accountLabel, style = MaterialTheme.typography.bodySmall, color = MuralColors.secondary)
            }
          }
          item {
            ListItem(
              headlineContent = { Text(stringResource(R.string.settings_interests_label), fontWeight = FontWeight.Bold) },
              supportingContent = { Text(preferences.interests?.take(96) ?: stringResource(R.string.settings_not_chosen), color = MuralColors.secondary, maxLines = 1) },
              modifier = Modifier.clickable { section = "interests" }
            )
          }
          item {
            ListItem(
              headlineContent = { Text(stringResource(R.string.settings_background_notice_title), fontWeight = FontWeight.Bold) },
              supportingContent = { Text(stringResource(R.string.settings_background_notice_detail), color = MuralColors.secondary) },
              modifier = Modifier.clickable { vm.updatePreferences(preferences.copy(backgroundNoticePending = true)) }
            )
          }
          item {
            ListItem(
              headlineContent = { Text(stringResource(R.string.settings_learning_data), fontWeight = FontWeight.Bold) },
              supportingContent = { Text(stringResource(R.string.settings_export_sessions_description), color = MuralColors.secondary) },
              modifier = Modifier.clickable { section = "data" }
            )
          }
          item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
              Text(stringResource(R.string.settings_conversation_source_label), fontWeight = FontWeight.Bold)
              // One row per enum entry, in declaration order. Both the radio button and the row go
              // through `chooseSource`, so they share the same guards.
              ConversationProvider.entries.forEach { provider ->
                ListItem(
                  headlineContent = { Text(stringResource(provider.nameRes)) },
                  supportingContent = { Text(stringResource(provider.detailRes), color = MuralColors.secondary) },
                  trailingContent = { RadioButton(selected = provider == vm.conversationProvider, onClick = { chooseSource(provider.name) }) },
                  modifier = Modifier.clickable { chooseSource(provider.name) }
                )
              }
              // Reads the archive again instead of using `preferences`, and shows a line only when
              // a provider issue is recorded.
              vm.archive.preferences.providerIssue?.let { Text(issueLabel(it, context), style = MaterialTheme.typography.bodySmall, color = MuralColors.secondary) }
              OutlinedButton(onClick = { section = "key" }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.settings_manage_key_label)) }
            }
          }
          item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
              ListItem(
                headlineContent = { Text(stringResource(R.string.settings_leave_review_title), fontWeight = FontWeight.Bold) },
                supportingContent = { Text(stringResource(R.string.settings_leave_review_description), color = MuralColors.secondary) },
                modifier = Modifier.clickable { runCatching { uriHandler.openUri("market://details?id=chat.mural&showAllReviews=true") }.recoverCatching { uriHandler.openUri("https://play.google.com/store/apps/details?id=chat.mural&showAllReviews=true") } }
              )
              ListItem(
                headlineContent = { Text(stringResource(R.string.settings_about), fontWeight = FontWeight.Bold) },
                modifier = Modifier.clickable { section = "about" }
              )
            }
          }
        }

        "about" -> item {
          Column(Modifier.fillMaxWidth().testTag("settings-about-detail"), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.settings_about_footer_thanks), style = MaterialTheme.typography.bodyMedium, color = MuralColors.secondary)
            OutlinedButton(onClick = { open("https://www.gnu.org/licenses/gpl-3.0.html") }, Modifier.fillMaxWidth()) { Text("GNU GPL v3") }
            OutlinedButton(onClick = { open("https://code.example/mural") }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.settings_source_code)) }
            OutlinedButton(onClick = { permissionDetails.value = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.settings_ai_permission_title)) }
            OutlinedButton(onClick = { showNotices = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.setup_open_source_notices)) }
            Text(versionName, color = MuralColors.secondary, style = MaterialTheme.typography.bodySmall)
          }
        }

        "interests" -> item {
          // Every keystroke writes a full preferences copy through the view model. No trimming or
          // length limit is applied here.
          MuralTextField(preferences.interests.orEmpty(), { vm.updatePreferences(preferences.copy(interests = it)) }, minLines = 3, maxLines = 9)
        }
      }
    }
  }
  // Both dismissal paths bump the ticket before closing, so any balance check still running
  // belongs to an older ticket.
  if (sourceDialog.value) {
    AlertDialog(
      onDismissRequest = { switchTicket.intValue++; sourceDialog.value = false },
      confirmButton = { SettingsScreenSourceButton(pendingSource, vm, sourceDialog, scope, switchTicket, checkingSwitch, switchBalance) },
      dismissButton = { MuralTextButton({ switchTicket.intValue++; sourceDialog.value = false }) { Text(stringResource(R.string.common_cancel)) } },
      title = { Text(stringResource(if (pendingSource.value == ConversationProvider.HOSTED_MINUTES) R.string.settings_switch_hosted_title else R.string.settings_switch_key_title)) },
      text = { SettingsScreenColumnContent(scope, vm, sourceDialog, pendingSource, checkingSwitch, switchBalance, switchTicket) }
    )
  }
  // `keyAfterSave` decides whether `saveKey` is told to switch to the key right away. It is true
  // only when the dialog was opened from `chooseSource`.
  if (showKey.value) KeyDialog(vm, keyAfterSave.value) { showKey.value = false }
  if (showNotices) NoticesDialog({ showNotices = false })
  if (showHistory.value) {
    SettingsHistorySheet(
      vm = vm,
      onDismiss = { showHistory.value = false },
      onSelect = { selectedSession = it },
      onDelete = { deleteSession = it }
    )
  }
  // The confirm button is built by `SettingsScreenAiConsentButton`, which receives the revoke flag
  // and the review callback. The dismiss button only closes the dialog.
  if (permissionDetails.value) {
    AlertDialog(
      onDismissRequest = { permissionDetails.value = false },
      confirmButton = { SettingsScreenAiConsentButton(preferences, vm, permissionDetails, showRevoke, onReviewConsent)() },
      dismissButton = { MuralTextButton({ permissionDetails.value = false }) { Text(stringResource(R.string.settings_done)) } },
      title = { Text(stringResource(R.string.settings_ai_permission_title)) },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
          // Only consent version 1 counts as accepted. Null, which revoking stores, or any other
          // number shows the not-accepted text.
          Text(
            stringResource(if (preferences.aiConsentVersion == 1) R.string.settings_ai_consent_accepted else R.string.settings_ai_consent_not_accepted),
            style = MaterialTheme.typography.titleSmall
          )
          Text(stringResource(R.string.settings_ai_permission_summary), color = MuralColors.secondary)
        }
      }
    )
  }
  // Each confirm callback runs its view-model action first and then clears its own flag.
  // Cancelling or tapping outside only clears the flag.
  if (showDeleteKey.value) ConfirmDialog(stringResource(R.string.settings_delete_key_confirm_title), stringResource(R.string.settings_delete_key_confirm_message), stringResource(R.string.common_delete), { vm.deleteKey(); showDeleteKey.value = false }, { showDeleteKey.value = false })
  if (showDeleteAll.value) ConfirmDialog(stringResource(R.string.settings_delete_all_confirm_title), stringResource(R.string.settings_delete_all_confirm_message), stringResource(R.string.settings_delete_all_confirm_button), { vm.deleteLearningData(); showDeleteAll.value = false }, { showDeleteAll.value = false })
  if (showRevoke.value) ConfirmDialog(stringResource(R.string.settings_revoke_consent_confirm_title), stringResource(R.string.settings_revoke_consent_confirm_message), stringResource(R.string.settings_revoke_consent_button), { vm.updatePreferences(vm.archive.preferences.copy(aiConsentVersion = null)); showRevoke.value = false }, { showRevoke.value = false })
  deleteSession?.let { session -> ConfirmDialog(stringResource(R.string.history_delete_session_confirm_title), session.title, stringResource(R.string.common_delete), { vm.deleteSession(session.id); deleteSession = null }, { deleteSession = null }) }
  selectedSession?.let { session -> TranscriptDialog(vm, session) { selectedSession = null } }
}

/**
 * Maps each known failure kind to its message. The `else` branch covers every other kind with a
 * generic message.
 */
internal fun issueLabel(kind: ProviderFailureKind, context: Context) = context.getString(when(kind){ProviderFailureKind.creditExhausted->R.string.settings_issue_credit;ProviderFailureKind.spendLimit->R.string.settings_issue_spend;ProviderFailureKind.usageLimit->R.string.settings_issue_usage;ProviderFailureKind.quota->R.string.settings_issue_quota;ProviderFailureKind.authentication->R.string.settings_issue_key;else->R.string.settings_issue_other})

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsHistorySheet(vm: MuralViewModel, onDismiss: () -> Unit, onSelect: (SessionRecord) -> Unit, onDelete: (SessionRecord) -> Unit) {
  // Skipping the partial state makes the sheet open fully expanded in one step.
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = MuralColors.cream) {
    // The sheet's content is capped at 90% of the available height, and the list takes whatever
    // space the header leaves.
    Column(Modifier.fillMaxHeight(0.9f)) {
      SettingsSheetHeader(stringResource(R.string.history_section_title), onDismiss)
      LazyColumn(
        Modifier.weight(1f).testTag("settings-history-list"),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
      ) {
        // When the archive is empty, only this placeholder is added, because `items` with a size
        // of 0 adds nothing.
        if (vm.archive.sessions.isEmpty()) item { Text(stringResource(R.string.history_empty_title)) }
        // Sessions are listed newest first. Using id as the item key requires ids to be unique in
        // the list, because LazyColumn throws on duplicate keys.
        val sessions = vm.archive.sessions.sortedWith(SettingsHistoryNewestFirst())
        // The key and content type lambdas index into the same sorted list as the content, so each
        // row keeps its key and slot when sessions are added or removed.
        items(sessions.size, SettingsHistoryItemKey({ it.id }, sessions), SettingsHistoryItemContentType(SettingsHistoryNoContentType, sessions)) { SettingsHistoryItem(sessions, onSelect, vm, onDelete)(this, it) }
      }
    }
  }
}

@Composable
private fun KeyDialog(vm: MuralViewModel, useAfterSave: Boolean, onDismiss: () -> Unit) {
  // Plain `remember` keeps the typed key out of saved instance state. Every close path (outside
  // tap, cancel, save) clears it.
  var key by remember { mutableStateOf("") }
  Dialog(onDismissRequest = { key = ""; onDismiss() }) {
    val view = LocalView.current
    // Keep the typed key out of screenshots and the recents preview while the dialog is open.
    DisposableEffect(view) {
      // The parent of a Dialog's view exposes the dialog's own window, so the flag is set there
      // and not on the activity. If no such window is found, each step does nothing.
      val window = (view.parent as? DialogWindowProvider)?.window
      // Infix `and` binds tighter than `!=`, so this tests whether the secure bit was already set
      // before this effect added it.
      val alreadySecure = (window?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_SECURE != 0
      window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
      // The flag is removed on dispose only if this effect was the one that set it, so a window
      // that was secure before stays secure.
      onDispose { if (!alreadySecure) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
    Surface(shape = RoundedCornerShape(28.dp), color = MuralColors.surface) {
      Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.settings_openai_key), style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
          value = key,
          onValueChange = { key = it },
          modifier = Modifier.fillMaxWidth().testTag("openai-key-field"),
          label = { Text(stringResource(R.string.settings_key_dialog_field_label)) },
          singleLine = true
        )
        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
          MuralTextButton({ key = ""; onDismiss() }) { Text(stringResource(R.string.common_cancel)) }
          // Save is enabled only for non-blank input. The key is passed as typed, without
          // trimming, and is cleared right after.
          MuralTextButton({ vm.saveKey(key, useAfterSave); key = ""; onDismiss() }, enabled = key.isNotBlank()) { Text(stringResource(R.string.common_save)) }
        }
        Text(stringResource(R.string.settings_key_dialog_privacy_note), style = MaterialTheme.typography.bodySmall)
      }
    }
  }
}

/**
 * The confirm callback has to close the dialog itself. Only the cancel button and outside taps
 * call `onDismiss`.
 */
@Composable
private fun ConfirmDialog(title: String, message: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) { AlertDialog(onDismissRequest = onDismiss, confirmButton = { MuralTextButton(onConfirm) { Text(confirm) } }, dismissButton = { MuralTextButton(onDismiss) { Text(stringResource(R.string.common_cancel)) } }, title = { Text(title) }, text = { Text(message) }) }

@Composable
fun TranscriptDialog(vm: MuralViewModel, session: SessionRecord, onDismiss: () -> Unit) {
  val correcting = remember { mutableStateOf<Passage?>(null) }
  // Looks up the newest copy of the session: first the archived record with the same id, then the
  // view model's current session if its id matches, and last the snapshot passed in. This lets a
  // correction show up while the dialog is still open.
  val liveSession = vm.archive.sessions.firstOrNull { it.id == session.id } ?: vm.session?.takeIf { it.id == session.id } ?: session
  Dialog(onDismissRequest = onDismiss) {
    Surface(shape = RoundedCornerShape(28.dp), color = MuralColors.surface) {
      TranscriptDialogContent(liveSession, vm, onDismiss, correcting)
    }
  }
  // The correction dialog is drawn next to the transcript dialog, not inside it. Saving sends the
  // session and passage ids with the new text, then clears `correcting`.
  correcting.value?.let { passage -> CorrectionDialog(passage, { text -> vm.correctPassage(liveSession.id, passage.id, text); correcting.value = null }) { correcting.value = null } }
}

@Composable
private fun CorrectionDialog(passage: Passage, onSave: (String) -> Unit, onDismiss: () -> Unit) {
  // Keyed by passage id, so opening a different passage starts from that passage's text, while
  // edits to the same passage survive a configuration change.
  var text by rememberSaveable(passage.id) { mutableStateOf(passage.text) }
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { Button(onClick = { onSave(text.trim()) }, enabled = text.isNotBlank()) { Text(stringResource(R.string.common_save)) } },
    dismissButton = { MuralTextButton(onDismiss) { Text(stringResource(R.string.common_cancel)) } },
    title = { Text(stringResource(R.string.history_details_correct)) },
    text = { MuralTextField(text, { text = it.take(10000) }, minLines = 3, maxLines = 9) }
  )
}
