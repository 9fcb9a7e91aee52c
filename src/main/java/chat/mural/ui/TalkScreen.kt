/*
 * Builds the talk screen. It shows the latest assistant passage as a tappable caption that scrolls
 * itself, an optional translated meaning, the status, notices and round action buttons, and opens
 * sheets for continuing a conversation, typing a reply, looking up a word and viewing the
 * transcript. TalkScreen owns the sheet flags and lookup strings and passes them, with setters,
 * into TalkScreenContent, which raises changes only through callbacks. The sheets are drawn after
 * the content so they sit on top of it. FollowCaption returns a modifier that keeps each caption's
 * follow state in a view-model property, and passageScroll adds the edge fades and the scrolling
 * itself.
 */
package chat.mural.ui

import android.animation.ValueAnimator
import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.CaptionFollowing
import chat.mural.core.Passage
import chat.mural.core.SessionRecord
import chat.mural.core.Speaker
import kotlinx.coroutines.delay

/**
 * Sheet flags and the lookup strings use rememberSaveable, so they survive a configuration change.
 * transcriptRecord uses plain remember, so an open transcript dialog is dropped when the activity
 * is recreated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TalkScreen(
    vm: MuralViewModel,
    onReviewIssue: () -> Unit = {},
    onOpenAccount: () -> Unit = {},
    message: String?,
    onMicrophone: () -> Unit,
    onOpenAppSettings: (() -> Unit)?,
    onSendTyped: (String) -> Unit,
    onLookup: (String, String) -> Unit,
    onHelp: () -> Unit,
) {
    var typedReply by rememberSaveable { mutableStateOf(false) }
    var continuationSheet by rememberSaveable { mutableStateOf(false) }

    // This effect reruns when the continuation flag or the session id changes. It only ever opens
    // the sheet, and never closes it. Once the user dismisses the sheet, it stays closed until one
    // of these keys changes again.
    LaunchedEffect(vm.hasContinuation, vm.session?.id) {
        if (vm.hasContinuation && !vm.isRunning) {
            continuationSheet = true
        }
    }

    var lookingUp by rememberSaveable { mutableStateOf(false) }
    var lookupWord by rememberSaveable { mutableStateOf("") }
    var lookupTranslation by rememberSaveable { mutableStateOf("") }
    var transcriptRecord by remember { mutableStateOf<SessionRecord?>(null) }

    // This is null when there is no session or no assistant passage yet.
    val currentPassage = vm.session?.passages?.lastOrNull { it.speaker == Speaker.assistant }
    val passageText = currentPassage?.text
    // The greeting is shown when the text is null or blank. passageText keeps the raw value, so a
    // blank passage still counts as present in the `passageText != null` checks below.
    val visibleTarget = passageText?.takeIf { it.isNotBlank() } ?: vm.language.greeting
    // The two transitional states show the progress bar and disable the plain microphone start.
    val connectionChanging = vm.state == "connecting" || vm.state == "closing"
    // Keying the ScrollState on the passage id gives every new passage a fresh scroll at the top.
    // The meaning scroll also resets when the meaning language changes.
    val targetScroll = remember(currentPassage?.id) { ScrollState(0) }
    val meaningScroll = remember(currentPassage?.id, vm.archive.preferences.meaningLanguage) { ScrollState(0) }
    val captionMeasurer = rememberTextMeasurer()
    // FollowCaption is called once per caption. Each call writes to its own view-model property,
    // so interrupting one caption leaves the other following.
    val targetCaption = FollowCaption(
        state = targetScroll,
        passageID = currentPassage?.id,
        following = vm.targetCaptionFollowing,
        onFollowingChanged = { vm.targetCaptionFollowing = it },
    )
    val meaningCaption = FollowCaption(
        state = meaningScroll,
        passageID = currentPassage?.id,
        following = vm.meaningCaptionFollowing,
        onFollowingChanged = { vm.meaningCaptionFollowing = it },
    )

    // BoxWithConstraints supplies the maxHeight and maxWidth that the content uses for its compact
    // layout and its caption-fit measurement.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .testTag("talk-screen"),
    ) {
        TalkScreenContent(
            model = vm,
            visibleTarget = visibleTarget,
            passageText = passageText,
            currentPassage = currentPassage,
            captionMeasurer = captionMeasurer,
            onReviewIssue = onReviewIssue,
            message = message,
            targetScroll = targetScroll,
            targetCaption = targetCaption,
            meaningScroll = meaningScroll,
            meaningCaption = meaningCaption,
            lookupWord = lookupWord,
            onLookupWordChange = { lookupWord = it },
            lookupTranslation = lookupTranslation,
            onLookupTranslationChange = { lookupTranslation = it },
            lookingUp = lookingUp,
            onLookingUpChange = { lookingUp = it },
            onLookup = onLookup,
            transcriptRecord = transcriptRecord,
            onTranscriptRecordChange = { transcriptRecord = it },
            connectionChanging = connectionChanging,
            continuationSheet = continuationSheet,
            onContinuationSheetChange = { continuationSheet = it },
            onMicrophone = onMicrophone,
            typedReply = typedReply,
            onTypedReplyChange = { typedReply = it },
            onHelp = onHelp,
            onOpenAppSettings = onOpenAppSettings,
        )
    }

    // The flag alone is not enough to show the sheet. If a continuation disappears or a session
    // starts while the flag is still true, the sheet hides without resetting the flag.
    if (continuationSheet && vm.hasContinuation && !vm.isRunning) {
        ModalBottomSheet(
            onDismissRequest = { continuationSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = MuralColors.cream,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp)
                    .testTag("conversation-continuation-sheet"),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.talk_continue_sheet_title),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    MuralTextButton(
                        onClick = { continuationSheet = false },
                    ) { TalkContinueSheetCloseLabel() }
                }
                Text(
                    vm.notice ?: stringResource(R.string.notice_continue_settling),
                    color = MuralColors.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The sheet is closed before either navigation. The button stays enabled when
                // minutes are needed, even if the continuation is not ready, so the account screen
                // remains reachable.
                Button(
                    onClick = {
                        continuationSheet = false
                        if (vm.continuationNeedsMinutes) {
                            onOpenAccount()
                        } else {
                            onMicrophone()
                        }
                    },
                    enabled = vm.continuationReady || vm.continuationNeedsMinutes,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MuralColors.orange,
                        contentColor = MuralColors.ink,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                ) { ContinueButtonLabel(vm) }
                // This closes the sheet and then discards the continuation by resetting the
                // conversation.
                MuralTextButton(
                    onClick = {
                        continuationSheet = false
                        vm.resetConversation()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { TalkContinueSheetResetLabel() }
            }
        }
    }

    // The sheet closes itself through onDismiss once the sent-reply counter rises past its
    // starting value.
    if (typedReply) {
        TypedReplySheet(
            languageName = vm.language.name,
            working = vm.working,
            error = vm.typedReplyError,
            completedSends = vm.typedRepliesSent,
            onSend = onSendTyped,
            onOpen = {
                vm.clearTypedReplyError()
                vm.noteTypingActivity()
            },
            onTyped = vm::noteTypingActivity,
            onDismiss = { typedReply = false },
        )
    }
    // Dismissing clears the model's lookup and the local word. The translation is not cleared
    // here, because the next word tap overwrites it before the sheet opens again.
    if (lookingUp) {
        WordLookupSheet(
            word = lookupWord,
            translation = lookupTranslation,
            languageId = vm.language.id,
            result = vm.lookupResult,
            error = vm.lookupError,
            loading = vm.lookupLoading,
            onDismiss = {
                vm.clearLookup()
                lookingUp = false
                lookupWord = ""
            },
        )
    }
    // The dialog is shown while a record is set, and its close callback clears the record.
    transcriptRecord?.let {
        TranscriptDialog(vm, it) { transcriptRecord = null }
    }
}

/**
 * The RowScope receiver means this can only be called inside a row scope, such as a button's
 * content.
 */
@Composable
internal fun RowScope.TalkContinueSheetCloseLabel() {
    Text(stringResource(R.string.common_close))
}

/**
 * Like the close label, this needs a RowScope receiver.
 */
@Composable
internal fun RowScope.TalkContinueSheetResetLabel() {
    Text(stringResource(R.string.talk_new_conversation_button))
}

/**
 * The talk page: title, status, the caption with its word links, the meaning caption, notices and
 * the round actions.
 */
@Composable
private fun BoxWithConstraintsScope.TalkScreenContent(
    model: MuralViewModel,
    visibleTarget: String,
    passageText: String?,
    currentPassage: Passage?,
    captionMeasurer: TextMeasurer,
    onReviewIssue: () -> Unit,
    message: String?,
    targetScroll: ScrollState,
    targetCaption: Modifier,
    meaningScroll: ScrollState,
    meaningCaption: Modifier,
    lookupWord: String,
    onLookupWordChange: (String) -> Unit,
    lookupTranslation: String,
    onLookupTranslationChange: (String) -> Unit,
    lookingUp: Boolean,
    onLookingUpChange: (Boolean) -> Unit,
    onLookup: (String, String) -> Unit,
    transcriptRecord: SessionRecord?,
    onTranscriptRecordChange: (SessionRecord?) -> Unit,
    connectionChanging: Boolean,
    continuationSheet: Boolean,
    onContinuationSheetChange: (Boolean) -> Unit,
    onMicrophone: () -> Unit,
    typedReply: Boolean,
    onTypedReplyChange: (Boolean) -> Unit,
    onHelp: () -> Unit,
    onOpenAppSettings: (() -> Unit)?,
) {
    // Below 620 dp of height, the screen uses the smaller headline style and tighter padding and
    // spacing.
    val compact = maxHeight < 620.dp
    val density = LocalDensity.current
    // The caption drops to a smaller style when it would take more than 40% of the height.
    val large = if (compact) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.headlineLarge
    // This subtracts the Column's 24 dp horizontal padding on each side. For example, a 360 dp
    // width at density 2 gives 312 dp, which is 624 px. A negative result is clamped to 0.
    val widthPx = with(density) { (maxWidth - 48.dp).roundToPx().coerceAtLeast(0) }
    // The caption is measured in the large style. For example, at a maxHeight of 700 dp the limit
    // is 280 dp, and any caption taller than that falls back to titleLarge.
    val fits = captionMeasurer.measure(visibleTarget, large, constraints = Constraints(maxWidth = widthPx)).size.height <=
        with(density) { (maxHeight * 0.4f).toPx() }
    // The meaning text is capped at a fifth of the height, and anything longer scrolls within that
    // cap.
    val meaningHeight = maxHeight * 0.2f
    // This is true only if some fragment of the current passage has its meaning visible. With no
    // passage, it is false.
    val meaningShown = currentPassage?.fragments?.any { it.meaningVisible } == true
    // The conversation reads as written while the learner's last reply was typed.
    val writing = model.session?.fragments?.lastOrNull { it.speaker == Speaker.user }?.typed == true
    // The transcript opens on the running session, or else on the newest saved one.
    val transcript = model.session ?: model.archive.sessions.maxByOrNull { it.startedAt }
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = if (compact) 8.dp else 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
    ) {
        // TalkTitle returns something callable, and it is invoked immediately.
        TalkTitle(model, compact)()
        // voiceEnabled is passed as the inverse of writing, so an active session whose last reply
        // was typed shows the written status instead of listening.
        Text(
            statusText(model.state, false, !writing),
            Modifier.testTag("talk-status"),
            color = MuralColors.secondary,
            style = MaterialTheme.typography.labelLarge,
        )
        if (connectionChanging) LinearProgressIndicator(Modifier.fillMaxWidth(0.4f), color = MuralColors.orange)
        // On a word tap, the handler stores the word, seeds the translation with the current
        // meaning text (or an empty string), opens the sheet, and then requests the lookup. The
        // context sent is the raw passage text, or the greeting when there is no passage.
        Text(
            captionLinks(visibleTarget, model.language.id) { word ->
                onLookupWordChange(word)
                onLookupTranslationChange(model.meaningText.orEmpty())
                onLookingUpChange(true)
                onLookup(word, passageText ?: visibleTarget)
            },
            Modifier.weight(1f).fillMaxWidth().then(targetCaption).passageScroll(targetScroll).testTag("talk-caption"),
            style = if (fits) large else MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        // Pinyin help appears only for the language id "zh" and only when a passage exists.
        if (passageText != null && model.language.id == "zh") PinyinHelp(passageText)
        if (passageText != null && meaningShown) {
            val error = model.meaningError
            // An error takes priority over the text. A null or empty meaning shows the loading
            // text. Only real text gets the capped, followed, scrollable view.
            when {
                error != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(error, Modifier.weight(1f, fill = false).testTag("talk-meaning-error"), color = MuralColors.secondary)
                    // A caption too long to translate stays too long, so it gets no retry.
                    if (error != stringResource(R.string.talk_meaning_too_long)) {
                        // The action is remembered per model, so the click handler object stays
                        // the same across recompositions.
                        MuralTextButton(remember(model) { RetryMeaningAction(model) }) { Text(stringResource(R.string.talk_retry_meaning_button)) }
                    }
                }
                model.meaningText.isNullOrEmpty() -> Text(stringResource(R.string.talk_meaning_loading), color = MuralColors.secondary)
                else -> Text(
                    model.meaningText.orEmpty(),
                    Modifier.fillMaxWidth().heightIn(max = meaningHeight).then(meaningCaption).passageScroll(meaningScroll)
                        .testTag("talk-meaning"),
                    color = MuralColors.inkSoft,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The model's notice appears on its own, separately from the message passed in by the
        // caller.
        model.notice?.let { Text(it, Modifier.testTag("talk-notice"), color = MuralColors.secondary, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center) }
        // The settings button appears only when there is a message and the caller supplied a way
        // to open settings.
        message?.let {
            Text(it, color = MuralColors.secondary, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            onOpenAppSettings?.let { open -> MuralTextButton(open) { Text(stringResource(R.string.talk_open_phone_settings)) } }
        }
        // The review button appears only while the model reports a provider issue.
        if (model.providerIssue != null) MuralTextButton(onReviewIssue) { TalkReviewIssueContent() }
        // Help and typed replies go to the running conversation.
        if (model.state == "active") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MuralTextButton(onHelp, Modifier.testTag("talk-help")) { TalkHelpButtonContent() }
                MuralTextButton({ onTypedReplyChange(true) }, Modifier.testTag("talk-type")) { TalkTypeButtonContent() }
            }
        }
        // The middle action depends on state. While a session runs, it ends the conversation,
        // enabled only once the state is "active". Otherwise, an existing continuation opens the
        // sheet instead of starting fresh. Failing both, it starts the microphone, disabled during
        // connecting or closing.
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            // This is disabled only when there is neither a running session nor any saved session.
            RoundAction(MuralSymbol.Transcript, stringResource(R.string.talk_transcript_label), enabled = transcript != null) {
                onTranscriptRecordChange(transcript)
            }
            when {
                model.isRunning -> RoundAction(MuralSymbol.End, stringResource(R.string.talk_end_label), enabled = model.state == "active") {
                    model.endConversation()
                }
                model.hasContinuation -> RoundAction(MuralSymbol.Mic, stringResource(R.string.talk_continue_conversation_button)) {
                    onContinuationSheetChange(true)
                }
                else -> RoundAction(MuralSymbol.Mic, stringResource(R.string.talk_mic_start_desc), enabled = !connectionChanging, onClick = onMicrophone)
            }
            // The toggle's selected state mirrors meaningShown, and it is disabled until a passage
            // exists.
            RoundAction(
                MuralSymbol.Captions,
                stringResource(R.string.talk_meaning_label),
                selected = meaningShown,
                enabled = passageText != null,
                onClick = remember(model) { ToggleMeaningAction(model) },
            )
        }
    }
}

/**
 * Keeps a caption scrolled along while it is followed. A user scroll
 * interrupts following; with touch exploration on, no automatic scrolling
 * happens.
 */
@Composable
fun FollowCaption(
    state: ScrollState,
    passageID: String?,
    following: CaptionFollowing,
    onFollowingChanged: (CaptionFollowing) -> Unit,
): Modifier {
    // rememberUpdatedState lets the long-lived nested scroll connection, the drag collector and
    // the follow loop read the newest follow value without being restarted on every change.
    val currentFollowing = rememberUpdatedState(following)
    val density = LocalDensity.current
    // Scroll offsets are converted from pixels to dp before calling nextOffset, and the result is
    // converted back. For example, at density 2.5, a value of 250 px becomes 100.
    val accessibilityDensity = density.density
    val context = LocalContext.current
    // The service is looked up once per context.
    val accessibilityManager = remember(context) {
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    }
    // This starts from the current setting. The listener below keeps it updated, so the follow
    // loop restarts when touch exploration is turned on or off.
    val touchExplorationEnabled = remember(accessibilityManager) {
        mutableStateOf(accessibilityManager.isTouchExplorationEnabled)
    }
    // The listener is registered per manager and removed on dispose, so it does not outlive this
    // composition.
    DisposableEffect(accessibilityManager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener {
            touchExplorationEnabled.value = it
        }
        accessibilityManager.addTouchExplorationStateChangeListener(listener)
        onDispose {
            accessibilityManager.removeTouchExplorationStateChangeListener(listener)
        }
    }
    // This is read here because stringResource is composable and cannot be called inside the
    // semantics block.
    val scrollingPaused = stringResource(R.string.talk_caption_scrolling_paused)

    // This applies receive for the current passage before interrupt, then hands the result to the
    // caller's setter, which stores it on the view model.
    fun interrupt() {
        onFollowingChanged(
            currentFollowing.value
                .receive(passageID)
                .interrupt(),
        )
    }

    // The connection is remembered per passage, so the passage it captures through interrupt
    // matches the one on screen. It returns Offset.Zero and consumes nothing, so the caption still
    // scrolls by the full amount.
    val connection = remember(passageID) {
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                if (source == NestedScrollSource.UserInput && available.y != 0f) {
                    interrupt()
                }
                return Offset.Zero
            }
        }
    }

    // When the state or passage changes, this first registers the passage with the follow state.
    // It then watches the scroll's interactions for the lifetime of these keys, interrupting as
    // soon as a drag begins, before any scroll delta arrives.
    LaunchedEffect(state, passageID) {
        onFollowingChanged(currentFollowing.value.receive(passageID))
        state.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Start) {
                interrupt()
            }
        }
    }

    // The loop restarts whenever interruption or touch exploration changes. It returns without
    // scrolling when there is no passage, following was interrupted, or touch exploration is on.
    // The interruption check uses the parameter, while each step reads the updated value.
    LaunchedEffect(state, passageID, following.interrupted, touchExplorationEnabled.value) {
        if (passageID == null || following.interrupted || touchExplorationEnabled.value) return@LaunchedEffect

        // Wait before following starts, then step every 50 ms.
        delay(900)
        while (true) {
            // The fourth argument is true when system animations are off, since
            // ValueAnimator.areAnimatorsEnabled then returns false.
            val nextPosition = currentFollowing.value.nextOffset(
                state.value.toDouble() / accessibilityDensity,
                state.maxValue.toDouble() / accessibilityDensity,
                0.05,
                !ValueAnimator.areAnimatorsEnabled(),
            ) * accessibilityDensity
            // The caption only ever moves forward. For example, at a value of 400 px, a result of
            // 399.6 is ignored, while 402.8 scrolls to 402 because toInt truncates.
            if (nextPosition > state.value) {
                state.scrollTo(nextPosition.toInt())
            }
            delay(50)
        }
    }

    // The returned modifier announces the paused state to accessibility services while following
    // is interrupted, and an empty description otherwise.
    return Modifier
        .nestedScroll(connection)
        .semantics(mergeDescendants = false) {
            stateDescription = if (following.interrupted) {
                scrollingPaused
            } else {
                ""
            }
        }
}

/**
 * The label doubles as the button's content description. It fades to 45% alpha when disabled, and
 * a selected action uses the butter container and the active look.
 */
@Composable
private fun RoundAction(
    symbol: MuralSymbol,
    label: String,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SoftRoundButton(
            symbol = symbol,
            contentDescription = label,
            onClick = onClick,
            containerColor = if (selected) {
                MuralColors.butter.copy(alpha = 0.70f)
            } else {
                Color.White.copy(alpha = 0.72f)
            },
            enabled = enabled,
            active = selected,
        )
        Text(
            text = label,
            color = MuralColors.ink.copy(alpha = if (enabled) 1f else 0.45f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * A bottom sheet for typing a reply. It closes itself once the caller's completed-send counter
 * rises, and it shows the caller's error and working state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TypedReplySheet(
    languageName: String,
    working: Boolean,
    onSend: (String) -> Unit,
    onDismiss: () -> Unit,
    error: String? = null,
    completedSends: Int = 0,
    onOpen: () -> Unit = {},
    onTyped: () -> Unit = {},
) {
    // Sends counted when the sheet first appeared; a later send closes it.
    val initialSends = rememberSaveable { completedSends }
    // When an error appears, this brings whatever the content attaches this requester to into
    // view.
    val sendIntoView = remember { BringIntoViewRequester() }
    LaunchedEffect(error) {
        if (error != null) {
            sendIntoView.bringIntoView()
        }
    }
    // This runs once each time the sheet enters composition.
    LaunchedEffect(Unit) {
        onOpen()
    }
    // For example, if three sends had completed when the sheet opened, it closes when the count
    // reaches four. The baseline is saveable, so after a rotation it does not close on an old
    // send.
    LaunchedEffect(completedSends) {
        if (completedSends > initialSends) {
            onDismiss()
        }
    }
    // The draft text is saveable, so it survives a configuration change.
    val reply = rememberSaveable { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    val focusRequested = remember { mutableStateOf(false) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MuralColors.cream,
    ) {
        // The content call returns a function taking the sheet's column scope, and it is applied
        // immediately with this.
        TypedReplySheetContent(
            languageName, focusRequester, reply, onTyped, error, working, sendIntoView, onSend, onDismiss, focusRequested,
        )(this)
        // This effect runs after the sheet content has been composed, so the focus requester is
        // already attached. The plain remember flag means focus is requested again after
        // recreation.
        LaunchedEffect(Unit) {
            if (!focusRequested.value) {
                focusRequested.value = true
                focusRequester.requestFocus()
            }
        }
    }
}

/**
 * An unknown state falls back to idle. While active, the written status wins over the inactivity
 * warning, which in turn wins over the muted and listening statuses.
 */
@Composable
private fun statusText(
    state: String,
    prosodyMuted: Boolean,
    voiceEnabled: Boolean,
    inactivityWarningSeconds: Int? = null,
): String = when (state) {
    "connecting" -> stringResource(R.string.talk_status_connecting)
    "active" -> if (!voiceEnabled) {
        stringResource(R.string.talk_status_written)
    } else if (inactivityWarningSeconds != null) {
        stringResource(R.string.talk_inactivity_warning, inactivityWarningSeconds)
    } else {
        when {
            prosodyMuted -> stringResource(R.string.talk_status_muted)
            else -> stringResource(R.string.talk_status_listening)
        }
    }
    "closing" -> stringResource(R.string.talk_status_closing)
    "ended" -> stringResource(R.string.talk_status_ended)
    "failed" -> stringResource(R.string.talk_status_failed)
    else -> stringResource(R.string.talk_status_idle)
}

/**
 * Offscreen compositing lets the DstIn gradient mask only this layer's pixels rather than whatever
 * lies behind it. Because verticalScroll comes last, the fade is drawn over the fixed viewport and
 * not over the moving content.
 */
private fun Modifier.passageScroll(state: ScrollState): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        drawContent()
        // Fades appear only when the content overflows. The top fades once the content is scrolled
        // down, and the bottom fades while more content lies below.
        if (state.maxValue > 0 && size.height > 0f) {
            // At density 2, 10 dp is 20 px. A 100 px viewport gives 0.2, which is capped to 0.15,
            // while a 400 px viewport gives 0.05.
            val fadeRatio = minOf(10.dp.toPx() / size.height, 0.15f)
            drawRect(
                brush = Brush.verticalGradient(
                    0f to if (state.value > 0) Color.Transparent else Color.Black,
                    fadeRatio to Color.Black,
                    1f - fadeRatio to Color.Black,
                    1f to if (state.value < state.maxValue) Color.Transparent else Color.Black,
                ),
                blendMode = BlendMode.DstIn,
            )
        }
    }
    .verticalScroll(state)
