// Stands in for stream-webrtc-android's native engine (a device): the org.webrtc members that network/ calls.
// ICE gathers at once, the answer connects, and the data channel talks to chat.mural.stubs.ConversationPeer.
package org.webrtc

import android.content.Context
import chat.mural.stubs.ConversationPeer
import java.nio.ByteBuffer
import java.util.concurrent.Executors

/** WebRTC's signalling thread: observers are called here, never on the caller's thread. */
internal val signaling = Executors.newSingleThreadScheduledExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }

class PeerConnectionFactory {
    class InitializationOptions(val applicationContext: Context) {
        class Builder(private val context: Context) {
            fun createInitializationOptions() = InitializationOptions(context)
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder(context)
        }
    }

    class Builder {
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack {
        check(!source.disposed) { "MediaSource has been disposed." }
        return AudioTrack(id)
    }

    /**
     * The configuration, ICE servers included, is ignored. The real factory builds the connection
     * from it and can return null, which this stub never does.
     */
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    companion object {
        @Volatile private var initialized = false

        // This only sets a flag, whereas the real initialize also loads and starts the native
        // WebRTC library.
        @JvmStatic fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic fun builder() = Builder()
    }
}

open class MediaSource {
    @Volatile internal var disposed = false

    open fun dispose() {
        disposed = true
    }
}

/** No microphone exists here: the source never captures. */
class AudioSource : MediaSource()

open class MediaStreamTrack(private val id: String) {
    @Volatile private var disposed = false

    fun id() = id

    open fun dispose() {
        check(!disposed) { "MediaStreamTrack has been disposed." }
        disposed = true
    }
}

class AudioTrack(id: String) : MediaStreamTrack(id)

class RtpSender(private val track: MediaStreamTrack) {
    fun track() = track
}

class PeerConnection(private val observer: Observer) {
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class RTCConfiguration(@JvmField var iceServers: List<*>)

    interface Observer {
        fun onIceGatheringChange(state: IceGatheringState)
        fun onConnectionChange(state: PeerConnectionState)
    }

    private val senders = mutableListOf<RtpSender>()
    private var channel: DataChannel? = null
    private var closed = false
    var localDescription: SessionDescription? = null
        private set

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender =
        RtpSender(track).also { senders += it }

    /**
     * The init is ignored; the real DataChannel.Init carries ordering, retransmit and id settings
     * that shape the channel.
     */
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel? =
        DataChannel(label).also { channel = it }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        val sdp = StringBuilder("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n")
        senders.forEach { sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=msid:- ${it.track().id()}\r\na=sendrecv\r\n") }
        channel?.let { sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=sctp-port:5000\r\n") }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp.toString()))
    }

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) = signaling.execute {
        localDescription = description
        observer.onSetSuccess()
        // The only candidate is the host's own, so gathering completes at once.
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        localDescription = SessionDescription(description.type, description.description + "a=candidate:1 1 udp 2122260223 0.0.0.0 9 typ host\r\n")
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) = signaling.execute {
        if (localDescription == null) return@execute observer.onSetFailure("Called in wrong state: stable")
        observer.onSetSuccess()
        this.observer.onConnectionChange(PeerConnectionState.CONNECTING)
        val channel = channel
        val peer = channel?.let { ConversationPeer.connect(description.description, it::deliver, it::remoteClose) }
        if (channel == null || peer == null || closed) return@execute this.observer.onConnectionChange(PeerConnectionState.FAILED)
        this.observer.onConnectionChange(PeerConnectionState.CONNECTED)
        channel.open(peer)
    }

    fun getStats(callback: RTCStatsCollectorCallback) = signaling.execute {
        val now = System.nanoTime() / 1000
        // No microphone: the local source is silent; the remote track is loud while the peer speaks.
        val stats = mapOf(
            "source" to RTCStats(now, "media-source", "source", mapOf("kind" to "audio", "audioLevel" to 0.0)),
            "inbound" to RTCStats(now, "inbound-rtp", "inbound", mapOf("kind" to "audio", "audioLevel" to (channel?.peerLevel() ?: 0.0))),
        )
        callback.onStatsDelivered(RTCStatsReport(now, stats))
    }

    /**
     * This runs later on the signalling thread, whereas the real dispose closes and frees the
     * connection before it returns.
     */
    fun dispose() = signaling.execute {
        closed = true
        channel?.remoteClose()
    }
}

class DataChannel(val label: String) {
    class Init

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    @Volatile private var state = State.CONNECTING
    @Volatile private var observer: Observer? = null
    private var peer: ConversationPeer? = null

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    fun unregisterObserver() {
        observer = null
    }

    fun state() = state

    fun send(buffer: Buffer): Boolean {
        if (state != State.OPEN) return false
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        // A binary buffer is consumed and reported as sent but goes nowhere, unlike the real
        // channel, which delivers binary messages too.
        if (!buffer.binary) signaling.execute { peer?.receive(String(bytes, Charsets.UTF_8)) }
        return true
    }

    fun close() {
        if (state == State.CLOSED) return
        state = State.CLOSING
        signaling.execute(::remoteClose)
    }

    fun dispose() = signaling.execute {
        observer = null
        remoteClose()
    }

    internal fun open(peer: ConversationPeer) {
        this.peer = peer
        change(State.OPEN)
        peer.open()
    }

    internal fun peerLevel() = if (peer?.speaking == true) 0.5 else 0.0

    internal fun deliver(text: String) = signaling.execute {
        if (state == State.OPEN) observer?.onMessage(Buffer(ByteBuffer.wrap(text.toByteArray()), false))
    }

    internal fun remoteClose() {
        if (state == State.CLOSED) return
        peer?.close()
        peer = null
        change(State.CLOSED)
    }

    private fun change(next: State) {
        state = next
        observer?.onStateChange()
    }
}
