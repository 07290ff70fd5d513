/*
 * Shows the screen for the one-time unlock purchase and reacts to BillingManager's state
 * callbacks. onViewCreated registers the fragment as BillingManager's listener. It then either
 * fills in the price from product details that are already loaded, or shows the blocking wait
 * indicator and starts billing setup. Every later state arrives through iabStateChanged, which
 * moves to the main thread to hide the indicator, fill in the price or show alerts. On a
 * successful purchase it stores the unlocked flag, reloads the playlist and offers a dialog that
 * leaves the screen.
 */
package com.prirovia.audioengine.fragments

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.prirovia.audioengine.Globals
import com.prirovia.audioengine.R
import com.prirovia.audioengine.UserDefaults.INSTANCE as UserDefaults
import com.prirovia.audioengine.activities.AppActivity
import com.prirovia.audioengine.classes.AudioTrack
import com.prirovia.audioengine.customviews.BlockingWaitIndicator
import com.prirovia.audioengine.utilities.BillingManager
import com.prirovia.audioengine.utilities.Utilities

class UnlockIAPFragment : BaseFragment(), BillingManager.IabOperationsListener {
    companion object {
        const val TAG = "unlockIAPFragment"

        /**
         * The list goes straight into a field rather than into the fragment's arguments, so a
         * fragment that the system re-creates starts with it null.
         */
        fun newInstance(tracksToUnlock: ArrayList<AudioTrack>): UnlockIAPFragment {
            val frag = UnlockIAPFragment()
            frag.tracksToUnlock = tracksToUnlock
            return frag
        }
    }
    private var tracksToUnlock : ArrayList<AudioTrack>? = null
    private lateinit var backgroundImage : ImageView
    private lateinit var titleImage : ImageView
    private lateinit var backButton : Button

    private lateinit var priceTV : AppCompatTextView
    private lateinit var priceLayout : ConstraintLayout
    private lateinit var consumeTV : AppCompatTextView
    private lateinit var waitIndicator : BlockingWaitIndicator

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_unlock_iap, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering before the BillingManager.initialize call below means the setup result of
        // that call reaches this fragment.
        BillingManager.setIabOperationsListener(this)
        view.setBackgroundColor(Globals.backgroundTopColor)
        consumeTV = view.findViewById(R.id.consume)
        priceTV = view.findViewById(R.id.price)
        priceLayout = view.findViewById(R.id.priceLayout)
        waitIndicator = view.findViewById(R.id.waitIndicator)
        backgroundImage = view.findViewById(R.id.backgroundImage)
        backButton = view.findViewById(R.id.backButton)
        titleImage = view.findViewById(R.id.titleImage)
        titleImage.background = Globals.titleDrawable
        backgroundImage.setImageDrawable(Globals.purchaseDrawable)

        // Rounded box with a black outline around the price; tapping it starts the purchase.
        val priceBorder = GradientDrawable()
        priceBorder.shape = GradientDrawable.RECTANGLE
        priceBorder.setColor(0xFFDBCAE4.toInt())
        priceBorder.cornerRadius = Utilities.dpToPixels(10).toFloat()
        priceBorder.setStroke(Utilities.dpToPixels(3), Color.BLACK)
        priceLayout.background = priceBorder
        priceLayout.setOnClickListener{
            val activity = activity
            // activity is null once the fragment is detached, and the purchase flow needs it, so a
            // tap at that point does nothing.
            if (activity != null) {
                BillingManager.launchPurchaseFlow(activity, Globals.unlockIAP)
            }
        }

        consumeTV.setOnClickListener{
            // Consumes the existing purchase straight away, with no confirmation step here.
            BillingManager.consumePurchase()
        }

        // When setup has already finished, the cached details give the price at once. If they are
        // null, the price text keeps whatever the layout set.
        if (BillingManager.setupComplete) {
            val details = BillingManager.unlockSkuDetails
            if (details != null) {
                // Reads the one-time offer price, as the SETUP_SUCCESS path does.
                priceTV.text = details.oneTimePurchaseOfferDetails?.formattedPrice ?: "-"
            }
        } else {
            // The overlay covers the screen until iabStateChanged receives SETUP_SUCCESS or
            // SETUP_FAILED, and both of those hide it.
            waitIndicator.showWaiting(true)

            val activity = activity
            // The activity is passed as is, even when it is null.
            BillingManager.initialize(activity)
        }

        backButton.setOnClickListener{
            fragmentManager.popBackStack()
        }
    }

    override fun iabStateChanged(state: BillingManager.IABSTATE?) {
        // Posting to the main looper keeps every view and dialog update on the main thread,
        // whichever thread BillingManager reports from.
        Handler(Looper.getMainLooper()).post{
            Log.e("state", state.toString())
            // If the fragment has detached by the time the post runs, no branch runs, so even
            // PURCHASE_SUCCESS does not store the unlocked flag.
            val activity = activity ?: return@post
            // A null state, or any state not listed, falls through to the empty else.
            when (state) {
                BillingManager.IABSTATE.SETUP_SUCCESS -> {
                    waitIndicator.showWaiting(false)
                    val details = BillingManager.unlockSkuDetails
                    if (details != null) {
                        // The product is queried as an in-app product, so its price is the
                        // one-time offer's. A null anywhere shows "-".
                        priceTV.text = details.oneTimePurchaseOfferDetails?.formattedPrice ?: "-"
                    }
                }
                BillingManager.IABSTATE.SETUP_FAILED -> {
                    waitIndicator.showWaiting(false)
                    val dlg = AlertDialog.Builder(activity)
                        .setMessage("The In-App Purchase setup failed. Please make sure you are connected to the internet.")
                        .setTitle("In-App Purchase Setup Failed")
                        .create()
                    dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "OK") { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        activity.fragmentManager.popBackStack()
                    }
                    // The dialog is not cancelable, so OK is the only way out, and OK also pops
                    // the back stack, which leaves this screen.
                    dlg.setCancelable(false)
                    dlg.show()
                }
                BillingManager.IABSTATE.QUERY_INVENTORY_FAILED -> {
                    // Users already known to have purchased see no alert when the check fails.
                    if (!BillingManager.purchased) {
                        Utilities.displaySimpleAlert(
                            "Subscription Check",
                            "The subscription check failed. Please make sure you are connected to the internet.",
                            activity
                        )
                    }
                }
                BillingManager.IABSTATE.PURCHASE_FAILED -> {
                    Utilities.displaySimpleAlert(
                        "Purchase Failed",
                        "Your purchase attempt has failed. There may be a problem with your payment method or internet connection.",
                        activity
                    )
                }
                BillingManager.IABSTATE.PURCHASE_SUCCESS -> {
                    // The flag is stored before reloadPlaylist runs. The cast throws if
                    // Globals.activityContext holds anything other than an AppActivity.
                    UserDefaults.setUnlocked(true)
                    (Globals.activityContext as AppActivity).reloadPlaylist()
                    val dlg = AlertDialog.Builder(activity)
                        .setMessage("All tracks are now unlocked.")
                        .setTitle("Purchase Success!")
                        .create()
                    dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "OK") { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        activity.fragmentManager.popBackStack()
                    }
                    // As on setup failure, the dialog's OK button is the only way out, and it
                    // closes this screen.
                    dlg.setCancelable(false)
                    dlg.show()
                }
                BillingManager.IABSTATE.NO_INTERNET -> {
                    Utilities.displaySimpleAlert(
                        "No Internet",
                        "Please check your internet connection and try again.",
                        activity
                    )
                }
                else -> {}
            }
        }
    }

}
