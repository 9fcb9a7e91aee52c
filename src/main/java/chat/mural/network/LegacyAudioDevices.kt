/*
 * Groups audio output device types, SCO device IDs and two SCO flags as one value.
 */
package chat.mural.network

/**
 * As a data class, equality and hashing compare all four fields.
 */
data class LegacyAudioDevices(
    val outputTypes: List<Int>,
    val scoDeviceIDs: Set<Int>,
    val scoOn: Boolean,
    val canUseScoOffCall: Boolean
)
