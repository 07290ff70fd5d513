package com.prirovia.audioengine.fragments;

import static com.prirovia.mindfulmagic.AppHost.click;
import static com.prirovia.mindfulmagic.AppHost.dialogTexts;
import static com.prirovia.mindfulmagic.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import com.android.billingclient.api.BillingClient;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.mindfulmagic.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Locked rows, the secret-word screen and the purchase screen, behind the lock. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    AppActivity app;
    PlaylistFragment playlist;

    @Before
    public void startAtThePlaylist() {
        app = AppHost.startLater();
        playlist = app.getPlaylistFragment();
    }

    View row(int index, int id) {
        return AppHost.row(playlist, index, id);
    }

    Fragment shown() {
        return AppHost.shown(app);
    }

    @Test
    public void aLockedRowOpensTheSecretWordScreenWithoutAPurchaseWhichRefusesAWrongWord() {
        // With no purchase set up, a locked row opens the secret-word screen instead of the
        // purchase screen.
        Globals.unlockIAP = null;
        click(row(3, R.id.playButton));
        UnlockFragment unlock = (UnlockFragment) shown();
        // trackToUnlock holds the track's key name, not its displayed title.
        assertEquals("evening_rest", unlock.trackToUnlock);

        // An empty word is refused.
        click(unlock.getView().findViewById(R.id.unlockImage));
        assertTrue(dialogTexts().contains("The secret word is incorrect"));
        AppHost.dialog().dismiss();
        ((EditText) unlock.getView().findViewById(R.id.unlockTextField)).setText("letmein");
        click(unlock.getView().findViewById(R.id.unlockImage));
        assertTrue(dialogTexts().contains("The secret word is incorrect"));
        AppHost.dialog().dismiss();
        // Neither wrong word changes the saved unlock or the free count of 3.
        assertFalse(UserDefaults.INSTANCE.getUnlocked());
        assertEquals(3, Globals.unlocked);

        click(unlock.getView().findViewById(R.id.learnMoreBtn));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://mindfulmagic.example/learn", browser.getDataString());

        click(unlock.getView().findViewById(R.id.backButton));
        assertSame(playlist, shown());
        // After Back the row still shows the locked image.
        assertSame(Globals.favoriteLocked, ((ImageView) row(3, R.id.favoriteImage)).getDrawable());
    }

    @Test
    public void thePurchaseScreenShowsThePriceOnceSetUpAndAnUnpaidAttemptKeepsTheLock() {
        // The favorite button of a locked row also leads to the purchase screen.
        click(row(4, R.id.favoriteButton));
        UnlockIAPFragment purchase = (UnlockIAPFragment) shown();
        // Once billing is set up, the wait indicator is gone and the price is shown.
        assertEquals(View.GONE, purchase.getView().findViewById(R.id.waitIndicator).getVisibility());
        assertEquals("$0.99", ((TextView) purchase.getView().findViewById(R.id.price)).getText().toString());
        assertNotNull(Globals.purchaseDrawable);
        assertSame(Globals.purchaseDrawable, ((ImageView) purchase.getView().findViewById(R.id.backgroundImage)).getDrawable());

        // With no purchase granted, buying fails and the lock stays.
        click(purchase.getView().findViewById(R.id.priceLayout));
        assertTrue(dialogTexts().contains("Purchase Failed"));
        AppHost.dialog().dismiss();
        assertFalse(UserDefaults.INSTANCE.getUnlocked());

        click(purchase.getView().findViewById(R.id.backButton));
        assertSame(playlist, shown());
        idle(500);
        click(row(3, R.id.playButton));
        // Still locked, so the row leads to the purchase screen again.
        assertTrue(shown() instanceof UnlockIAPFragment);
    }

    @Test
    public void aPurchaseGrantedByTheStoreUnlocksEveryTrackUntilItIsConsumed() {
        click(row(3, R.id.playButton));
        UnlockIAPFragment purchase = (UnlockIAPFragment) shown();
        // Granted before the tap, so the store returns the purchase when buying.
        BillingClient.grantPurchase("unlock_all_tracks");
        click(purchase.getView().findViewById(R.id.priceLayout));
        assertTrue(dialogTexts().contains("All tracks are now unlocked."));
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button closes the dialog and goes back to the playlist.
        idle(0);
        assertSame(playlist, shown());
        assertTrue(UserDefaults.INSTANCE.getUnlocked());

        idle(500);
        click(row(3, R.id.playButton));
        // The unlocked row now plays instead of opening the purchase screen.
        assertEquals("Evening Rest", playlist.selectedTrack.displayTitle);
        assertTrue(Globals.mediaPlayer.isPlaying());

        // Consuming the purchase clears the unlock, so row 4 leads to the purchase screen again.
        click(playlist.getView().findViewById(R.id.consume));
        assertFalse(UserDefaults.INSTANCE.getUnlocked());
        idle(500);
        click(row(4, R.id.playButton));
        assertTrue(shown() instanceof UnlockIAPFragment);
    }
}
