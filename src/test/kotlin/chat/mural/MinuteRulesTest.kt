/*
 * Checks the bounds that MinuteStoreOffer and MinuteStorePurchase enforce in their constructors,
 * which reject bad store data with IllegalArgumentException. It also checks how an offer is
 * compared with a catalogued MinuteProduct.
 */
package chat.mural

import chat.mural.core.MinuteProduct
import chat.mural.core.MinuteStoreOffer
import chat.mural.core.MinuteStorePurchase
import chat.mural.core.MinuteStorePurchaseState
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MinuteRulesTest {
    /**
     * Lower-case hyphenated UUID form; an upper-case or hyphen-free copy is refused.
     */
    private val handle = "0123abcd-0000-4000-8000-00000000beef"

    private fun offer(
        handle: String = this.handle, product: String = "minutes_60", currency: String = "USD",
        micros: Long = 4_990_000, price: String = "\$4.99",
    ) = MinuteStoreOffer(handle, product, currency, micros, price)

    private fun rejected(block: () -> Any) {
        assertThrows(IllegalArgumentException::class.java) { block() }
    }

    @Test
    fun offerRejectsMalformedStoreData() {
        // The largest accepted values: a 100-character product id, 10^14 micros and a
        // 100-character price.
        offer(product = "a" + "._9".repeat(33), micros = 100_000_000_000_000, price = "x".repeat(100))
        offer(micros = 1)
        rejected { offer(handle = handle.uppercase()) }
        rejected { offer(handle = "0123abcd00004000800000000000beef") }
        // A leading underscore, capital letters and more than 100 characters each make a product
        // id invalid.
        rejected { offer(product = "_minutes") }
        rejected { offer(product = "Minutes") }
        rejected { offer(product = "a".repeat(101)) }
        // Currency must be exactly three upper-case letters.
        rejected { offer(currency = "usd") }
        rejected { offer(currency = "USDT") }
        rejected { offer(micros = 0) }
        rejected { offer(micros = 100_000_000_000_001) }
        // Price text must be non-blank, at most 100 characters long, and free of control
        // characters such as a newline.
        rejected { offer(price = " ") }
        rejected { offer(price = "x".repeat(101)) }
        rejected { offer(price = "\$4.99\n") }
    }

    @Test
    fun offerMatchesOnlyTheCataloguedProductAndPrice() {
        val product = MinuteProduct("pack60", "minutes_60", 60, "usd", 499)
        // 499 minor units are 4,990,000 micros, so one micro more fails; the two currency codes
        // match regardless of case.
        assertTrue(offer().matches(product))
        assertFalse(offer(micros = 4_990_001).matches(product))
        assertFalse(offer(product = "minutes_120").matches(product))
        assertFalse(offer(currency = "EUR").matches(product))
        // Yen have no minor unit, so 500 is 500 yen.
        assertTrue(offer(currency = "JPY", micros = 500_000_000, price = "\u00a5500").matches(product.copy(currency = "jpy", unitAmountMinor = 500)))
    }

    @Test
    fun purchaseNeedsAVisibleAsciiTokenAndAPositiveQuantityAndHidesTheToken() {
        // 10 + 4,086 = 4,096 characters, the longest accepted token.
        val token = "tok.EN-1~!" + "x".repeat(4_086)
        val purchase = MinuteStorePurchase(token, MinuteStorePurchaseState.PURCHASED, 3)
        // toString leaves the token out.
        assertFalse(purchase.toString().contains("tok"))
        rejected { MinuteStorePurchase("", MinuteStorePurchaseState.PURCHASED) }
        rejected { MinuteStorePurchase(token + "x", MinuteStorePurchaseState.PURCHASED) }
        // Spaces and non-ASCII letters are refused, as is a quantity of zero.
        rejected { MinuteStorePurchase("tok en", MinuteStorePurchaseState.PENDING) }
        rejected { MinuteStorePurchase("t\u00f6k", MinuteStorePurchaseState.PENDING) }
        rejected { MinuteStorePurchase("token", MinuteStorePurchaseState.PENDING, 0) }
    }
}
