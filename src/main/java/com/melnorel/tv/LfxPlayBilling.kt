package com.melnorel.tv

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The activity both builds the billing client and hosts checkout; changed is called after each
 * state change so the UI can re-read busy, message, price, canBuy and active.
 */
class LfxPlayBilling(
    private val activity: Activity,
    internal val account: LfxAccountSync,
    private val changed: () -> Unit
) {
    /**
     * Coroutines resume on Main, so field updates after account calls happen on the main thread;
     * SupervisorJob keeps one failed launch from cancelling the others, and close cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * active is read only from this lease, so a verified purchase is announced as active only if
     * the lease reports active afterwards.
     */
    private val lease = LfxPremiumLease(activity)
    private var details: ProductDetails? = null
    private var offerToken: String? = null
    private var connecting = false
    internal var purchasesEnabled = false
    /**
     * Set once any lifetime purchase is seen, even a pending one, and it blocks canBuy so a second
     * checkout cannot start.
     */
    private var hasPlayPurchase = false
    var busy = false; private set
    var message: String = "Purchases are not available yet."; private set
    var price: String? = null; private set

    val configured: Boolean get() = "YOUR_PLAY_LICENSE_KEY".isNotBlank() && account.signedIn
    private var closed = false
    internal var obfuscatedAccountId: String? = null
    /**
     * True while verifyPlay is in flight; process will not start a second verification, and
     * queryProduct calls only changed so the confirming message stays in place.
     */
    private var checkingPurchase = false
    private val client = BillingClient.newBuilder(activity).setListener { result, purchases ->
        if (closed) return@setListener
        when (result.responseCode) {
            // A null purchase list on OK is treated as empty, which process reports as no purchase
            // found.
            BillingClient.BillingResponseCode.OK -> process(purchases ?: emptyList())
            BillingClient.BillingResponseCode.USER_CANCELED -> publish("Purchase cancelled.")
            // An already-owned item leads to restore, which re-reads access from the account
            // instead of charging again.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> restore()
            else -> publish("Google Play could not complete the purchase. Please try again.")
        }
    }.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection().build()

    /**
     * buy returns silently unless all of these hold: purchases enabled by the server, details and
     * offer token loaded, nothing in progress, no active lease and no known Play purchase.
     */
    val canBuy get() = configured && purchasesEnabled && details != null && offerToken != null &&
            !busy && !active && !hasPlayPurchase
    val active get() = lease.isActive()
    val purchaseKnown get() = hasPlayPurchase

    /**
     * publish always clears busy, so each async path ends by calling it.
     */
    internal fun publish(status: String) {
        if (closed) return
        busy = false
        message = status
        changed()
    }

    fun refresh() {
        if (closed) return
        refreshDirectAccess()
    }

    /**
     * If the client is ready, this queries again at once; otherwise the connecting flag prevents
     * overlapping startConnection calls until setup finishes or the service disconnects.
     */
    internal fun connect() {
        if (closed) return
        if (!configured) return
        if (client.isReady) {
            queryProduct()
            restore()
            return
        }
        if (connecting) return
        connecting = true
        busy = true
        message = "Connecting to Google Play…"
        changed()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                connecting = false
                if (closed) return
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProduct(); restore()
                } else publish("Google Play purchases are unavailable on this device.")
            }

            override fun onBillingServiceDisconnected() {
                connecting = false
                if (!closed) publish("Google Play disconnected. Please try again.")
            }
        })
    }

    private fun queryProduct() {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder().setProductId("lfx_premium_lifetime")
                        .setProductType(BillingClient.ProductType.INAPP).build()
                )
            ).build()
        client.queryProductDetailsAsync(params) { result, response ->
            if (closed) return@queryProductDetailsAsync
            // Only the lifetime product id is matched; a non-OK result clears details, and the
            // offer lookup below then nulls price and offerToken, so canBuy becomes false.
            details = if (result.responseCode == BillingClient.BillingResponseCode.OK)
                response.productDetailsList.firstOrNull { it.productId == "lfx_premium_lifetime" } else null
            // The first one-time offer supplies both the displayed price and the token that
            // checkout needs.
            val offer = details?.oneTimePurchaseOfferDetailsList?.firstOrNull()
            price = offer?.formattedPrice
            offerToken = offer?.offerToken
            if (!checkingPurchase) publish(
                if (details != null) "One payment. Lifetime Premium. Up to five devices."
                else "Premium is not available for purchase in Google Play yet."
            ) else changed()
        }
    }

    /**
     * When signed out, this stops with guidance. Otherwise busy prevents overlapping refreshes,
     * and the final message is chosen from active, read from the lease after account.refresh
     * completes.
     */
    private fun refreshDirectAccess() {
        if (!configured) {
            publish("Sign in to use your existing Premium, or enter an activation code. Website purchases are opening soon.")
            return
        }
        if (busy) return
        busy = true
        message = "Checking your Premium access…"
        changed()
        scope.launch {
            // Any exception from refresh is caught and reported; this method does not touch the
            // lease itself.
            runCatching {
                account.refresh()
            }.onSuccess {
                publish(
                    if (active) "Premium is active for this device."
                    else "No active Premium found. Enter an activation code, or use the account that purchased Premium."
                )
            }.onFailure {
                publish("Could not refresh Premium. Your saved access is unchanged. Please try again.")
            }
        }
    }

    fun restore() {
        if (closed) return
        refreshDirectAccess()
    }

    // Handles the result of a Google Play purchase query when restoring Premium.
    private fun onRestoredPurchases(result: BillingResult, purchases: List<Purchase>) {
        if (closed) return
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            publish("Unable to restore now. Your saved Premium access is unchanged.")
            return
        }
        val owned = purchases.filter { it.products.contains("lfx_premium_lifetime") }
        if (owned.isNotEmpty()) {
            process(owned)
            return
        }
        hasPlayPurchase = false
        if (!checkingPurchase) publish(
            if (lease.isActive()) "Premium is active for your LFX account."
            else "No Premium purchase found for this Google Play account."
        )
    }

    fun buy() {
        if (!canBuy) return
        val product = details ?: return
        val offer = offerToken ?: return
        busy = true
        message = "Checking purchase availability…"
        changed()
        scope.launch {
            val status = runCatching { account.playStatus() }.getOrNull()
            // Checkout proceeds only if a fresh playStatus still has purchasesEnabled true and an
            // accountId equal to the stored one; a thrown error, a null status or a mismatch ends
            // with a message and busy cleared.
            if (status?.optBoolean("purchasesEnabled") != true ||
                status.optString("accountId") != obfuscatedAccountId) {
                publish("Purchases are temporarily unavailable. Please sign in and try again.")
                return@launch
            }
            // The !! holds here because optString returns a non-null string and the comparison
            // above already rejected a null stored id; the id is attached to the Play purchase.
            val params = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(obfuscatedAccountId!!)
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product)
                            .setOfferToken(offer).build()
                    )
                ).build()
            val checkoutResult = client.launchBillingFlow(activity, params)
            // On OK, busy stays set; the outcome arrives later through the client listener.
            if (checkoutResult.responseCode != BillingClient.BillingResponseCode.OK) {
                publish("Google Play could not open checkout. Please try again.")
            } else {
                message = "Complete your purchase in Google Play."
                changed()
            }
        }
    }

    private fun process(purchases: List<Purchase>) {
        val purchase = purchases.firstOrNull { it.products.contains("lfx_premium_lifetime") }
        // Example: a PENDING purchase sets hasPlayPurchase and publishes the pending message; a
        // PURCHASED one with no check running is verified; any other state, or a check already
        // running, returns without changing the message.
        var shouldVerify = purchase?.purchaseState == Purchase.PurchaseState.PURCHASED &&
            !checkingPurchase
        if (purchase == null) {
            publish("No Premium purchase found.")
            return
        }
        hasPlayPurchase = true
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            publish("Payment is pending. Premium activates after Google Play confirms payment.")
            return
        }
        if (!shouldVerify) return
        checkingPurchase = true
        busy = true
        message = "Confirming Premium…"
        changed()
        scope.launch {
            val verification = runCatching { account.verifyPlay(purchase.purchaseToken) }.getOrNull()
            // Cleared before the result is examined, so a later restore can verify again even
            // after a failure.
            checkingPurchase = false
            // A thrown error and a null result both arrive here as null and point the user to
            // Restore rather than a new purchase.
            if (verification == null) {
                publish("Purchase confirmation is unavailable. Use Restore Purchase to retry; do not buy again.")
                return@launch
            }
            when (verification.optString("status")) {
                "active" -> {
                    // A server status of "active" counts only if the local lease now reports
                    // active too.
                    if (lease.isActive()) publish("Premium is active. Thank you!")
                    else publish("Premium could not be confirmed. Use Restore Purchase to retry.")
                }
                "pending" -> publish("Payment is pending. Premium activates after Google Play confirms payment.")
                "revoked" -> {
                    // For a revoked purchase, the account is refreshed and the message then
                    // follows the lease.
                    account.refresh()
                    publish(
                        if (active) "Premium is active for your LFX account."
                        else "This Google Play purchase is no longer active."
                    )
                }
                "device_limit" -> publish("All five device slots are in use. Manage your registered devices to continue.")
                else -> publish("Premium could not be confirmed. Use Restore Purchase to retry.")
            }
        }
    }

    /**
     * Sets closed first so late callbacks are ignored, then cancels pending coroutines and ends
     * the Play connection; nothing here reopens it.
     */
    fun close() {
        closed = true
        scope.cancel()
        client.endConnection()
    }

}
