/*
 * The pack catalogue and what the purchase sheet shows and reports, including the price check
 * against the store.
 */
package chat.mural.core

import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

/** How minutes are bought: through Google Play, or through a Stripe checkout. */
enum class PurchaseChannel { PLAY, STRIPE }

/**
 * A pack in the service's catalogue. `unitAmountMinor` is the price of one pack in the currency's
 * minor unit (cents for USD); `providerProduct` is the store's product id for it.
 */
data class MinuteProduct(
    val id: String,
    val providerProduct: String,
    val minutes: Int,
    val currency: String,
    val unitAmountMinor: Long,
) {
    /**
     * The price of one pack in millionths of the currency unit: 499 USD cents moves two places
     * left to 4.99, then six places right to 4990000. longValueExact throws when a fraction
     * remains or the value overflows, and Currency.getInstance throws on an unknown code.
     */
    fun expectedMicros(): Long =
        BigDecimal.valueOf(unitAmountMinor)
            .movePointLeft(Currency.getInstance(currency.uppercase(Locale.ROOT)).defaultFractionDigits)
            .movePointRight(6)
            .longValueExact()
}

/** A pack as the purchase sheet offers it, with the price text to show for one pack. */
data class MinutePack(
    val id: String,
    val minutes: Int,
    val currency: String,
    val unitAmountMinor: Long,
    val formattedPrice: String,
)

/**
 * The results that the purchase sheet reports to the learner after a purchase attempt.
 */
enum class MinutePurchaseNotice {
    ADDED,
    OPENED,
    PENDING,
    CANCELED,
    PRICE_CHANGED,
    REVERSED,
    VERIFICATION_FAILED,
    SIGN_IN_AGAIN,
}
