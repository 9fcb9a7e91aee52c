/*
 * Ties an order ID to account and profile IDs, checks their formats on construction and keeps them
 * out of toString.
 */
package chat.mural.core

public data class PlayOrderBinding(
    public val orderID: String,
    public val obfuscatedAccountID: String,
    public val obfuscatedProfileID: String
) {
    init {
        require(minuteUUID.matches(orderID))
        require(Regex("[a-f0-9]{64}").matches(obfuscatedAccountID) && Regex("[a-f0-9]{64}").matches(obfuscatedProfileID))
    }

    override fun toString(): String = "PlayOrderBinding(redacted)"
}
