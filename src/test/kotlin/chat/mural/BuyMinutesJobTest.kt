/*
 * Walks a member through buying minute packs against StandInServer, with each step depending on
 * what the server kept from the step before. The member signs in from the purchase sheet, picks
 * the 60-minute pack, raises the quantity to two and continues, which must fire a VIEW intent at
 * the server's checkout path. The order is then followed through MinutePurchaseViewModel's state:
 * PENDING with no paid time before payOrder, ADDED with two hours after it. Last, the server's
 * region and outage flags are flipped in turn, and each must bring its own message.
 */
package chat.mural

import android.content.Intent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import chat.mural.core.MinutePurchaseNotice
import chat.mural.core.PurchaseChannel
import chat.mural.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A member buys minute packs (Stripe channel): an order and its checkout, unpaid until paid; restore; region closed, then an outage. */
class BuyMinutesJobTest : JobTest() {
    /**
     * Looked up on each access, so it resolves against whatever activity the rule holds; for the
     * same activity the provider hands back the same view model each time.
     */
    private val minutes get() = androidx.lifecycle.ViewModelProvider(rule.activity)[MinutePurchaseViewModel::class.java]

    @Test
    fun orderOpensCheckoutAndStaysUnpaid() {
        onboard()
        openAccount()
        text(R.string.account_change_provider).performClick()
        // Signed in from the purchase sheet's own button, it shows the packs and the balance (the linked guest's time).
        text(R.string.minute_purchases_sign_in).performClick()
        await("minute-pack-minutes.60").performScrollTo().performClick()
        // The expected line is built from the app's own resources, with the format filled by 10
        // and 0 as for the guest's ten minutes that the member now shows.
        until { shown(hasText(str(R.string.minute_purchases_balance) + ": " + str(R.string.account_time_remaining_format, 10, 0))) }
        // The sheet's actions wait for the account's own refresh after the sign-in.
        until { shown(hasTestTag("minute-purchase-continue") and isEnabled()) }
        // The channel is read before any purchase tap, so the rest of the flow is known to run on
        // the STRIPE channel.
        assertEquals(PurchaseChannel.STRIPE, minutes.state.value.channel)
        rule.onNodeWithContentDescription(str(R.string.minute_quantity_increase)).performClick()
        // A single increase step must read 2, and the paid-minute check below depends on that
        // quantity.
        tag("minute-quantity").assertTextEquals("2")
        tag("minute-purchase-continue").performScrollTo().performClick()

        until { minutes.state.value.notice == MinutePurchaseNotice.OPENED }
        // Robolectric records started activities instead of launching them, so the checkout intent
        // from the continue tap is only readable once the notice reads OPENED.
        val checkout = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertTrue(checkout.dataString!!.startsWith(StandInServer.ORIGIN + "/checkout/"))
        // Nothing is paid yet: the balance shows no paid minutes, and restoring finds the order still open.
        text(R.string.minute_purchases_check).performScrollTo().performClick()
        until { minutes.state.value.notice == MinutePurchaseNotice.PENDING }
        // While the order is open, paid is null rather than zero.
        assertNull(minutes.state.value.balance!!.paid)

        StandInServer.payOrder()
        text(R.string.minute_purchases_check).performScrollTo().performClick()
        until { minutes.state.value.notice == MinutePurchaseNotice.ADDED }
        // Two packs of 60 minutes: 2 × 60 × 60,000 = 7,200,000 ms.
        assertEquals(2 * 60 * 60_000L, minutes.state.value.balance!!.paid!!.milliseconds)

        StandInServer.regionAvailable = false
        minutes.refresh()
        until { shown(hasText(str(R.string.minute_purchases_region_unavailable))) }
        // The refusal must also empty the packs list, not leave the packs loaded earlier.
        assertTrue(minutes.state.value.packs.isEmpty())
        // An outage after that is no region refusal.
        StandInServer.regionAvailable = true
        // The region flag is restored first, so the failure seen next can only come from the
        // outage flag, and its message must differ from the region message.
        StandInServer.unavailable = true
        minutes.refresh()
        until { shown(hasText(str(R.string.minute_purchases_unavailable))) }
    }
}
