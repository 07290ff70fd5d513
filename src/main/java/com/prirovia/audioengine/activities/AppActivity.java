package com.prirovia.audioengine.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.classes.AudioTrack;
import com.prirovia.audioengine.fragments.DailyReminderFragment;
import com.prirovia.audioengine.fragments.IntroFragment;
import com.prirovia.audioengine.fragments.MusicFragment;
import com.prirovia.audioengine.fragments.PlaylistFragment;
import com.prirovia.audioengine.fragments.SettingsFragment;
import com.prirovia.audioengine.fragments.UnlockFragment;
import com.prirovia.audioengine.fragments.UnlockIAPFragment;
import com.prirovia.audioengine.fragments.WebViewFragment;
import com.renlerio.AppReviewPromo;
import com.renlerio.OceanhouseMediaConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Main screen: hosts the fragments in its content view. Each goTo shows a fragment over the one
 * it came from and adds the step to the back stack, so a screen's Back pops it.
 */
public class AppActivity extends AppCompatActivity {

    static final String TAG = "AppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, before the promo and fragment setup below.
        Globals.activityContext = this;

        // AppReviewPromo reads these settings, so they are filled in before it is created and
        // initialized.
        OceanhouseMediaConstants.context = this;
        OceanhouseMediaConstants.projectName = Globals.projectName;
        OceanhouseMediaConstants.applicationSKU = Globals.projectSKU;
        OceanhouseMediaConstants.store = Globals.store;
        OceanhouseMediaConstants.maxMemory = Globals.maxMemory;
        OceanhouseMediaConstants.packageName = getPackageName();
        Globals.appReviewPromo = new AppReviewPromo();
        Globals.appReviewPromo.InitializeReviewPromo();

        if (Globals.usingBlob) {
            Globals.externalStorageDir = getObbDir().getPath();
            // With expansionVersion 3 and package name pkg this gives <obb dir>/main.3.pkg.obb.
            Globals.externalExpansionFile = Globals.externalStorageDir + File.separator + "main." + Constants.expansionVersion + "." + getPackageName() + ".obb";
            try {
                Globals.expansionFile = new ZipResourceFile(Globals.externalExpansionFile);
            } catch (IOException e) {
                // An unopenable file is only logged: expansionFile keeps the value it had, and
                // start-up goes on.
                Log.e(TAG, "cannot open " + Globals.externalExpansionFile);
            }
        }

        // The fragment manager restores the screens of a recreated activity itself.
        if (savedInstanceState == null) {
            Fragment first;
            String tag;
            // A first launch starts at the intro in its start-up form; every later launch starts
            // at the playlist.
            if (UserDefaults.INSTANCE.getFirstLaunch()) {
                IntroFragment intro = new IntroFragment();
                // The intro opened from settings sets this false; the two are built alike apart
                // from this flag.
                intro.isStartup = true;
                first = intro;
                tag = Constants.introTag;
            } else {
                first = new PlaylistFragment();
                tag = Constants.playlistTag;
            }
            // Added without a back-stack entry, so Back on the first screen leaves the activity.
            getFragmentManager().beginTransaction().add(android.R.id.content, first, tag).commit();
        }
    }

    /**
     * Hides from instead of removing it, so its view and state stay and popping the entry shows it
     * again. The tag names both the fragment and the back-stack entry.
     */
    void showOver(Fragment from, Fragment fragment, String tag) {
        getFragmentManager().beginTransaction()
                .hide(from)
                .add(android.R.id.content, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Swaps the start-up intro for the playlist without a back-stack entry, so Back never returns
     * to the intro. The flag is cleared first, so the next launch starts at the playlist.
     */
    public void goToPlaylistFragmentFromIntro() {
        UserDefaults.INSTANCE.setFirstLaunch(false);
        getFragmentManager().beginTransaction()
                .remove(getFragmentManager().findFragmentByTag(Constants.introTag))
                .add(android.R.id.content, new PlaylistFragment(), Constants.playlistTag)
                .commit();
    }

    /**
     * Null while no playlist has been added, as on a first launch before the intro is left.
     */
    public PlaylistFragment getPlaylistFragment() {
        return (PlaylistFragment) getFragmentManager().findFragmentByTag(Constants.playlistTag);
    }

    public void reloadPlaylist() {
        getPlaylistFragment().updateAdapterTracks();
    }

    public void goToSettingsFragment(Fragment from) {
        showOver(from, new SettingsFragment(), Constants.settingsTag);
    }

    public void goToMusicFragment(Fragment from) {
        showOver(from, new MusicFragment(), Constants.backgroundTag);
    }

    public void goToUnlockFragment(Fragment from, String trackName, ArrayList<AudioTrack> tracks) {
        UnlockFragment unlockFragment = new UnlockFragment();
        unlockFragment.trackToUnlock = trackName;
        unlockFragment.tracksToUnlock = tracks;
        // A null tag leaves this screen unnamed, so it cannot be found by tag; Back still pops it.
        showOver(from, unlockFragment, null);
    }

    public void goToUnlockIAPFragment(Fragment from, ArrayList<AudioTrack> tracks) {
        showOver(from, UnlockIAPFragment.Companion.newInstance(tracks), UnlockIAPFragment.TAG);
    }

    public void goToDailyReminderFragment(Fragment from) {
        showOver(from, new DailyReminderFragment(), Constants.dailyReminderTag);
    }

    public void goToIntroFragment(Fragment from) {
        IntroFragment intro = new IntroFragment();
        intro.isStartup = false;
        showOver(from, intro, Constants.introTag);
    }

    public void goToWebViewFragment(Fragment from, String title, String url) {
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setUrl(title, url);
        showOver(from, webViewFragment, Constants.webViewTag);
    }
}
