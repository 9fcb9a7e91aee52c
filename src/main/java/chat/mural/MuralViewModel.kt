/*
 * Runs the app's screens from one view model: it loads the learning snapshot and key at start,
 * runs voice conversations over LiveTransport with either the personal OpenAI key or hosted
 * minutes, and queues every change for a single IO writer. Transport events reach receive and grow
 * the current SessionRecord; finishSession saves it, sets a continuation when hosted time ran out,
 * and sends its last learner passage to assessment. Hosted conversations hold a lease owned by a
 * member or guest account; HostedBindings tracks them and reconcileHostedSessions closes those
 * that ended. Meaning, lookup, help, topic and assessment requests go through a conversation's
 * lease when it has one, else the key.
 */
package chat.mural

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import chat.mural.core.AccountFailure
import chat.mural.core.AccountSession
import chat.mural.core.AccountState
import chat.mural.core.Assessment
import chat.mural.core.CaptionFollowing
import chat.mural.core.CloudAction
import chat.mural.core.ConversationContinuationCheckpoint
import chat.mural.core.ConversationHistory
import chat.mural.core.ConversationProvider
import chat.mural.core.ConversationTheme
import chat.mural.core.FinalAssessmentQueue
import chat.mural.core.FinalAssessmentResult
import chat.mural.core.Fragment
import chat.mural.core.GuestMinuteController
import chat.mural.core.GuestMinuteState
import chat.mural.core.HostedHelperRetry
import chat.mural.core.HostedReadiness
import chat.mural.core.IcuHanReader
import chat.mural.core.LanguageModule
import chat.mural.core.LanguageRegistry
import chat.mural.core.LearningEngine
import chat.mural.core.MandarinPinyin
import chat.mural.core.MeaningInputLimitException
import chat.mural.core.MinuteBalance
import chat.mural.core.Passage
import chat.mural.core.Preferences
import chat.mural.core.ProviderFailureKind
import chat.mural.core.ReportDelivery
import chat.mural.core.ReportSelection
import chat.mural.core.ReportState
import chat.mural.core.SessionRecord
import chat.mural.core.Speaker
import chat.mural.core.TeachingPolicy
import chat.mural.core.TopicBrief
import chat.mural.core.WordState
import chat.mural.core.nowSeconds
import chat.mural.core.recoverAcknowledgedOwner
import chat.mural.network.AccountSessionStore
import chat.mural.network.HelperPurpose
import chat.mural.network.HostedAPIClient
import chat.mural.network.HostedFailure
import chat.mural.network.HostedLeaseTeaching
import chat.mural.network.LiveTransport
import chat.mural.network.ManagedAccountClient
import chat.mural.network.ManagedAccountConfiguration
import chat.mural.network.OpenAIClient
import chat.mural.network.OpenAIFailure
import chat.mural.network.TeachingClient
import chat.mural.network.TransportFailure
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// AndroidViewModel's getApplication() is generic, so a member property of this name would clash.
internal val MuralViewModel.application: Application get() = getApplication()

/** The state of the app's screens and the conversation, learning data and hosted minutes behind them. */
class MuralViewModel(application: Application) : AndroidViewModel(application) {
    /** A snapshot to write; [done] completes once it, or a later one, is on disk. */
    internal class SaveRequest(val snapshot: LearningSnapshot, val done: CompletableDeferred<Unit> = CompletableDeferred())

    /** An open hosted lease of a conversation, and the request that closes it. */
    internal class HostedBinding(val lease: HostedAPIClient.HostedLease, val close: LeaseCloseBinding)

    /** Hosted leases by conversation id; an ended conversation's lease is closed by reconciling. */
    internal class HostedBindings {
        /**
         * Bindings whose lease is still open, by conversation id; entries leave only through
         * takeEnded.
         */
        private val open = mutableMapOf<String, HostedBinding>()
        /**
         * Ids marked ended but not yet taken; ended adds an id only when it has an open binding.
         */
        private val ended = mutableSetOf<String>()
        // Kept after closing: helpers of a conversation still run on its lease for a while.
        val leases = mutableMapOf<String, HostedAPIClient.HostedLease>()

        /**
         * A later bind for the same id replaces the earlier entry in both maps.
         */
        fun bind(sessionID: String, accountID: String, binding: HostedBinding) {
            open[sessionID] = binding
            leases[sessionID] = binding.lease
        }

        fun ended(sessionID: String) {
            if (sessionID in open) ended += sessionID
        }

        /**
         * Removes and returns the open binding of every ended id and empties the set, so each
         * binding is handed out for closing once.
         */
        fun takeEnded(): List<HostedBinding> = ended.mapNotNull { open.remove(it) }.also { ended.clear() }
    }

    // The snapshot file lives in the app's private files directory.
    internal val repository = LearningRepository(File(application.filesDir, "learning.json"))
    internal val credentials = CredentialStore(application)
    internal val providerStore = HostedProviderStore(application)
    internal val hostedBindings = HostedBindings()
    internal val transport = LiveTransport(application)
    internal val api = OpenAIClient({ credentials.key })
    private val accountStore = AccountSessionStore(application)
    // A second store named "guest"; hostedClient picks it for the guest's account id and
    // requireHostedOwner writes the guest session into it.
    private val guestStore = AccountSessionStore(application, "guest")
    private val configuration = ManagedAccountConfiguration.configured()
    private val managed = configuration?.let { ManagedAccountClient(it) }
    // Guest minutes exist only with a managed configuration; the controller gets installationToken
    // to identify this installation.
    private val guests = managed?.let { GuestMinuteController(it) { installationToken() } }
    private var accounts: AccountViewModel? = null
    // UNLIMITED, so persist's trySend never suspends or fails for capacity; the writer in init
    // batches whatever piles up.
    private val saves = Channel<SaveRequest>(Channel.UNLIMITED)
    // Final assessments are queued here and each is computed by requestAssessment.
    private val assessments = FinalAssessmentQueue(viewModelScope) { record, passage -> requestAssessment(record, passage) }

    var archive by mutableStateOf(LearningSnapshot())
        private set
    var loadingHistory by mutableStateOf(true)
        private set
    // Set when the stored history could not be read; nothing is saved over it then.
    private var historyUnavailable = false
    var hasKey by mutableStateOf(false)
        private set
    var session by mutableStateOf<SessionRecord?>(null)
        internal set
    // One of "idle", "connecting", "active", "closing", "ended" or "failed"; isRunning and working
    // derive from it.
    var state by mutableStateOf("idle")
        private set
    var selectedTheme by mutableStateOf<ConversationTheme?>(null)
        private set
    // Set by discussTopic and cleared by a theme or language change; startVoice puts it into a new
    // record's topics.
    private var pendingTopic: TopicBrief? = null
    var targetCaptionFollowing by mutableStateOf(CaptionFollowing())
    var meaningCaptionFollowing by mutableStateOf(CaptionFollowing())
    var pendingCloudAction by mutableStateOf<CloudAction?>(null)
    var error by mutableStateOf<String?>(null)
        private set
    var errorNeedsKeySetup by mutableStateOf(false)
        private set
    var errorNeedsAccountSignIn by mutableStateOf(false)
        private set
    var notice by mutableStateOf<String?>(null)
        private set
    var typedReplyError by mutableStateOf<String?>(null)
        private set
    var typedRepliesSent by mutableIntStateOf(0)
        private set
    var lookupResult by mutableStateOf<String?>(null)
        private set
    var lookupError by mutableStateOf<String?>(null)
        private set
    var lookupLoading by mutableStateOf(false)
        private set
    // The meaning, or its failure, belongs to this passage id; meaningText and meaningError show
    // it only while that passage is the latest tutor passage.
    private var meaningPassageID by mutableStateOf<String?>(null)
    private var meaning by mutableStateOf<String?>(null)
    private var meaningFailure by mutableStateOf<String?>(null)
    var topicResult by mutableStateOf<TopicBrief?>(null)
        private set
    var topicLoading by mutableStateOf(false)
        private set
    var guestState by mutableStateOf(GuestMinuteState())
        private set
    var hostedReadiness by mutableStateOf(HostedReadiness(enabled = configuration != null))
        private set
    var showMinuteAccess by mutableStateOf(false)
        private set
    private val report = MutableStateFlow(ReportState())
    val reportState: StateFlow<ReportState> = report.asStateFlow()
    private var reportTarget: Pair<SessionRecord, Passage>? = null

    // Cleared when a paid lease is bound.
    internal var freeBoundaryOwnerID: String? = null
    // Conversations counted as hosted; reconcileHostedSessions keeps at most the running one.
    internal var hostedSessionIDs: Set<String> = emptySet()
    // Cleared when a lease for that account is bound, or when reconciling finds no conversation
    // running.
    internal var pendingHostedOwnerID: String? = null
    private var lookupJob: Job? = null
    private var meaningJob: Job? = null
    private var readinessJob: Job? = null
    // Elapsed-realtime milliseconds of the last transcript delta, typed reply or typing;
    // watchInactivity measures from it.
    private var lastActivity = 0L
    // A continued conversation's new connection counts its times from 0 again: they are placed after the record's.
    private var continuedOffsetMS = 0

    val language: LanguageModule
        get() = LanguageRegistry.get(archive.preferences.learningLanguageID) ?: LanguageRegistry.all.first()
    val conversationProvider: ConversationProvider
        get() = archive.conversationProvider
            ?: if (configuration != null) ConversationProvider.HOSTED_MINUTES else ConversationProvider.PERSONAL_KEY
    val providerIssue: ProviderFailureKind? get() = archive.preferences.providerIssue
    val isRunning: Boolean get() = state == "connecting" || state == "active" || state == "closing"
    val working: Boolean get() = state == "connecting" || state == "closing"
    // With no account model attached this is an empty AccountState.
    internal val selectedAccount: AccountState get() = accounts?.state?.value ?: AccountState()

    /** What the learner knows in the selected language, projected from the assessed sessions. */
    val learner by derivedStateOf { LearningEngine.project(archive.sessions, language.id, archive.hiddenWords) }

    private val currentAssistantPassage: Passage?
        get() = session?.passages?.lastOrNull { it.speaker == Speaker.assistant }
    /** The meaning of the current tutor caption, as it streams in. */
    val meaningText: String? get() = meaning.takeIf { meaningPassageID == currentAssistantPassage?.id }
    // Both compare against the latest assistant passage, so a new tutor turn hides the earlier
    // meaning without clearing it.
    val meaningError: String? get() = meaningFailure.takeIf { meaningPassageID == currentAssistantPassage?.id }

    private val continuationRecord: SessionRecord?
        get() = archive.continuation?.recover(archive.sessions, hostedReadiness.accountID ?: "", language.id)
    val hasContinuation: Boolean get() = continuationRecord != null
    val continuationReady: Boolean get() = hasContinuation && hostedReadiness.ready
    val continuationNeedsMinutes: Boolean
        get() = hasContinuation && !hostedReadiness.checking && !hostedReadiness.ready

    init {
        // The pinyin reader is installed on the shared MandarinPinyin object before any
        // conversation can use it.
        MandarinPinyin.reader = IcuHanReader()
        transport.onEvent = ::receive
        // Transport failures end a conversation through fail; with no session they are ignored.
        transport.onFailure = { message -> session?.let { fail(TransportFailure(message), R.string.error_transport_connection) } }
        // Nothing goes to the AI for assessment without consent.
        assessments.beforeAssessment = { _, _ -> archive.preferences.aiConsentVersion == 1 }
        assessments.onResult = { result -> applyAssessment(result) }
        viewModelScope.launch {
            try {
                // The file and the key are read on IO; any failure sets historyUnavailable, which
                // keeps persist from writing over the unreadable file and startVoice from running.
                val (snapshot, key) = withContext(Dispatchers.IO) { loadSnapshotAndKey(this@MuralViewModel) }
                archive = snapshot
                hasKey = key
            } catch (e: Exception) {
                historyUnavailable = true
                showError(string(R.string.error_local_history_unavailable))
            }
            // Cleared in both outcomes, so the startup screen never waits on a failed load.
            loadingHistory = false
            refreshHostedReadiness()
        }
        viewModelScope.launch(Dispatchers.IO) {
            // One writer: it takes a request, drains every queued one without waiting, and writes
            // only the last; three quick commits become one write of the third snapshot, and all
            // three done deferreds complete with it.
            for (first in saves) {
                val batch = mutableListOf(first)
                while (true) batch += saves.tryReceive().getOrNull() ?: break
                try {
                    saveLatestSnapshot(this@MuralViewModel, batch.last())
                    batch.forEach { it.done.complete(Unit) }
                } catch (e: Exception) {
                    batch.forEach { it.done.completeExceptionally(e) }
                    // The error is shown on the main thread; every request in the failed batch
                    // completes exceptionally, so persistAndWait callers see the failure too.
                    withContext(Dispatchers.Main) { showError(string(R.string.error_save_progress_failed)) }
                }
            }
        }
        // With guest minutes configured, guest state is followed for the model's lifetime.
        guests?.let { viewModelScope.launch { watchGuestState(it, this@MuralViewModel) } }
    }

    /** Follows the signed-in account: a new member takes over the guest's time; [onMember] runs once that is done. */
    fun attachAccount(account: AccountViewModel, onMember: () -> Unit = {}) {
        // Attaching the same account model again is a no-op, so one collector runs per model.
        if (accounts === account) return
        accounts = account
        viewModelScope.launch {
            // Reacts only to changes of the account id, not to notices or busy flips.
            account.state.map { it.accountID }.distinctUntilChanged().collect { accountID ->
                val member = accountStore.read()
                val guest = guests?.session
                // Linking needs a stored member session matching the account now shown and an
                // existing guest session.
                if (member != null && member.accountID == accountID && guest != null) {
                    try {
                        guests?.link(member)
                        // Linking moved the guest's time to the member, so the guest owns no conversation any more.
                        for (sessionID in providerStore.ownedBy(guest.accountID)) {
                            recoverAcknowledgedOwner({ clearGuestMarker(this@MuralViewModel, it) }, sessionID)
                        }
                        // The member's minutes were read before the link moved the guest's time to them.
                        account.refresh()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        setNotice(describe(e, R.string.hosted_request_failed))
                    }
                }
                // onMember runs for a matching signed-in member whether linking happened, was
                // skipped or failed.
                if (member != null && member.accountID == accountID) onMember()
                // Readiness is rechecked on every account change, sign-out included.
                refreshHostedReadiness()
            }
        }
    }

    // --- Learning data ---

    internal fun save(record: SessionRecord) {
        // Replaces the record with the same id in place, or appends it when the archive lacks it.
        val sessions = archive.sessions
        archive = archive.copy(
            sessions = if (sessions.any { it.id == record.id }) sessions.map { if (it.id == record.id) record else it } else sessions + record,
        )
    }

    // Copies the mutable fragment and assessment lists, so edits through the clone do not reach
    // the archived record; the list elements themselves are not copied.
    internal fun clone(record: SessionRecord): SessionRecord =
        record.copy(fragments = record.fragments.toMutableList(), assessments = record.assessments.toMutableList())

    // While history is unavailable nothing is queued and null comes back, so persistAndWait
    // returns at once.
    private fun persist(): SaveRequest? =
        if (historyUnavailable) null else SaveRequest(archive).also { saves.trySend(it) }

    internal suspend fun persistAndWait() {
        // Suspends until this snapshot or a later one is on disk; a failed write is rethrown here.
        persist()?.done?.await()
    }

    private fun commit(snapshot: LearningSnapshot) {
        archive = snapshot
        persist()
    }

    fun updatePreferences(preferences: Preferences) = commit(archive.copy(preferences = preferences))

    fun selectLanguage(id: String) {
        // Ignored during a conversation and for ids the registry lacks.
        if (isRunning || LanguageRegistry.get(id) == null) return
        if (id != archive.preferences.learningLanguageID) {
            selectedTheme = null
            pendingTopic = null
            // A finished session of another language leaves the screen; one in the newly chosen
            // language stays.
            if (session?.languageID != id) {
                session = null
                state = "idle"
            }
        }
        updatePreferences(archive.preferences.copy(learningLanguageID = id))
    }

    fun selectTheme(theme: ConversationTheme?) {
        selectedTheme = theme
        pendingTopic = null
    }

    /** The next conversation talks about the current topic [brief], which its transcript keeps. */
    fun discussTopic(brief: TopicBrief) {
        // The theme's instructions carry the brief's title and summary, so instructions() passes
        // them to the model.
        selectedTheme = ConversationTheme(
            "current-topic", brief.title, brief.summary, "globe", "Current",
            "Talk about this current topic, using only what the brief says: ${brief.title}. ${brief.summary}", 0,
        )
        pendingTopic = brief
        setNotice(string(R.string.notice_topic_ready))
    }

    fun removeWord(word: WordState) = commit(archive.copy(hiddenWords = archive.hiddenWords + word.key))

    fun deleteSession(id: String) {
        // The running conversation cannot be deleted.
        if (isRunning && session?.id == id) return
        if (session?.id == id) {
            session = null
            state = "idle"
        }
        // The pending assessment and hosted owner of the conversation are dropped before it leaves
        // the archive.
        assessments.cancel(id)
        providerStore.forget(id)
        commit(archive.copy(sessions = archive.sessions.filter { it.id != id }))
    }

    fun deleteLearningData() {
        if (isRunning) return
        assessments.cancelAll()
        session = null
        state = "idle"
        providerStore.clear()
        // Keeps preferences and the chosen provider; sessions, hidden words and the continuation
        // return to their defaults.
        commit(LearningSnapshot(preferences = archive.preferences, conversationProvider = archive.conversationProvider))
    }

    /** Replaces the text of a passage; its fragments get a new revision, so earlier assessments of it no longer count. */
    fun correctPassage(sessionID: String, passageID: String, text: String) {
        // The archive is searched first, then the session on screen, so a running conversation not
        // yet archived can be corrected too.
        val record = archive.sessions.firstOrNull { it.id == sessionID } ?: session?.takeIf { it.id == sessionID } ?: return
        // Only learner passages can be corrected.
        val passage = record.passages.firstOrNull { it.id == passageID && it.speaker == Speaker.user } ?: return
        // The whole new text goes into the passage's first fragment and the others are emptied:
        // fragments "ni" and "hao" corrected to "nǐ hǎo" become "nǐ hǎo" and "", each with its
        // revision raised by one.
        val first = passage.fragments.first().id
        val ids = passage.fragments.map { it.id }.toSet()
        val corrected = record.copy(
            fragments = record.fragments.map {
                if (it.id in ids) it.copy(text = if (it.id == first) text else "", revision = it.revision + 1) else it
            }.toMutableList(),
        )
        if (session?.id == sessionID) session = corrected
        // Only archived conversations are saved and assessed again; one that is only on screen is
        // just updated there.
        if (archive.sessions.any { it.id == sessionID }) {
            save(corrected)
            persist()
            assessments.submit(corrected)
        }
    }

    fun exportBackup(open: () -> OutputStream?) {
        // The archive is captured before launch, so edits made during the export do not reach the
        // file.
        val snapshot = archive
        viewModelScope.launch {
            try {
                // A null stream from the opener counts as a failure, and use closes the stream
                // even when writing fails.
                withContext(Dispatchers.IO) { (open() ?: throw IOException()).use { repository.export(snapshot, it) } }
                setNotice(string(R.string.settings_backup_exported_toast))
            } catch (e: Exception) {
                showError(string(R.string.error_file_open_failed))
            }
        }
    }

    fun importBackup(open: () -> InputStream?) {
        if (isRunning) return
        viewModelScope.launch {
            try {
                // The backup is fully read on IO before any state changes, so a bad or oversized
                // file leaves current data as it was.
                val snapshot = withContext(Dispatchers.IO) { (open() ?: throw IOException()).use { repository.import(it) } }
                assessments.cancelAll()
                session = null
                state = "idle"
                archive = snapshot
                // A successful import replaces an unreadable history, so saving resumes and the
                // imported snapshot is written at once.
                historyUnavailable = false
                persistAndWait()
                setNotice(string(R.string.notice_backup_imported))
            } catch (e: BackupTooLargeException) {
                showError(string(R.string.error_backup_too_large))
            } catch (e: Exception) {
                showError(string(R.string.error_import_failed))
            }
        }
    }

    // --- Key and provider ---

    fun saveKey(key: String, useAfterSave: Boolean) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { credentials.save(key.trim()) }
                hasKey = true
                // Saving a key clears the recorded provider issue.
                updatePreferences(archive.preferences.copy(providerIssue = null))
                if (useAfterSave) selectConversationProvider(ConversationProvider.PERSONAL_KEY)
                setNotice(string(R.string.notice_key_saved))
            } catch (e: Exception) {
                showError(string(R.string.error_key_save_failed))
            }
        }
    }

    fun deleteKey() {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { credentials.delete() }
                hasKey = false
            } catch (e: Exception) {
                showError(string(R.string.error_key_delete_failed))
            }
        }
    }

    fun selectConversationProvider(provider: ConversationProvider) {
        if (isRunning) return
        commit(archive.copy(conversationProvider = provider))
        // Hosted readiness is checked only when switching to hosted minutes.
        if (provider == ConversationProvider.HOSTED_MINUTES) refreshHostedReadiness()
    }

    // Both return on the main thread: the UI calls them from its own scopes and writes its state where they return.
    suspend fun setConversationProvider(provider: ConversationProvider): Unit = withContext(Dispatchers.Main.immediate) {
        // Main.immediate runs at once when already on the main thread; the choice stays in memory
        // even when the save below fails.
        selectConversationProvider(provider)
        try {
            persistAndWait()
        } catch (e: Exception) {
            showError(string(R.string.provider_preference_save_failed))
        }
    }

    /** The hosted time the learner could switch to, in milliseconds; null when it cannot be read. */
    suspend fun checkHostedBalanceForSwitch(): Long? = withContext(Dispatchers.Main.immediate) { try {
        // The balance comes from the owner requireHostedOwner picks, a valid member or else the
        // guest.
        totalMilliseconds(hostedBalance(requireHostedOwner()))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    } }

    // --- Hosted minutes ---

    internal suspend fun requireHostedOwner(): AccountSession {
        // A stored member session counts only before its expiry; otherwise a guest session is
        // fetched and stored, and without guest minutes sign-in is required.
        accountStore.read()?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let { return it }
        val guest = guests?.current() ?: throw HostedFailure.SignInRequired
        guestStore.write(guest)
        return guest
    }

    internal fun hostedClient(accountID: String): HostedAPIClient {
        val origin = configuration?.origin ?: throw HostedFailure.Unavailable
        // The guest's account id gets the guest store; every other account uses the member store.
        return HostedAPIClient(origin, accountID, if (accountID == guests?.session?.accountID) guestStore else accountStore)
    }

    internal suspend fun hostedBalance(session: AccountSession): MinuteBalance {
        val service = managed ?: throw HostedFailure.Unavailable
        // Guests and members read their balance through different service calls.
        return if (session.accountID == guests?.session?.accountID) service.balance(session) else service.minutes(session)
    }

    private fun totalMilliseconds(balance: MinuteBalance): Long =
        balance.availableMilliseconds + (balance.paid?.takeIf { it.available }?.milliseconds ?: 0)

    internal suspend fun startHostedProvider(id: String, session: AccountSession) {
        // markProviderHosted runs on the IO dispatcher.
        withContext(Dispatchers.IO) { markProviderHosted(this@MuralViewModel, id, session) }
    }

    internal fun binding(lease: HostedAPIClient.HostedLease) = HostedBinding(lease, LeaseCloseBinding(lease))

    internal fun bindLease(lease: HostedAPIClient.HostedLease, id: String, session: AccountSession) {
        // A lease for the account awaiting one ends that wait.
        if (pendingHostedOwnerID == session.accountID) pendingHostedOwnerID = null
        bindHostedLease(lease, this, id, session)
    }

    /** Ends the bindings of conversations that no longer run, and closes their leases. */
    internal fun reconcileHostedSessions() {
        // The running conversation's id stays; every other hosted id is marked ended. With {a, b}
        // and a running, b is ended and the set becomes {a}; with nothing running both end and the
        // set empties.
        val current = session?.id?.takeIf { isRunning }
        hostedSessionIDs.filter { it != current }.forEach(hostedBindings::ended)
        hostedSessionIDs = hostedSessionIDs.filter { it == current }.toSet()
        if (current == null) pendingHostedOwnerID = null
        val ended = hostedBindings.takeEnded()
        // Only bindings that were open get closed; with none, no coroutine starts and readiness is
        // not rechecked.
        if (ended.isEmpty()) return
        viewModelScope.launch {
            for (binding in ended) {
                try {
                    binding.close()
                    // Waits at most 30 seconds per lease before moving on to the next.
                    withTimeoutOrNull(30_000) { awaitLeaseClosed(binding.lease) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The transport also closes the lease; the balance below shows what was spent.
                }
            }
            // Rechecked after every close, so the balance shows the time the ended conversations
            // spent.
            refreshHostedReadiness()
        }
    }

    fun refreshHostedReadiness() {
        if (configuration == null) return
        // A new check cancels the previous one, so only the latest result reaches hostedReadiness.
        readinessJob?.cancel()
        // checking keeps continuationNeedsMinutes false until the result arrives.
        hostedReadiness = hostedReadiness.copy(enabled = true, checking = true)
        readinessJob = viewModelScope.launch {
            hostedReadiness = try {
                // With no member session, the guest controller refreshes before the owner is
                // chosen.
                if (accountStore.read() == null) guests?.refresh()
                val owner = requireHostedOwner()
                HostedReadiness(owner.accountID, totalMilliseconds(hostedBalance(owner)), enabled = true, verified = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure leaves readiness enabled but with no owner and no balance.
                HostedReadiness(enabled = true)
            }
        }
    }

    internal fun setGuestState(value: GuestMinuteState) {
        guestState = value
    }

    internal suspend fun clearAcknowledgedGuestMarker(sessionID: String) {
        withContext(Dispatchers.IO) { providerStore.forget(sessionID) }
    }

    private fun installationToken(): String {
        val preferences = application.getSharedPreferences("mural_installation", Context.MODE_PRIVATE)
        // The token is made once and reused; commit's result is checked, so a token that could not
        // be stored is never returned.
        preferences.getString("token", null)?.let { return it }
        return UUID.randomUUID().toString().also { check(preferences.edit().putString("token", it).commit()) }
    }

    /** True when hosted time has to be chosen or found first; the minute access sheet opens then. */
    fun needsMinuteAccess(): Boolean {
        // Needed only with a configuration and hosted minutes chosen, and then when the notice
        // preference is on or hosted time is not ready.
        val needs = configuration != null && conversationProvider == ConversationProvider.HOSTED_MINUTES &&
            (archive.preferences.muralShowMinuteAccessNotice || !hostedReadiness.ready)
        if (needs) {
            showMinuteAccess = true
            // Starts a check unless one is already running.
            if (!hostedReadiness.checking) refreshHostedReadiness()
        }
        return needs
    }

    fun dismissMinuteAccess() {
        showMinuteAccess = false
        // The first dismissal turns the notice off, so from then on the sheet opens only when
        // hosted time is not ready.
        if (archive.preferences.muralShowMinuteAccessNotice) {
            updatePreferences(archive.preferences.copy(muralShowMinuteAccessNotice = false))
        }
    }

    // --- Conversation ---

    /** Starts a voice conversation, or continues the saved one; the microphone permission is granted. */
    fun startVoice() {
        // Ignored while a conversation runs or history is still loading.
        if (isRunning || loadingHistory) return
        if (historyUnavailable) return showError(string(R.string.error_resolve_local_history_first))
        val module = language
        val continued = continuationRecord
        // A continuation always runs on hosted minutes, whatever provider is chosen.
        val provider = if (continued != null) ConversationProvider.HOSTED_MINUTES else conversationProvider
        if (provider == ConversationProvider.PERSONAL_KEY && !hasKey) {
            return showError(string(R.string.error_missing_key), needsKey = true)
        }
        // A continuation clones its record and clears its end, so it runs again under the same id;
        // otherwise a new record gets a random id, the theme title or the module's talk title, and
        // the pending topic.
        val record = continued?.let { clone(it).copy(endedAt = null, endReason = null) }
            ?: SessionRecord(
                UUID.randomUUID().toString(), module.id, selectedTheme?.title ?: module.talkTitle,
                topics = listOfNotNull(pendingTopic),
            )
        session = record
        // A continued record whose passages end at 45000 ms gives an offset of 45000, so an event
        // with start_ms 1200 is stored at 46200.
        continuedOffsetMS = continued?.passages?.maxOfOrNull { it.endMS } ?: 0
        state = "connecting"
        error = null
        notice = null
        lastActivity = SystemClock.elapsedRealtime()
        viewModelScope.launch {
            startConversation(
                provider, archive.continuation?.accountID?.takeIf { continued != null }, record.id,
                instructions(module), ConversationHistory.messages(continued), module,
            )
            // Becomes active only if nothing replaced or ended the conversation meanwhile and the
            // transport holds an attempt.
            if (session?.id == record.id && state == "connecting" && transport.activeAttempt != null) {
                state = "active"
                watchInactivity(record.id)
            }
        }
    }

    private fun instructions(module: LanguageModule): String {
        val learner = learner
        // listOfNotNull drops missing policies and a missing theme; the level is coerced into the
        // blueprint's indices, so a level past its end uses the last entry.
        return listOfNotNull(
            "You are Mural, a warm and patient conversation partner. Speak only ${module.name} (${module.variant}) with a learner.",
            module.pronunciationPolicy,
            module.writingPolicy,
            "Learner level ${learner.level} of 5: ${module.blueprint[learner.level.coerceIn(module.blueprint.indices)]}",
            "Current goal: ${learner.goal}",
            "Learner interests: ${archive.preferences.interests?.takeIf { it.isNotBlank() } ?: module.interests}",
            selectedTheme?.instructions,
            "Keep turns short and end each turn with something easy to answer.",
        ).joinToString("\n")
    }

    private suspend fun watchInactivity(id: String) {
        // Checked every 5 seconds, so with INACTIVITY_MS at 120000 a silent conversation ends
        // between 120 and 125 seconds after the last activity.
        while (session?.id == id && state == "active") {
            delay(5_000)
            if (session?.id == id && state == "active" && SystemClock.elapsedRealtime() - lastActivity > INACTIVITY_MS) {
                finishSession("Inactivity")
                setNotice(string(R.string.notice_ended_inactivity))
            }
        }
    }

    fun noteTypingActivity() {
        lastActivity = SystemClock.elapsedRealtime()
    }

    private fun receive(event: JsonObject) {
        val record = session ?: return
        // Events arriving after the conversation stopped running are dropped.
        if (!isRunning) return
        val type = event["type"]?.jsonPrimitive?.contentOrNull
        // usage.seconds is read from the primitive's content, so a string or a number both parse.
        val seconds = ((event["usage"] as? JsonObject)?.get("seconds") as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()
        when (type) {
            "session.output_transcript.delta", "session.input_transcript.delta" -> {
                val speaker = if (type == "session.input_transcript.delta") Speaker.user else Speaker.assistant
                val delta = (event["delta"] as? JsonPrimitive)?.contentOrNull ?: return
                // A missing start_ms counts as 0 and a missing end_ms as the start; both are
                // shifted by the continuation offset.
                val start = ((event["start_ms"] as? JsonPrimitive)?.intOrNull ?: 0) + continuedOffsetMS
                val end = (event["end_ms"] as? JsonPrimitive)?.intOrNull?.plus(continuedOffsetMS) ?: start
                // Without an event id, a delta extends the last spoken fragment of the same
                // speaker; typed fragments are skipped, and a new random id is used when none
                // exists.
                val id = (event["event_id"] as? JsonPrimitive)?.contentOrNull
                    ?: record.fragments.lastOrNull { it.speaker == speaker && !it.typed }?.id
                    ?: UUID.randomUUID().toString()
                val fragments = record.fragments.toMutableList()
                val index = fragments.indexOfFirst { it.id == id }
                if (index >= 0) {
                    // Appends the delta and keeps the later of the two end times.
                    fragments[index] = fragments[index].let { it.copy(text = it.text + delta, endMS = maxOf(it.endMS, end)) }
                } else {
                    fragments += Fragment(id, speaker, delta, start, end)
                }
                lastActivity = SystemClock.elapsedRealtime()
                session = record.copy(fragments = fragments)
            }
            "session.usage.updated" -> if (seconds != null) session = record.copy(voiceSeconds = seconds)
            "session.closed" -> {
                if (seconds != null) session = record.copy(voiceSeconds = seconds)
                val reason = (event["reason"] as? JsonPrimitive)?.contentOrNull
                // Both reasons are in CONTINUABLE, so a hosted conversation closed here can be
                // continued.
                finishSession(if (reason == "reserved_time_ended") "Reserved conversation time ended" else "Time limit")
                setNotice(string(R.string.notice_time_limit_reached))
            }
        }
    }

    fun sendTyped(text: String) {
        val record = session
        val reply = text.trim()
        typedReplyError = null
        if (reply.isEmpty()) return
        // Fails when there is no session, it is not active, or the transport refuses the text.
        if (record == null || state != "active" || !transport.sendText(reply)) {
            typedReplyError = string(R.string.error_send_message_failed)
            return
        }
        // The typed reply is placed 1 ms after the latest passage end, at both start and end:
        // 30000 gives 30001, so it sorts after what was spoken.
        val at = record.passages.maxOfOrNull { it.endMS } ?: 0
        session = record.copy(
            fragments = (record.fragments + Fragment(UUID.randomUUID().toString(), Speaker.user, reply, at + 1, at + 1, typed = true)).toMutableList(),
        )
        lastActivity = SystemClock.elapsedRealtime()
        // The counter changes on every send, letting the UI react to each one.
        typedRepliesSent++
    }

    fun clearTypedReplyError() {
        typedReplyError = null
    }

    /** Ends the running conversation: it is saved to history and its last learner passage is assessed. */
    private fun finishSession(endReason: String, failed: Boolean = false) {
        val record = session ?: return
        // The transport is disconnected first, and the state set below leaves running, so receive
        // drops any later event.
        transport.disconnect()
        val ended = record.copy(endedAt = nowSeconds(), endReason = endReason)
        session = ended
        state = if (failed) "failed" else "ended"
        val owner = providerStore.owner(ended.id)
        // Only hosted conversations, which have an owner, ended by a time limit get a checkpoint;
        // one the learner ended gets none.
        val continuation = if (owner != null && endReason in CONTINUABLE) ConversationContinuationCheckpoint(ended.id, owner) else null
        // A conversation without fragments is neither saved nor assessed.
        if (ended.fragments.isNotEmpty()) {
            save(ended)
            // A new checkpoint replaces the old one; otherwise a checkpoint of another
            // conversation is kept and one of this conversation is dropped.
            commit(archive.copy(continuation = continuation ?: archive.continuation?.takeIf { it.sessionID != ended.id }))
            // A hosted conversation is assessed once, at once and within 15 seconds, and only with
            // AI consent; a personal-key one goes to the queue, whose beforeAssessment checks
            // consent itself.
            if (owner != null && archive.preferences.aiConsentVersion == 1) {
                ended.passages.lastOrNull { it.speaker == Speaker.user }?.let { passage ->
                    viewModelScope.launch {
                        try {
                            withTimeoutOrNull(15_000) { finishHostedAssessment(this@MuralViewModel, clone(ended), passage) }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // The assessment is optional; the conversation is already saved.
                        }
                    }
                }
            } else if (owner == null) {
                assessments.submit(ended)
            }
        }
        // Runs after the state left running, so this conversation's binding is ended and its lease
        // closed.
        reconcileHostedSessions()
    }

    fun endConversation() {
        if (state == "active") finishSession("Ended")
    }

    internal fun fail(error: Exception, message: Int) {
        // Sign-in failures are reported to the guest controller as refused.
        if (error is HostedFailure.SignInRequired || error is AccountFailure.Expired) guests?.refused()
        // A provider issue is recorded only for a classified kind, never for a missing key.
        if (error is OpenAIFailure && error.kind != ProviderFailureKind.other && error.code != "missing_key") {
            updatePreferences(archive.preferences.copy(providerIssue = error.kind))
        }
        showError(
            describe(error, message),
            needsKey = error is OpenAIFailure && error.status == 401,
            needsSignIn = error is HostedFailure.SignInRequired || error is AccountFailure.Expired,
        )
        // A failure before or after a conversation runs only shows the error.
        if (isRunning) finishSession("Failed", failed = true)
    }

    fun resetConversation() {
        if (isRunning) return
        session = null
        state = "idle"
        selectedTheme = null
        pendingTopic = null
        if (archive.continuation != null) commit(archive.copy(continuation = null))
    }

    // --- Helpers: meaning, lookup, help, topics, assessment ---

    /** The helper of the conversation [sessionID]: its hosted lease while it has one, else the personal key. */
    private suspend fun <T> helper(sessionID: String?, request: suspend (TeachingClient) -> T): T {
        // Leases stay in leases after closing, so helpers of a finished conversation still go
        // through hosted time.
        val lease = sessionID?.let { hostedBindings.leases[it] }
        val teaching = lease?.let { HostedLeaseTeaching(hostedClient(it.owner.accountID), it) } ?: api
        return try {
            request(teaching)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // One retry at most: AutomaticRetryDelay gives a delay for retryable errors, and any
            // other error is rethrown as it came.
            delay(AutomaticRetryDelay(HostedHelperRetry)(e) ?: throw e)
            request(teaching)
        }
    }

    fun toggleMeaning() {
        val record = session ?: return
        val passage = currentAssistantPassage ?: return
        // The passage counts as visible if any fragment shows its meaning; the toggle sets every
        // fragment to the opposite.
        val visible = passage.fragments.any { it.meaningVisible }
        val ids = passage.fragments.map { it.id }.toSet()
        session = record.copy(
            fragments = record.fragments.map { if (it.id in ids) it.copy(meaningVisible = !visible) else it }.toMutableList(),
        )
        // A request goes out only when showing, and when there is no meaning yet for this passage.
        if (!visible && (meaningPassageID != passage.id || meaning == null)) requestMeaning(passage)
    }

    fun retryMeaning() {
        currentAssistantPassage?.let(::requestMeaning)
    }

    private fun requestMeaning(passage: Passage) {
        // The earlier request is cancelled, so a late answer for an older passage cannot overwrite
        // this one.
        meaningJob?.cancel()
        meaningPassageID = passage.id
        meaning = null
        meaningFailure = null
        // The id is captured now, so the helper uses this conversation's lease even if the session
        // changes.
        val sessionID = session?.id
        val instructions = "Translate the tutor's words into ${archive.preferences.meaningLanguage}. Answer with the translation only."
        meaningJob = viewModelScope.launch {
            try {
                // Measured in UTF-8 bytes: 1500 Chinese characters take 4500 bytes and are
                // refused.
                if (passage.text.toByteArray().size > MEANING_LIMIT_BYTES) throw MeaningInputLimitException()
                // Each streamed piece updates meaning as it arrives; the final text replaces it.
                meaning = helper(sessionID) { it.streamMeaning(instructions, passage.text) { text -> meaning = text } }.text
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                meaningFailure = describe(e, R.string.talk_meaning_failed)
            }
        }
    }

    fun lookup(word: String, sentence: String) {
        lookupJob?.cancel()
        lookupResult = null
        lookupError = null
        lookupLoading = true
        val module = language
        val instructions = "Explain the ${module.name} word briefly in ${archive.preferences.meaningLanguage}: " +
            "what it means in the sentence, and its dictionary form. ${module.vocabularyPolicy}"
        lookupJob = viewModelScope.launch {
            try {
                lookupResult = helper(session?.id) {
                    it.respond(instructions, "Word: $word\nSentence: $sentence", JsonObject(emptyMap()), false, HelperPurpose.LOOKUP)
                }.text
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lookupError = describe(e, R.string.error_lookup_word_failed)
            } finally {
                lookupLoading = false
            }
        }
    }

    fun clearLookup() {
        lookupJob?.cancel()
        lookupResult = null
        lookupError = null
        lookupLoading = false
    }

    /** Suggests, for the running conversation, what the learner could say next. */
    fun help() {
        // showError returns Unit, so it can serve as the early return.
        val record = session ?: return showError(string(R.string.error_help_failed))
        val instructions = "The learner is stuck. Suggest one short, easy reply in ${language.name} that they could say next, " +
            "with its meaning in ${archive.preferences.meaningLanguage}."
        viewModelScope.launch {
            try {
                val context = ConversationHistory.helperContext(record)
                // The suggestion is shown as a notice.
                setNotice(helper(record.id) { it.respond(instructions, context, JsonObject(emptyMap()), false, HelperPurpose.HELP) }.text)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError(describe(e, R.string.error_help_failed))
            }
        }
    }

    /** Searches the web for a current topic and gives a brief with its sources. */
    fun currentTopic(query: String) {
        // A blank query, or one while a search runs, is ignored.
        if (query.isBlank() || topicLoading) return
        topicLoading = true
        topicResult = null
        val instructions = "Find current, reliable news about the query. Answer in ${archive.preferences.meaningLanguage} " +
            "with a short title and a summary of a few sentences."
        viewModelScope.launch {
            try {
                val result = helper(session?.id) { it.respond(instructions, query.trim(), TOPIC_SCHEMA, true, HelperPurpose.TOPIC) }
                val reply = Json.parseToJsonElement(result.text).jsonObject
                val title = reply["title"]?.jsonPrimitive?.contentOrNull ?: throw IOException("no title")
                val summary = reply["summary"]?.jsonPrimitive?.contentOrNull ?: throw IOException("no summary")
                // A brief with no source that has a safe URL is refused.
                if (result.sources.none { it.safeUrl() != null }) {
                    showError(string(R.string.error_topic_unsourced))
                } else {
                    topicResult = TopicBrief(title, summary, result.sources)
                }
                // Search calls are added to the running conversation even when the brief is
                // refused.
                session?.let { session = it.copy(searchCalls = it.searchCalls + result.searchCalls) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError(describe(e, R.string.error_find_topic_failed))
            } finally {
                topicLoading = false
            }
        }
    }

    internal suspend fun requestAssessment(snapshot: SessionRecord, passage: Passage): FinalAssessmentResult {
        // The language comes from the assessed conversation, not from the current selection.
        val module = LanguageRegistry.get(snapshot.languageID) ?: throw IOException("unknown language")
        val instructions = "Assess the learner's last ${module.name} passage in this conversation. ${module.vocabularyPolicy} " +
            "List only words the learner used, citing the ids of the fragments that hold them and quoting them exactly. " +
            "Write meanings in ${archive.preferences.meaningLanguage}."
        val input = "Fragments of the passage:\n" + passage.fragments.joinToString("\n") { "[${it.id}] ${it.text}" } +
            "\n\nConversation:\n" + ConversationHistory.helperContext(snapshot, passage)
        val reply = helper(snapshot.id) { it.respond(instructions, input, ASSESSMENT_SCHEMA, false, HelperPurpose.ASSESSMENT) }
        // passageID, revisionKey and textAssemblyVersion are added after the reply is parsed; the
        // map plus overwrites any field of the same name in the reply.
        val fields = Json.parseToJsonElement(reply.text).jsonObject + mapOf(
            "passageID" to JsonPrimitive(passage.id),
            "revisionKey" to JsonPrimitive(passage.revisionKey),
            "textAssemblyVersion" to JsonPrimitive(1),
        )
        val proposal = assessmentJson.decodeFromJsonElement(Assessment.serializer(), JsonObject(fields))
        proposal.words = proposal.words.map { it.copy(language = snapshot.languageID) }
        // Proposals that LearningEngine.validate rejects fail the request instead of being
        // applied.
        val assessment = LearningEngine.validate(proposal, snapshot) ?: throw IOException("assessment rejected")
        return FinalAssessmentResult(snapshot.id, snapshot.languageID, assessment)
    }

    private suspend fun applyAssessment(result: FinalAssessmentResult) {
        // Consent is checked again, since it may have been withdrawn while the assessment ran.
        if (archive.preferences.aiConsentVersion != 1) return
        // Applied to the archived record; a deleted conversation or a result that does not apply
        // changes nothing.
        val assessed = result.applying(archive.sessions.firstOrNull { it.id == result.sessionID }) ?: return
        save(assessed)
        if (session?.id == assessed.id) session = clone(assessed)
        persistAndWait()
    }

    // --- Reports ---

    fun reportReply(session: SessionRecord, passage: Passage) {
        reportTarget = session to passage
        // The generation rises on every report, so the UI can tell a new report apart even for the
        // same passage.
        report.value = ReportState(
            ReportSelection(passage.text, session.languageID),
            report.value.generation + 1,
            LanguageRegistry.all.map { it.id },
        )
    }

    fun selectReportLanguage(languageID: String) {
        val (record, passage) = reportTarget ?: return
        // Only one report is sent at a time.
        if (report.value.delivery == ReportDelivery.SENDING) return
        report.value = report.value.copy(delivery = ReportDelivery.SENDING)
        viewModelScope.launch {
            val delivered = try {
                val owner = requireHostedOwner()
                // Reports always go through the hosted owner's client, whichever provider the
                // conversation used.
                hostedClient(owner.accountID).report(record.languageID, languageID, passage.text, TeachingPolicy.context(record, passage))
                ReportDelivery.SENT
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is HostedFailure.SignInRequired) guests?.refused()
                ReportDelivery.FAILED
            }
            report.value = report.value.copy(delivery = delivered)
        }
    }

    fun dismissReport() {
        reportTarget = null
        report.value = report.value.copy(selection = null, delivery = ReportDelivery.IDLE)
    }

    // --- Messages ---

    @JvmName("parkCloudAction")
    fun setPendingCloudAction(action: CloudAction?) {
        pendingCloudAction = action
    }

    internal fun setNotice(text: String?) {
        notice = text
    }

    private fun showError(message: String, needsKey: Boolean = false, needsSignIn: Boolean = false) {
        error = message
        errorNeedsKeySetup = needsKey
        errorNeedsAccountSignIn = needsSignIn
    }

    fun dismissError() {
        error = null
        errorNeedsKeySetup = false
        errorNeedsAccountSignIn = false
    }

    private fun string(id: Int): String = application.getString(id)

    private fun describe(error: Throwable, fallback: Int): String = when {
        // Order matters: the retry-boundary check comes before the generic Http cases, and status
        // 402 before any other Http status.
        error is TransportFailure -> error.message
        error is MeaningInputLimitException -> string(R.string.talk_meaning_too_long)
        error is OpenAIFailure -> string(
            when {
                error.code == "missing_key" -> R.string.error_missing_key
                error.status == 401 -> R.string.error_key_invalid
                error.status == 0 -> R.string.error_incomplete_response
                else -> when (error.kind) {
                    ProviderFailureKind.creditExhausted -> R.string.error_provider_credit_exhausted
                    ProviderFailureKind.spendLimit -> R.string.error_provider_spend_limit
                    ProviderFailureKind.usageLimit -> R.string.error_provider_usage_limit
                    ProviderFailureKind.quota -> R.string.error_provider_quota
                    else -> R.string.error_provider_request
                }
            },
        )
        error is HostedFailure.SignInRequired -> string(R.string.hosted_sign_in)
        error is AccountFailure.Expired -> string(R.string.hosted_sign_in_again)
        error is HostedFailure.Unavailable -> string(R.string.hosted_unavailable)
        error is HostedFailure.Unconfirmed -> string(R.string.hosted_unconfirmed)
        RetryBoundaryCheck(HostedHelperRetry)(error) -> string(R.string.hosted_help_busy)
        error is HostedFailure.Http && error.status == 402 -> string(R.string.hosted_no_minutes)
        error is HostedFailure.Http -> string(R.string.hosted_request_failed)
        error is IOException -> string(R.string.error_request_connection)
        else -> string(fallback)
    }

    override fun onCleared() {
        // Disconnecting stops transport events before hosted sessions are reconciled.
        transport.disconnect()
        reconcileHostedSessions()
    }

    private companion object {
        /**
         * Two minutes without activity end an active conversation.
         */
        const val INACTIVITY_MS = 120_000L
        /**
         * The limit is in UTF-8 bytes, not characters.
         */
        const val MEANING_LIMIT_BYTES = 4_000
        /**
         * Must match the end reasons receive passes to finishSession, or hosted conversations
         * ended by time get no continuation.
         */
        val CONTINUABLE = setOf("Time limit", "Reserved conversation time ended")
        /**
         * Unknown fields in the assessment reply are ignored instead of failing the decode.
         */
        val assessmentJson = Json { ignoreUnknownKeys = true }

        fun text() = buildJsonObject { put("type", "string") }

        /**
         * The topic reply must be an object with exactly a title and a summary, both strings.
         */
        val TOPIC_SCHEMA = buildJsonObject {
            put("type", "object")
            put("additionalProperties", false)
            putJsonArray("required") { add(JsonPrimitive("title")); add(JsonPrimitive("summary")) }
            putJsonObject("properties") {
                put("title", text())
                put("summary", text())
            }
        }

        /**
         * Field names match Assessment's, besides the three that requestAssessment adds; each word
         * must cite its source fragment ids and quote them.
         */
        val ASSESSMENT_SCHEMA = buildJsonObject {
            put("type", "object")
            put("additionalProperties", false)
            putJsonArray("required") {
                listOf("outcome", "suggestedLevel", "nextGoal", "capability", "words").forEach { add(JsonPrimitive(it)) }
            }
            putJsonObject("properties") {
                putJsonObject("outcome") {
                    put("type", "string")
                    putJsonArray("enum") { listOf("success", "partial", "breakdown").forEach { add(JsonPrimitive(it)) } }
                }
                putJsonObject("suggestedLevel") { put("type", "integer") }
                put("nextGoal", text())
                put("capability", text())
                putJsonObject("words") {
                    put("type", "array")
                    putJsonObject("items") {
                        put("type", "object")
                        put("additionalProperties", false)
                        putJsonArray("required") {
                            listOf("lemma", "meaning", "form", "kind", "confidence", "sourceIDs", "quote").forEach { add(JsonPrimitive(it)) }
                        }
                        putJsonObject("properties") {
                            put("lemma", text())
                            put("meaning", text())
                            put("form", text())
                            putJsonObject("kind") {
                                put("type", "string")
                                putJsonArray("enum") {
                                    listOf("independent", "assisted", "understanding", "lapse").forEach { add(JsonPrimitive(it)) }
                                }
                            }
                            putJsonObject("confidence") { put("type", "number") }
                            putJsonObject("sourceIDs") { put("type", "array"); put("items", text()) }
                            put("quote", text())
                        }
                    }
                }
            }
        }
    }
}
