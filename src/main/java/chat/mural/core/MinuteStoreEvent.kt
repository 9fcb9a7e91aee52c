package chat.mural.core

// Diagnostic rendering shows only the outcome and the purchase count, never the purchases.
data class MinuteStoreEvent(
    val outcome: MinuteStoreOutcome,
    val purchases: List<MinuteStorePurchase> = emptyList(),
) {
    init {
        // An event carrying more than 100 purchases throws IllegalArgumentException at
        // construction.
        require(purchases.size <= 100)
    }

    override fun toString(): String =
        "MinuteStoreEvent($outcome, count=${purchases.size})"
}
