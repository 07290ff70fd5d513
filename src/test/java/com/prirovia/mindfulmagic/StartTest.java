/*
 * Drives the app under Robolectric through a first launch, which shows the intro as a startup
 * screen whose Begin button removes it and leaves the playlist, and a later launch in the same
 * test, which must open on the playlist with no intro. The splash test checks that pressing back
 * there starts no further activity.
 */
package com.prirovia.mindfulmagic;

import static com.prirovia.mindfulmagic.AppHost.click;
import static com.prirovia.mindfulmagic.AppHost.idle;
import static com.prirovia.mindfulmagic.AppHost.texts;
import static com.prirovia.mindfulmagic.AppHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.audioengine.fragments.IntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsTheIntroAndBeginOpensThePlaylistWhichLaterLaunchesShowFirst() {
        AppActivity app = AppHost.start();
        Fragment intro = app.getFragmentManager().findFragmentByTag(Constants.introTag);
        assertTrue(((IntroFragment) intro).isStartup);
        assertTrue(texts(intro.getView()).containsAll(Arrays.asList("Welcome to Mindful Magic", "Begin")));

        click(view(intro, R.id.beginButton));
        assertNull(app.getFragmentManager().findFragmentByTag(Constants.introTag));
        assertTrue(texts(app.getPlaylistFragment().getView()).containsAll(Arrays.asList("Mindful Magic", "Morning Calm", "Deep Sleep")));

        // Starting again within this test must skip the intro and show the playlist right away.
        app = AppHost.start();
        assertNull(app.getFragmentManager().findFragmentByTag(Constants.introTag));
        assertTrue(texts(app.getPlaylistFragment().getView()).containsAll(Arrays.asList("Mindful Magic", "Morning Calm", "Deep Sleep")));
    }

    @Test
    public void backOnTheSplashCancelsTheMainScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onBackPressed();
        // Idles the app so that any start the splash had queued would have happened before the
        // check.
        idle(2500);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
