/*
 * Sells minute packs to the signed-in member through the commerce client and shows the account's
 * balance beside them. refresh and restore share load, which reads the stored session, optionally
 * runs a step first (restore checks the latest order), then reads catalogue and balance into one
 * state update. buy creates an order for a pack of the loaded catalogue and opens its checkout URL
 * in the browser; the balance shows new minutes only after a later load. busy guards loads and
 * purchaseInProgress guards purchases, so each runs one at a time.
 */
package chat.mural

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import chat.mural.core.AccountSession
import chat.mural.core.MinuteCommerceFailure
import chat.mural.core.MinutePurchaseNotice
import chat.mural.core.MinutePurchaseState
import chat.mural.core.PurchaseChannel
import chat.mural.network.AccountSessionStore
import chat.mural.network.ManagedAccountClient
import chat.mural.network.ManagedAccountConfiguration
import chat.mural.network.MinuteCommerceClient
import chat.mural.network.MinuteCommerceConfiguration
import chat.mural.network.MinuteOrder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Minute packs for the signed-in member. A purchase only creates an order and opens its checkout;
 * the service adds the minutes once the order is paid, and the balance shows them.
 */
class MinutePurchaseViewModel(application: Application) : AndroidViewModel(application) {
    private val account = ManagedAccountConfiguration.configured()?.let { ManagedAccountClient(it) }
    /**
     * Without either configuration the matching client is null, and refresh, restore and buy
     * return at once.
     */
    private val commerce = MinuteCommerceConfiguration.configured()?.let { MinuteCommerceClient(it, BuildConfig.PURCHASE_CHANNEL) }
    private val store = AccountSessionStore(application)
    /**
     * Any channel other than "stripe" counts as Play.
     */
    private val channel = if (BuildConfig.PURCHASE_CHANNEL == "stripe") PurchaseChannel.STRIPE else PurchaseChannel.PLAY
    // Only the Stripe checkout exists in this build: Play purchases would need the billing library.
    val enabled: Boolean = BuildConfig.MINUTE_PURCHASES_ENABLED && account != null && commerce != null && channel == PurchaseChannel.STRIPE
    /**
     * The state starts with the channel alone; packs stay empty until the first load, so buy
     * returns early before then.
     */
    private val current = MutableStateFlow(MinutePurchaseState(channel = channel))
    val state: StateFlow<MinutePurchaseState> = current.asStateFlow()

    /** Reads the packs on sale and the balance. */
    fun refresh() = load(null)

    /** Looks up the latest order, so a purchase finished in the browser shows here, then reloads. */
    fun restore() = load { commerce, session ->
        commerce.orders(session).firstOrNull()?.let { if (it.state == "open") MinutePurchaseNotice.PENDING else notice(it) }
    }

    fun buy(packID: String, quantity: Int) {
        val commerce = commerce ?: return
        val state = current.value
        // The pack must be in the last loaded catalogue; an unknown id does nothing.
        val pack = state.packs.firstOrNull { it.id == packID } ?: return
        // Checked before any state changes, so a refused purchase leaves the state untouched.
        if (!enabled || state.purchaseInProgress) return
        current.update { it.copy(purchaseInProgress = true, notice = null) }
        viewModelScope.launch {
            try {
                val session = store.read() ?: throw MinuteCommerceFailure.SignInRequired
                // The quantity is clamped to 1..maximumQuantity of the state read above: 0 becomes
                // 1, and 12 with a maximum of 10 becomes 10.
                val order = commerce.createOrder(session, pack, quantity.coerceIn(1, state.maximumQuantity))
                // Checkout opens only for an open order that has a URL; FLAG_ACTIVITY_NEW_TASK is
                // needed because the application context, not an activity, starts it.
                order.checkoutURL?.takeIf { order.state == "open" }?.let { url ->
                    getApplication<Application>().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                // The notice reflects the order's state when it was created, not whether the
                // payment later went through.
                current.update { it.copy(purchaseInProgress = false, notice = notice(order)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // update works on the current value rather than the snapshot taken before launch,
                // so a load that finished meanwhile is kept.
                current.update { failed(it.copy(purchaseInProgress = false), e) }
            }
        }
    }

    /**
     * before runs after the session is read and before the catalogue, so its notice lands in the
     * same update as packs and balance; a null before, as refresh passes, skips that step.
     */
    private fun load(before: (suspend (MinuteCommerceClient, AccountSession) -> MinutePurchaseNotice?)?) {
        val commerce = commerce ?: return
        val account = account ?: return
        if (current.value.busy) return
        current.update { it.copy(busy = true, notice = null) }
        viewModelScope.launch {
            try {
                // A missing session becomes SignInRequired, which failed turns into the sign-in
                // notice.
                val session = store.read() ?: throw MinuteCommerceFailure.SignInRequired
                val notice = before?.invoke(commerce, session)
                val catalog = commerce.catalog(session)
                // The balance comes from the account client, not the commerce client.
                val balance = account.minutes(session)
                current.update {
                    // Sale is available only when the catalogue has packs, and a successful load
                    // clears an earlier region flag.
                    it.copy(
                        busy = false, available = catalog.packs.isNotEmpty(), packs = catalog.packs, balance = balance,
                        notice = notice, maximumQuantity = catalog.maximumQuantity, regionUnavailable = false,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                current.update { failed(it.copy(busy = false), e) }
            }
        }
    }

    /**
     * Every order state other than "paid" and "canceled", "open" included, reads as OPENED.
     */
    private fun notice(order: MinuteOrder): MinutePurchaseNotice = when (order.state) {
        "paid" -> MinutePurchaseNotice.ADDED
        "canceled" -> MinutePurchaseNotice.CANCELED
        else -> MinutePurchaseNotice.OPENED
    }

    /**
     * Region unavailability also drops the loaded packs, so buy can no longer find one; other
     * failures mark sale unavailable but keep the packs and add no notice.
     */
    private fun failed(state: MinutePurchaseState, error: Exception): MinutePurchaseState = when (error) {
        MinuteCommerceFailure.SignInRequired -> state.copy(notice = MinutePurchaseNotice.SIGN_IN_AGAIN)
        MinuteCommerceFailure.RegionUnavailable -> state.copy(available = false, packs = emptyList(), regionUnavailable = true)
        else -> state.copy(available = false, regionUnavailable = false)
    }
}
