// Stands in for the conversation model at the far end of a live session (OpenAI's realtime model, or the managed
// API's): it answers the data channel's events with the events that network/LiveTransport.kt reads.
package chat.mural.stubs

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.webrtc.signaling

class ConversationPeer private constructor(
    private val session: StandInServer.LiveSession,
    private val send: (String) -> Unit,
    private val hangUp: () -> Unit,
) {
    /** True while the tutor's reply is being spoken (and its transcript streamed). */
    @Volatile var speaking = false
        private set
    private val heard = mutableListOf<String>()
    private var turns = 0

    /** The channel opened: the session starts, and ends by itself at its time limit. */
    fun open() {
        emit(if (session.openAI) "session.created" else "session.started") { putJsonObject("session") { put("id", session.id) } }
        signaling.schedule({ StandInServer.end(session, "reserved_time_ended") }, session.limitMillis, TimeUnit.MILLISECONDS)
    }

    fun receive(text: String) {
        val event = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        // Only user text items and response.create are acted on. Every other event, such as
        // session.update, gets no answer here, whereas the realtime API replies to it with
        // session.updated or an error event.
        when (event.string("type")) {
            "conversation.item.create" -> {
                val item = event["item"] as? JsonObject ?: return
                if (item.string("role") != "user") return
                (item["content"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.string("text") }.forEach { heard += it }
            }
            "response.create" -> reply()
        }
    }

    /** No microphone exists, so the tutor answers typed input only: it asks back what it was told. */
    private fun reply() {
        // Unlike the real model, which composes its own reply and speaks it as audio, this stub
        // only streams a transcript that echoes the last user text. "Hola amigo." becomes "Hola
        // amigo?", sent one word every 60 ms.
        val said = heard.lastOrNull()?.trim()?.trimEnd('.', '!', '?', '。', '！', '？')?.takeIf { it.isNotEmpty() } ?: return
        val item = "item_${session.id}_${++turns}"
        val words = Helper.chunks("$said?")
        speaking = true
        words.forEachIndexed { index, word ->
            signaling.schedule({
                val now = session.elapsedMillis
                if (session.openAI) {
                    emit("response.output_audio_transcript.delta") { put("item_id", item); put("delta", word) }
                } else {
                    emit("session.output_transcript.delta") {
                        put("event_id", item); put("delta", word); put("start_ms", now); put("end_ms", now + WORD_MS)
                    }
                }
                if (index == words.lastIndex) finishTurn()
            }, index * WORD_MS, TimeUnit.MILLISECONDS)
        }
    }

    private fun finishTurn() {
        speaking = false
        if (session.openAI) emit("response.done") { putJsonObject("response") { put("status", "completed") } }
        else emit("session.usage.updated") { usage() }
    }

    /** The app closed the channel: the session ends on the server. */
    fun close() = StandInServer.end(session, null, notifyPeer = false)

    /** The server ended the session: the managed API says so (and why) before it hangs up. */
    fun end(reason: String?) = signaling.execute {
        speaking = false
        if (!session.openAI) emit("session.closed") { usage(); reason?.let { put("reason", it) } }
        signaling.execute(hangUp)
    }

    private fun JsonObjectBuilder.usage() = putJsonObject("usage") { put("seconds", session.elapsedMillis / 1000) }

    private fun emit(type: String, fields: JsonObjectBuilder.() -> Unit) = send(buildJsonObject { put("type", type); fields() }.toString())

    companion object {
        private const val WORD_MS = 60L

        /** The peer of the live session that the answer SDP names (its `s=` line), or null when none is waiting. */
        fun connect(answerSdp: String, send: (String) -> Unit, hangUp: () -> Unit): ConversationPeer? {
            val id = answerSdp.lines().firstOrNull { it.startsWith("s=") }?.removePrefix("s=")?.trim() ?: return null
            return synchronized(StandInServer) {
                val session = StandInServer.liveSession(id) ?: return null
                ConversationPeer(session, send, hangUp).also { session.peer = it }
            }
        }
    }
}
