/*
 * Validates a store offer when it is built, throwing IllegalArgumentException if any field is
 * malformed, and compares the offer with a product by id, currency and expected price.
 */
package chat.mural.core

import java.util.Locale

data class MinuteStoreOffer(
    val handle: String,
    val productID: String,
    val currency: String,
    val priceMicros: Long,
    val formattedPrice: String,
) {
    init {
        require(minuteUUID.matches(handle) && minuteIdentifier.matches(productID))
        require(currency.matches(Regex("[A-Z]{3}")))
        // Prices are in micros, so 2,990,000 micros means 2.99; zero or negative prices are
        // rejected.
        require(priceMicros in 1..100_000_000_000_000L)
        require(formattedPrice.isNotBlank() && formattedPrice.length <= 100)
        require(formattedPrice.none(Char::isISOControl))
    }

    // True when product id, upper-cased currency and expected price all agree with the product.
    fun matches(product: MinuteProduct): Boolean =
        productID == product.providerProduct
            && currency == product.currency.uppercase(Locale.ROOT)
            && priceMicros == product.expectedMicros()
}
