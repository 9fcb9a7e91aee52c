/*
 * Runs one live voice session at a time over a WebRTC peer connection. connect acquires audio
 * focus and routing, builds a peer with a microphone track and a data channel, sends the gathered
 * offer through a provider, applies the answer and waits for a session-started event. Each connect
 * gets an Attempt that holds its state and a stack of release actions, and activeAttempt names the
 * current one. Callbacks check that attempt before acting, so work from a replaced or ended
 * attempt is dropped. Data-channel text is validated, translated and passed to onEvent, and WebRTC
 * and audio callbacks are relaunched on the main scope.
 */
package chat.mural.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import chat.mural.R
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Checks the fields the coordinator reads for each event type, and passes any type not listed. A
 * session object that is missing or not an object counts as absent. For example,
 * {"type":"session.started","session":{"id":5}} fails because the id is not a string, while
 * {"type":"session.started"} passes.
 */
private fun JsonObject.isSafeForCoordinator(type: String): Boolean =
    when (type) {
        "session.started", "mural.session.created" ->
            isAbsentOrString((this["session"] as? JsonObject)?.get("id"))

        "session.output_transcript.delta", "session.input_transcript.delta" ->
            listOf("delta", "start_ms", "end_ms", "event_id")
                .all { isAbsentOrPrimitive(this[it]) }

        "session.delegation.created" ->
            with(this["delegation"] as? JsonObject) {
                // `&&` binds tighter than `||`, so a missing or non-object delegation passes, and
                // a present one needs both target and id to be absent or primitive.
                this == null || isAbsentOrPrimitive(this["target"]) &&
                    isAbsentOrPrimitive(this["id"])
            }
        "session.closed", "session.usage.updated" ->
            with((this["usage"] as? JsonObject)?.get("seconds")) {
                this == null || this is JsonPrimitive
            }
        else -> true
    }

/**
 * isString is false for JSON null, so an explicit "id": null fails here even though a missing id
 * passes.
 */
private fun isAbsentOrString(element: JsonElement?): Boolean {
    val primitive = element as? JsonPrimitive
    return element == null || primitive?.isString == true
}

/**
 * JsonNull is a JsonPrimitive in kotlinx.serialization, so an explicit null passes this check.
 */
private fun isAbsentOrPrimitive(element: JsonElement?): Boolean =
    element == null || element is JsonPrimitive

/** A failure of the live connection, with the message to show. */
class TransportFailure(override val message: String) : Exception(message)

/**
 * The live conversation over WebRTC: microphone audio out, the tutor's audio in, and JSON events on
 * the data channel. Events reach [onEvent] in the coordinator's vocabulary (`session.started`,
 * `session.output_transcript.delta` ...); OpenAI's own realtime events are translated to it.
 */
class LiveTransport(context: Context) {
    /**
     * Kept as the application context, so an Activity passed in is not retained;
     * ConnectionStateUpdate also reads strings from it.
     */
    val applicationContext: Context = context.applicationContext
    /** Raised by each connect and disconnect, so a failure of an earlier one is not reported. */
    val generation = AtomicLong()
    /**
     * Set only by connect and cleared only by cleanupIfCurrent. It is volatile so a check made
     * from a callback thread sees the latest attempt.
     */
    @Volatile var activeAttempt: Attempt? = null
        private set
    var onFailure: ((String) -> Unit)? = null
    var onLevels: ((Double, Double) -> Unit)? = null
    var onEvent: ((JsonObject) -> Unit)? = null

    /**
     * The SupervisorJob keeps one failing child from cancelling the others. Main.immediate runs
     * relaunched callbacks on the main thread, without a further dispatch when they are already
     * there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * WebRTC is initialised once, on the first open, rather than when the transport is
     * constructed.
     */
    private val factory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions(),
        )
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    /**
     * Holds everything one connect owns. fail completes iceComplete and started exceptionally, and
     * cleanupIfCurrent cancels them. send checks channelOpen, and closing marks an intended end.
     */
    class Attempt {
        val iceComplete = CompletableDeferred<Unit>()
        val started = CompletableDeferred<Unit>()
        var peer: PeerConnection? = null
        var channel: DataChannel? = null
        val channelOpen = AtomicBoolean(false)
        val closing = AtomicBoolean(false)
        var networkRecovery: NetworkRecovery? = null
        internal var lease: LiveSessionLease? = null
        /**
         * Actions are appended in the order resources are acquired, and cleanupIfCurrent runs them
         * in reverse.
         */
        internal var release: List<() -> Unit> = emptyList()
        internal var levels: Job? = null
        /**
         * The monotonic base for the transcript timestamps that translate builds.
         */
        internal val startedAt = SystemClock.elapsedRealtime()
    }

    /** Fails the attempt when the network stays disconnected for [RECOVERY_MS]. */
    class NetworkRecovery(private val scope: CoroutineScope, private val onLost: () -> Unit) {
        private var timer: Job? = null

        /**
         * Only the first disconnect starts the timer; later disconnects do not extend it. The
         * attempt is therefore lost RECOVERY_MS after the first unrecovered disconnect.
         */
        fun disconnected() {
            if (timer == null) timer = scope.launch { delay(RECOVERY_MS); onLost() }
        }

        /**
         * cleanupIfCurrent also calls this, so a pending timer cannot fire after the attempt ends.
         */
        fun connected() {
            timer?.cancel()
            timer = null
        }
    }

    /** Connects a new session, replacing any current one; returns once the session has started. */
    suspend fun connect(provider: LiveSessionProvider, instructions: String, history: JsonArray, locale: String) {
        // The current attempt is torn down before the new Attempt is created.
        disconnect()
        val attempt = Attempt()
        // This is made current before open, because routeCommunicationAudio and the focus and
        // device callbacks all return early for an attempt that is not current.
        activeAttempt = attempt
        try {
            open(attempt)
            setOfferDescription(this, attempt, createOfferFor(this, attempt))
            // onIceCandidate does nothing, so candidates never travel one by one. The offer is
            // read from the local description only after gathering completes, so it contains them.
            withTimeout(ICE_TIMEOUT_MS) { awaitIceComplete(attempt) }
            val offer = attempt.peer?.localDescription?.description ?: throw failure(R.string.error_transport_connection)
            // This may suspend for a long time, and disconnect or another connect can replace the
            // attempt meanwhile.
            val connection = provider.createLiveSession(LiveSessionRequest(offer, instructions, locale))
            // When replaced, the session the provider just opened is closed rather than kept.
            if (!isCurrent(attempt)) {
                connection.lease?.let { scope.launch { closeLater(it) } }
                // A failure meanwhile is thrown as such; a replaced attempt ends as cancelled.
                @OptIn(ExperimentalCoroutinesApi::class)
                throw attempt.started.takeIf { it.isCompleted }?.getCompletionExceptionOrNull() ?: CancellationException("replaced")
            }
            // The lease is stored before the answer is applied, so a later failure's cleanup
            // closes it.
            attempt.lease = connection.lease
            setAnswerDescription(this, attempt, connection.sdp)
            // The wait ends when receive sees session.started or mural.session.created, or when
            // fail completes the deferred exceptionally.
            withTimeout(START_TIMEOUT_MS) { awaitStarted(attempt) }
            // The earlier passages go in as conversation items before the learner speaks.
            history.forEach { send(attempt, buildJsonObject { put("type", "conversation.item.create"); put("item", it) }) }
            // Level polling starts only after a successful start; cleanupIfCurrent cancels it.
            attempt.levels = scope.launch { pollLevels(attempt) }
        } catch (error: Exception) {
            // NonCancellable lets cleanup finish even when the connecting coroutine itself was
            // cancelled.
            withContext(NonCancellable) { cleanupAttempt(this@LiveTransport, attempt) }
            // A TimeoutCancellationException is a CancellationException, so without this mapping a
            // timeout would end the connect as a plain cancellation.
            if (error is TimeoutCancellationException) throw failure(R.string.error_transport_timeout)
            throw error
        }
    }

    /** Ends the current session, if any. */
    fun disconnect() {
        // The generation rises even when no attempt is active.
        generation.incrementAndGet()
        activeAttempt?.let { cleanupIfCurrent(it) }
    }

    /** Sends a typed learner message and asks for a reply; false when the channel is not open. */
    fun sendText(text: String): Boolean {
        // Two events are sent. Because `&&` short-circuits, a failed item send skips
        // response.create and returns false.
        val attempt = activeAttempt ?: return false
        val item = buildJsonObject {
            put("type", "message")
            put("role", "user")
            put("content", buildJsonArray { add(buildJsonObject { put("type", "input_text"); put("text", text) }) })
        }
        return send(attempt, buildJsonObject { put("type", "conversation.item.create"); put("item", item) }) &&
            send(attempt, buildJsonObject { put("type", "response.create") })
    }

    /**
     * This compares identity, so a new Attempt never matches an older one.
     */
    fun isCurrent(attempt: Attempt): Boolean = activeAttempt === attempt

    fun fail(attempt: Attempt, message: String) {
        if (!isCurrent(attempt)) return
        // While connect still waits, it throws the failure itself; later ones go to onFailure.
        val connecting = !attempt.started.isCompleted
        val failure = TransportFailure(message)
        // Completing both deferreds wakes whichever wait connect is in, and connect throws this
        // failure. After the session has started both calls have no effect.
        attempt.iceComplete.completeExceptionally(failure)
        attempt.started.completeExceptionally(failure)
        // The generation is captured now, so a disconnect before the launched report runs has
        // already raised it past this value.
        val failureGeneration = generation.get()
        cleanupIfCurrent(attempt)
        if (!connecting) scope.launch { reportFailure(this@LiveTransport, failureGeneration, message) }
    }

    fun audioFailure(attempt: Attempt) = fail(attempt, applicationContext.getString(R.string.error_transport_audio_stopped))

    /**
     * Clearing activeAttempt first means the channel and peer callbacks triggered by the release
     * actions find the attempt not current and ignore it. A second call returns at once. Each
     * release runs inside runCatching, so one that throws does not skip the rest. The lease is
     * closed asynchronously, and the levels are reset to zero.
     */
    fun cleanupIfCurrent(attempt: Attempt) {
        if (!isCurrent(attempt)) return
        activeAttempt = null
        attempt.closing.set(true)
        attempt.levels?.cancel()
        attempt.networkRecovery?.connected()
        attempt.iceComplete.cancel()
        attempt.started.cancel()
        attempt.release.asReversed().forEach { runCatching(it) }
        attempt.lease?.let { scope.launch { closeLater(it) } }
        scope.launch { emitLevels(null, this@LiveTransport, 0.0, 0.0) }
    }

    /**
     * A null peer resumes with the connection failure; otherwise SdpResult resumes with the
     * created description.
     */
    suspend fun createOffer(attempt: Attempt): SessionDescription = suspendCancellableCoroutine { continuation ->
        val peer = attempt.peer ?: return@suspendCancellableCoroutine continuation.resumeWithException(failure(R.string.error_transport_connection))
        peer.createOffer(SdpResult(continuation) { it }, MediaConstraints())
    }

    /**
     * offer selects the local description; otherwise the remote description is set.
     */
    suspend fun setDescription(attempt: Attempt, offer: Boolean, description: SessionDescription) {
        suspendCancellableCoroutine { continuation ->
            val peer = attempt.peer ?: return@suspendCancellableCoroutine continuation.resumeWithException(failure(R.string.error_transport_connection))
            val observer = SdpResult<Unit>(continuation) { }
            if (offer) peer.setLocalDescription(observer, description) else peer.setRemoteDescription(observer, description)
        }
    }

    /** Voice audio goes to a headset when one is connected, else to the loudspeaker. */
    fun routeCommunicationAudio(attempt: Attempt) {
        // Audio is routed only for the current attempt, and the communication mode is set before a
        // device is chosen.
        if (!isCurrent(attempt)) return
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.availableCommunicationDevices
            // Headsets are preferred, then the built-in speaker. When neither is available, the
            // mode stays set but the device is left unchanged.
            val device = devices.firstOrNull { it.type in headsetTypes }
                ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?: return
            // check throws when the system refuses the device, and open maps that to the
            // audio-stopped failure.
            check(audioManager.setCommunicationDevice(device))
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).none { it.type in headsetTypes }
        }
    }

    private fun open(attempt: Attempt) {
        // The permission is checked before anything is acquired, so this failure leaves nothing to
        // release.
        if (applicationContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw failure(R.string.error_transport_microphone)
        }
        val release = mutableListOf<() -> Unit>()
        // The list is attached before any acquisition, so a throw partway through still leaves the
        // earlier resources for cleanup to release.
        attempt.release = release
        val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            )
            .setOnAudioFocusChangeListener({ change ->
                if (change == AudioManager.AUDIOFOCUS_LOSS) {
                    // Only a permanent loss of focus fails the attempt; transient losses are
                    // ignored.
                    fail(attempt, applicationContext.getString(R.string.error_transport_audio_interrupted))
                }
            }, Handler(Looper.getMainLooper()))
            .build()
        if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            throw failure(R.string.error_transport_audio_focus)
        }
        // Abandoning focus is pushed only after focus was granted.
        release += { audioManager.abandonAudioFocusRequest(focus) }
        // The routing reset is pushed before routing is attempted, so a routing failure still
        // restores the normal mode.
        release += {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice()
            audioManager.mode = AudioManager.MODE_NORMAL
        }
        // Devices being added or removed trigger rerouting on the main scope.
        val deviceCallback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                scope.launch { rerouteAudio(this@LiveTransport, attempt) }
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                scope.launch { rerouteAudio(this@LiveTransport, attempt) }
            }
        }
        audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
        release += { audioManager.unregisterAudioDeviceCallback(deviceCallback) }
        try {
            routeCommunicationAudio(attempt)
        } catch (e: Exception) {
            throw failure(R.string.error_transport_audio_stopped)
        }

        val source = factory.createAudioSource(MediaConstraints())
        release += { source.dispose() }
        val track = factory.createAudioTrack("microphone", source)
        release += { track.dispose() }
        // No ICE servers are configured, so gathering has no STUN or TURN server to query.
        val peer = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList<PeerConnection.IceServer>()), PeerObserver(attempt))
            ?: throw failure(R.string.error_transport_connection)
        attempt.peer = peer
        release += { peer.dispose() }
        // The recovery timer needs the scope and this attempt, and ConnectionStateUpdate drives
        // it.
        attempt.networkRecovery = NetworkRecovery(scope) {
            fail(attempt, applicationContext.getString(R.string.error_transport_network_lost))
        }
        peer.addTrack(track, listOf("mural"))
        val channel = peer.createDataChannel("oai-events", DataChannel.Init())
            ?: throw failure(R.string.error_transport_connection)
        attempt.channel = channel
        // Runs before the peer's dispose, as the release list is run last to first.
        release += {
            channel.unregisterObserver()
            channel.close()
            channel.dispose()
        }
        // The observer is registered only after the channel's release action exists.
        channel.registerObserver(ChannelObserver(attempt))
    }

    private fun send(attempt: Attempt, event: JsonObject): Boolean {
        val channel = attempt.channel ?: return false
        // This returns false for an attempt that has been replaced or whose channel is not open
        // yet.
        if (!isCurrent(attempt) || !attempt.channelOpen.get()) return false
        // The event is sent as a text (non-binary) buffer of its JSON, encoded as UTF-8.
        return channel.send(DataChannel.Buffer(ByteBuffer.wrap(event.toString().toByteArray()), false))
    }

    private fun receive(attempt: Attempt, text: String) {
        if (!isCurrent(attempt)) return
        // Non-JSON text and JSON that is not an object both become null, and a malformed event
        // fails the whole attempt.
        val event = try { Json.parseToJsonElement(text).jsonObject } catch (e: Exception) { null }
        val type = event?.string("type")
        if (event == null || type == null || !event.isSafeForCoordinator(type)) {
            fail(attempt, applicationContext.getString(R.string.error_transport_invalid_event))
            return
        }
        // A null translation drops the event without notice.
        val coordinated = translate(attempt, type, event) ?: return
        // complete has no effect when started is already completed or failed, so a duplicate start
        // event is harmless.
        when (coordinated.string("type")) {
            "session.started", "mural.session.created" -> attempt.started.complete(Unit)
            // The server ends the session; the channel closing after this is no failure.
            "session.closed" -> attempt.closing.set(true)
        }
        onEvent?.invoke(coordinated)
    }

    /** OpenAI's realtime events in the coordinator's vocabulary; null drops the event. */
    private fun translate(attempt: Attempt, type: String, event: JsonObject): JsonObject? {
        // start_ms and end_ms both receive the arrival time. For example, an event arriving 1500
        // ms after the Attempt was created gets 1500 for both.
        val now = SystemClock.elapsedRealtime() - attempt.startedAt
        fun delta(kind: String, text: String?) = text?.let {
            buildJsonObject {
                put("type", kind)
                put("delta", it)
                put("event_id", event.string("item_id"))
                put("start_ms", now)
                put("end_ms", now)
            }
        }
        return when (type) {
            "session.created" -> buildJsonObject {
                put("type", "session.started")
                putJsonObject("session") { put("id", (event["session"] as? JsonObject)?.string("id")) }
            }
            "response.output_audio_transcript.delta" -> delta("session.output_transcript.delta", event.string("delta"))
            "conversation.item.input_audio_transcription.delta" -> delta("session.input_transcript.delta", event.string("delta"))
            else -> if (type.startsWith("session.") || type.startsWith("mural.")) event else null
        }
    }

    private suspend fun pollLevels(attempt: Attempt) {
        // The loop ends once the attempt is no longer current, and cleanupIfCurrent also cancels
        // the job.
        while (isCurrent(attempt)) {
            attempt.peer?.getStats { report ->
                var input = 0.0
                var output = 0.0
                for (stats in report.statsMap.values) {
                    // Entries without a numeric audioLevel are skipped, as are entries that are
                    // not audio.
                    val level = (stats.members["audioLevel"] as? Number)?.toDouble() ?: continue
                    if (stats.members["kind"] != "audio") continue
                    // media-source gives the microphone level and inbound-rtp the received level.
                    // When several entries share a type, the last one read wins.
                    when (stats.type) {
                        "media-source" -> input = level
                        "inbound-rtp" -> output = level
                    }
                }
                // The stats callback may arrive off the main thread, so emitting is relaunched on
                // the scope.
                scope.launch { emitLevels(attempt, this@LiveTransport, input, output) }
            }
            // With LEVELS_MS at 100, polling runs about ten times a second.
            delay(LEVELS_MS)
        }
    }

    private fun failure(messageID: Int) = TransportFailure(applicationContext.getString(messageID))

    /**
     * Each callback resumes only while the continuation is active, so a result that arrives after
     * a timeout or cancellation is ignored.
     */
    private inner class SdpResult<T>(
        private val continuation: CancellableContinuation<T>,
        private val created: (SessionDescription) -> T,
    ) : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {
            if (continuation.isActive) continuation.resume(created(description))
        }

        override fun onSetSuccess() {
            // The cast holds because setDescription is the only user that relies on onSetSuccess,
            // and it uses T = Unit.
            @Suppress("UNCHECKED_CAST")
            if (continuation.isActive) continuation.resume(Unit as T)
        }

        override fun onCreateFailure(error: String?) = failed()

        override fun onSetFailure(error: String?) = failed()

        // The WebRTC error text is dropped in favour of the generic connection message.
        private fun failed() {
            if (continuation.isActive) continuation.resumeWithException(failure(R.string.error_transport_connection))
        }
    }

    private inner class PeerObserver(private val attempt: Attempt) : PeerConnection.Observer {
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
            // Completion has no effect if fail or cleanup has already settled iceComplete.
            if (state == PeerConnection.IceGatheringState.COMPLETE) attempt.iceComplete.complete(Unit)
        }

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            // Relaunched on the main scope; ConnectionStateUpdate checks whether the attempt is
            // still current when it runs.
            scope.launch { ConnectionStateUpdate(this@LiveTransport, attempt, state)() }
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceCandidate(candidate: IceCandidate) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    private inner class ChannelObserver(private val attempt: Attempt) : DataChannel.Observer {
        override fun onBufferedAmountChange(previous: Long) = Unit

        override fun onStateChange() {
            scope.launch { onDataChannelStateChange(this@LiveTransport, attempt) }
        }

        override fun onMessage(buffer: DataChannel.Buffer) {
            // The buffer is reused after this returns, so its bytes are copied first.
            val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
            if (buffer.binary) return
            scope.launch { receive(attempt, String(bytes, Charsets.UTF_8)) }
        }
    }

    private companion object {
        /**
         * Ten seconds for ICE gathering, twenty for the start event, ten for a network recovery,
         * and a hundred milliseconds between level polls.
         */
        const val ICE_TIMEOUT_MS = 10_000L
        const val START_TIMEOUT_MS = 20_000L
        const val RECOVERY_MS = 10_000L
        const val LEVELS_MS = 100L
        val headsetTypes = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        )
    }
}
