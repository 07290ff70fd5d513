package com.prirovia.audioengine.fragments;

import static com.prirovia.mindfulmagic.AppHost.click;
import static com.prirovia.mindfulmagic.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.prirovia.audioengine.R;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.mindfulmagic.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The settings screen and the pages it opens, from the playlist's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    AppActivity app;
    SettingsFragment settings;

    @Before
    public void openSettings() {
        app = AppHost.startLater();
        // Settings is reached through the playlist, so Back returns to it.
        click(app.getPlaylistFragment().getView().findViewById(R.id.settingsButton));
        settings = (SettingsFragment) shown();
    }

    Fragment shown() {
        return AppHost.shown(app);
    }

    void tap(int button) {
        click(settings.getView().findViewById(button));
    }

    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theCellsAndVersionShowAndBackReturns() {
        // The version text must match exactly, with the spaces shown.
        assertTrue(texts(settings.getView()).containsAll(Arrays.asList("Settings", "Daily Reminder", "Instructions", "Write a Review",
                "Invite a Friend", "Support", "About the Author", "About OM", "About the Publisher", "About Music", "Copyright", "More Apps",
                "v  1.00.06    ")));
        tap(R.id.backButton);
        assertSame(app.getPlaylistFragment(), shown());
    }

    @Test
    public void infoPagesOpenTheirAssetPageUnderTheirTitleAndLinksOpenTheBrowser() throws Exception {
        Object[][] pages = {
                {R.id.aboutOMButton, "Bright Horizons", "html/About OM/AboutOM.html"},
                {R.id.aboutArtistButton, "About the Author", "html/About Author/AboutAuthor.html"},
                {R.id.aboutPublisherButton, "About the Publisher", "html/About Publisher/AboutPublisher.html"},
                {R.id.aboutMusicButton, "About Music", "html/About Music/Music.html"},
                {R.id.copyrightButton, "Copyright", "html/Copyright/Copyright.html"}};
        for (Object[] page : pages) {
            tap((Integer) page[0]);
            WebViewFragment web = (WebViewFragment) shown();
            assertTrue(texts(web.getView()).contains(page[1]));
            WebView webView = web.getView().findViewById(R.id.webView);
            assertEquals("file:///android_asset/" + page[2], shadowOf(webView).getLastLoadedUrl());
            // Opening the asset shows the file is in the packaged assets, not only that its URL
            // was loaded.
            app.getAssets().open((String) page[2]).close();

            // The page's client claims this link and starts it as a browser intent instead of
            // loading it.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://mindfulmagic.example"));
            assertEquals("https://mindfulmagic.example", started().getDataString());
            click(web.getView().findViewById(R.id.backButton));
            // Back pops the page and shows the hidden settings screen again.
            assertSame(settings, shown());
        }

        tap(R.id.instructionsButton);
        IntroFragment intro = (IntroFragment) shown();
        // Opened from settings, the intro shows Back and hides Begin.
        assertEquals(View.VISIBLE, intro.getView().findViewById(R.id.backButton).getVisibility());
        assertEquals(View.GONE, intro.getView().findViewById(R.id.beginButton).getVisibility());
        assertEquals("file:///android_asset/html/Intro/Intro.html", shadowOf((WebView) intro.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        click(intro.getView().findViewById(R.id.backButton));
        assertSame(settings, shown());
    }

    @Test
    public void inviteSharesTheConfiguredMessageAndSupportAndMoreAppsOpenTheBrowser() {
        tap(R.id.inviteButton);
        // The invite goes through a chooser wrapping ACTION_SEND with the configured subject and
        // text.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Try Mindful Magic", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://mindfulmagic.example/invite", share.getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.supportButton);
        assertEquals("https://support.publisher.example", started().getDataString());
        tap(R.id.moreAppsButton);
        assertEquals("http://brighthorizons.example", started().getDataString());
    }

    @Test
    public void reviewConnectsThenTellsThatTheMarketIsOutOfReach() throws Exception {
        tap(R.id.reviewButton);
        // "Connecting..." appears before the dialog that reports the market out of reach.
        assertTrue(AppHost.wasShown("Connecting..."));
        assertTrue(AppHost.awaitDialog("Unable to Connect to Market"));
    }
}
