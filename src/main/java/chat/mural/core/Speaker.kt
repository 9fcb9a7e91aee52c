package chat.mural.core

import kotlinx.serialization.Serializable

/** Who said a fragment; the name is also the chat role sent with the history. */
@Serializable
enum class Speaker { user, assistant }
