/*
 * Immutable snapshot of minute-purchase state; the defaults describe an idle, unavailable store
 * with no packs or balance, the PLAY channel and a maximum quantity of one.
 */
package chat.mural.core

data class MinutePurchaseState(
    val busy: Boolean = false,
    val available: Boolean = false,
    val packs: List<MinutePack> = emptyList(),
    val balance: MinuteBalance? = null,
    val purchaseInProgress: Boolean = false,
    val notice: MinutePurchaseNotice? = null,
    val channel: PurchaseChannel = PurchaseChannel.PLAY,
    val maximumQuantity: Int = 1,
    val regionUnavailable: Boolean = false,
)
