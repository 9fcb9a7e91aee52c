/*
 * Serializable provider flags; a missing googleAndroid value decodes as false.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

@Serializable
internal data class AccountProviders(
    val googleAndroid: Boolean = false,
)
