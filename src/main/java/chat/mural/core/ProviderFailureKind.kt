package chat.mural.core

import kotlinx.serialization.Serializable

/** Why the personal-key provider refused to work; kept in preferences until it is resolved. */
@Serializable
enum class ProviderFailureKind { creditExhausted, spendLimit, usageLimit, quota, authentication, other }
