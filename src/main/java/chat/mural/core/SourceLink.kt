/*
 * Web citations and the topic briefs that group them, as stored with a session.
 */
package chat.mural.core

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class SourceLink(
    val title: String,
    val url: String,
) {
    /** The URL when it is an absolute http(s) link to a host without credentials, else null. */
    fun safeUrl(): String? {
        // A URL that java.net.URI cannot parse gives null instead of an exception.
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "https" && scheme != "http") return null
        if (uri.host.isNullOrEmpty() || uri.rawUserInfo != null) return null
        return url
    }
}

/** A current topic found on the web, with the sources that back it. */
@Serializable
data class TopicBrief(
    val title: String,
    val summary: String,
    val sources: List<SourceLink> = emptyList(),
)
