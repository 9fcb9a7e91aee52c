package chat.mural.core

// The token is sensitive and must stay out of diagnostic strings.
class MinuteStorePurchase(
    val token: String,
    val state: MinuteStorePurchaseState,
    val quantity: Int = 1,
) {
    init {
        // Quantity must be at least one; zero or negative counts throw.
        require(validPurchaseToken(token) && quantity > 0)
    }

    override fun toString(): String = "MinuteStorePurchase(redacted)"
}
