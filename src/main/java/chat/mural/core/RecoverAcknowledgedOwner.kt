/*
 * Passes the acknowledged value to the supplied clear callback and suspends until it returns.
 */
package chat.mural.core

suspend fun recoverAcknowledgedOwner(clear: suspend (String) -> Unit, acknowledged: String) {
    clear(acknowledged)
}
