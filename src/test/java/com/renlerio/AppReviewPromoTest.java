/*
 * Drives the shared Globals.appReviewPromo and checks it through the AppData preferences, which
 * the setup fills with two launches and the tests read or seed by hand. Alert answers are pressed
 * on the showing AlertDialog and judged by what they store.
 */
package com.renlerio;

import static com.prirovia.mindfulmagic.AppHost.dialogTexts;
import static com.prirovia.mindfulmagic.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.mindfulmagic.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Launch counting, the review check and alert, and the promo alert, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class AppReviewPromoTest {
    /**
     * One day in milliseconds, to age Last_review_check against System.currentTimeMillis.
     */
    static final long DAY = 86400000L;
    AppActivity app;
    SharedPreferences data;

    @Before
    public void launchTwice() {
        AppHost.startLater();
        app = AppHost.start();
        data = app.getSharedPreferences("AppData", 0);
    }

    /**
     * Presses a button of the showing alert, then idles so the click's posted work runs before any
     * check.
     */
    void click(int button) {
        ((AlertDialog) AppHost.dialog()).getButton(button).performClick();
        idle(0);
    }

    @Test
    public void eachStartCountsALaunchAndTheScreenIsNotBlockedByTheUnreachablePromoServer() {
        assertEquals(2, data.getInt("Launch_count", 0));
        assertTrue(dialogTexts().isEmpty());
    }

    @Test
    public void theReviewCheckWaitsForTheLaunchesAndDaysAndAnsweredPrompts() {
        AppReviewPromo promo = Globals.appReviewPromo;
        assertFalse(promo.DoReviewCheck());
        data.edit().putInt("Launch_count", 5).commit();
        // Five launches alone still fail; the last check time must also lie far enough back.
        assertFalse(promo.DoReviewCheck());
        data.edit().putLong("Last_review_check", System.currentTimeMillis() - 3 * DAY).commit();
        // Five launches and a check three days old pass; the call right after fails, so a passing
        // check blocks the next.
        assertTrue(promo.DoReviewCheck());
        assertFalse(promo.DoReviewCheck());

        data.edit().putLong("Last_review_check", System.currentTimeMillis() - 3 * DAY).putBoolean("App_review", false).commit();
        // App_review false turns the check off even with the launches and days met.
        assertFalse(promo.DoReviewCheck());
    }

    @Test
    public void theReviewAlertsAnswersStoreWhatTheyMean() throws Exception {
        AppReviewPromo promo = Globals.appReviewPromo;
        promo.ShowReviewAlert();
        assertTrue(dialogTexts().contains("Enjoying this App?"));
        click(DialogInterface.BUTTON_NEUTRAL);
        // The neutral answer stores a wait of 2 days and keeps App_review true, so the prompt can
        // return.
        assertEquals(2, data.getLong("Review_wait_days", 0));
        assertTrue(data.getBoolean("App_review", true));

        promo.ShowReviewAlert();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(data.getBoolean("App_review", true));

        data.edit().putBoolean("App_review", true).commit();
        promo.ShowReviewAlert();
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive answer also ends prompting, then the store attempt fails after a progress
        // dialog.
        assertFalse(data.getBoolean("App_review", true));
        assertTrue(AppHost.wasShown("Connecting..."));
        assertTrue(AppHost.awaitDialog("Unable to Connect to Market"));
    }

    @Test
    public void aPromoAlertShowsItsTitleMessageAndButtonsAndItsLinkOpensTheBrowser() {
        // Read as title, message, then label-action pairs: Later with no action, Get it with a
        // url: action.
        String[] buttons = {"New App", "Try our new app", "Later", "", "Get it", "url:mindfulmagic.example/new"};
        Globals.appReviewPromo.ShowPromoAlert(buttons, false, "7");
        assertTrue(dialogTexts().containsAll(Arrays.asList("New App", "Try our new app", "Later", "Get it")));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://mindfulmagic.example/new", browser.getDataString());
    }
}
