/*
 * Tracks whether the single in-app product Globals.unlockIAP is owned, using Google Play Billing.
 * initialize builds the billing client and either settles the answer offline from
 * UserDefaults.unlocked or calls setup, which connects and then starts two independent async
 * queries: product details, kept in unlockSkuDetails for launchPurchaseFlow, and owned purchases,
 * which reconcile purchased and UserDefaults.unlocked. Each step writes the shared state field and
 * pushes it to the weakly held listener. Results of a purchase flow arrive in onPurchasesUpdated
 * and are acknowledged through handlePurchase, while consumePurchase undoes the unlock using the
 * purchase handlePurchase last stored. initialize must run first, because every billing call reads
 * the lateinit billingClient.
 */
package com.prirovia.audioengine.utilities

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.prirovia.audioengine.Globals
import com.prirovia.audioengine.UserDefaults.INSTANCE as UserDefaults
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object BillingManager: PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    /**
     * Stages written to state and handed to the listener as setup, inventory queries and purchases
     * progress.
     */
    enum class IABSTATE {
        NO_INTERNET,
        SETTING_UP,
        SETUP_FAILED,
        SETUP_SUCCESS,
        QUERYING_INVENTORY,
        QUERY_INVENTORY_FAILED,
        QUERY_INVENTORY_SUCCESS,
        PURCHASING,
        PURCHASE_FAILED,
        PURCHASE_SUCCESS,
        PURCHASE_CANCELLED,
        PURCHASE_CONSUMED
    }

    interface IabOperationsListener {
        fun iabStateChanged(state: IABSTATE?)
    }

    /**
     * Held weakly so this singleton does not keep the listener alive; once the referent is
     * collected, state still changes but no one is notified.
     */
    var iabOperationsListener: WeakReference<IabOperationsListener>? = null

    fun setIabOperationsListener(listener: IabOperationsListener) {
        iabOperationsListener = WeakReference(listener)
    }

    private lateinit var billingClient: BillingClient
    /**
     * Becomes true only when the owned-purchases query in setup returns, whatever its response
     * code; it stays false on the offline path of initialize.
     */
    var setupComplete = false
    var purchased = false
    var purchasedIAP: Purchase? = null
    /**
     * Last stage reached; null until initialize runs.
     */
    var state: IABSTATE? = null
    var unlockSkuDetails: ProductDetails? = null
    /**
     * This object itself, so every acknowledgement started in handlePurchase reports to
     * onAcknowledgePurchaseResponse.
     */
    val acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener = this

    fun start() {
    }

    fun initialize(activity: Activity) {
        billingClient = BillingClient
            .newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        state = IABSTATE.SETTING_UP
        // Both the reference and its referent are checked, because the listener may have been set
        // and then collected.
        if (iabOperationsListener != null && iabOperationsListener!!.get() != null) iabOperationsListener!!.get()!!.iabStateChanged(state)

        // Seeded from the stored flag, so purchased has a value even if setup later fails or never
        // runs.
        purchased = UserDefaults.unlocked
        if (!Utilities.isNetworkAvailable()) {
            // Offline and previously unlocked counts as inventory success without contacting
            // billing; unlockSkuDetails stays null, so launchPurchaseFlow will do nothing.
            if (UserDefaults.unlocked) {
                purchased = true
                state = IABSTATE.QUERY_INVENTORY_SUCCESS
                if (iabOperationsListener != null && iabOperationsListener!!.get() != null) iabOperationsListener!!.get()!!.iabStateChanged(
                    state
                )
            } else {
                state = IABSTATE.NO_INTERNET
                if (iabOperationsListener != null && iabOperationsListener!!.get() != null) iabOperationsListener!!.get()!!.iabStateChanged(
                    state
                )
            }
        } else {
            setup()
        }
    }

    fun setup() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    val queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                listOf(
                                    QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(Globals.unlockIAP)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()))
                            .build()

                    // Only the unlock product is requested; if the returned list is empty,
                    // unlockSkuDetails keeps its earlier value yet QUERY_INVENTORY_SUCCESS is
                    // still reported.
                    billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams
                    ) { billingResult, skuDetailsList -> // check billingResult
                        // process returned productDetailsList
                        val responseCode = billingResult.responseCode
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            for (productDetails in skuDetailsList) {
                                if (productDetails.productId == Globals.unlockIAP) {
                                    unlockSkuDetails = productDetails
                                }
                            }
                            state = IABSTATE.QUERY_INVENTORY_SUCCESS
                            if (iabOperationsListener != null && iabOperationsListener!!.get() != null) iabOperationsListener!!.get()!!
                                .iabStateChanged(state)
                        } else {
                            state = IABSTATE.QUERY_INVENTORY_FAILED
                            if (iabOperationsListener != null && iabOperationsListener!!.get() != null) iabOperationsListener!!.get()!!
                                .iabStateChanged(state)
                        }
                    }

                    val params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)

                    // Started without waiting for the product query, so the two callbacks can
                    // finish in either order and the listener may receive QUERY_INVENTORY_SUCCESS
                    // after SETUP_SUCCESS.
                    billingClient.queryPurchasesAsync(params.build()) { billingResult, purchases ->
                        val responseCode: Int = billingResult.responseCode
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            // Reset first so that only a currently PURCHASED purchase listing the
                            // unlock id sets it again; for example, one PENDING purchase of
                            // unlockIAP leaves it false and clears the stored unlock below.
                            purchased = false
                            for (purchase in purchases) {
                                for (sku in purchase.products) {
                                    if (sku == Globals.unlockIAP && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                        handlePurchase(purchase)
                                        purchased = true
                                        UserDefaults.unlocked = true
                                    }
                                }
                            }
                            if (!purchased) { // no unlock purchase found: clear the unlock and turn notifications off
                                UserDefaults.unlocked = false
                                Utilities.cancelAlarm()
                                UserDefaults.notificationsOn = false
                            }
                        }
                        // Reached for any response code; when the query is not OK, purchased keeps
                        // the value seeded from UserDefaults.unlocked.
                        state = IABSTATE.SETUP_SUCCESS
                        setupComplete = true
                        if (iabOperationsListener != null && iabOperationsListener!!.get() != null) iabOperationsListener!!.get()!!.iabStateChanged(state)
                    }
                } else {
                    state = IABSTATE.SETUP_FAILED
                    if (iabOperationsListener != null && iabOperationsListener!!.get() != null) iabOperationsListener!!.get()!!.iabStateChanged(state)
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Only PURCHASED purchases are stored and acknowledged; pending ones pass through untouched,
     * and a later call replaces purchasedIAP.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            purchasedIAP = purchase
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                // the result only goes to onAcknowledgePurchaseResponse
                GlobalScope.launch(Dispatchers.IO) {
                    billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams.build(),
                        acknowledgePurchaseResponseListener
                    )
                }
            }
        }
    }

    /**
     * Receives the outcome of launchBillingFlow; the unlock is only ever granted here, never
     * revoked.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            var unlockPurchased = false
            for (purchase in purchases) {
                handlePurchase(purchase)
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    purchase.products.contains(Globals.unlockIAP)) {
                    unlockPurchased = true
                }
            }
            // PURCHASE_SUCCESS is reported for any OK list, even one without the unlock product,
            // in which case purchased is left unchanged.
            state = IABSTATE.PURCHASE_SUCCESS
            if (unlockPurchased) {
                purchased = true
                UserDefaults.unlocked = true
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            state = IABSTATE.PURCHASE_CANCELLED
        } else {
            // Any other code, and OK with a null list, counts as failure.
            state = IABSTATE.PURCHASE_FAILED
        }
        if (iabOperationsListener != null && iabOperationsListener!!.get() != null) {
            iabOperationsListener!!.get()!!.iabStateChanged(state)
        }
    }

    /**
     * Requires unlockSkuDetails from the setup query; before that, the call returns without
     * notifying anyone, and the purchase result arrives later in onPurchasesUpdated.
     */
    fun launchPurchaseFlow(activity: Activity, sku: String) {
        if (unlockSkuDetails != null) {
            val productDetailsParamsList = ArrayList<BillingFlowParams.ProductDetailsParams>()
            productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(unlockSkuDetails!!)
                    .build()
            )
            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
            billingClient.launchBillingFlow(activity, flowParams)
        }
    }

    /**
     * Works only after handlePurchase has stored a purchase, either from setup or from a completed
     * flow; otherwise nothing happens.
     */
    fun consumePurchase() {
        if (purchasedIAP != null) {
            val consumeParams =
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchasedIAP!!.purchaseToken)
                    .build()
            billingClient.consumeAsync(
                consumeParams
            ) { billingResult, outToken ->
                Log.e("consumed", "consumed")
                // The callback clears the stored unlock and reports PURCHASE_CONSUMED, while
                // purchased and purchasedIAP keep their values.
                UserDefaults.unlocked = false
                state = IABSTATE.PURCHASE_CONSUMED
                if (iabOperationsListener != null && iabOperationsListener!!.get() != null) iabOperationsListener!!.get()!!.iabStateChanged(state)
            }
        }
    }

    /**
     * Called with the result of each acknowledgement started in handlePurchase; state and the
     * listener are not touched here.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        Log.e("", "")
    }
}
