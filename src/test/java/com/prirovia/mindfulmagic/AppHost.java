package com.prirovia.mindfulmagic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.audioengine.fragments.BaseFragment;
import com.prirovia.audioengine.utilities.BillingManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the app as the launcher does, in a fresh process each time, and reads its screens. */
public final class AppHost {
    /**
     * The AppActivity of the previous start. The next start tears it down.
     */
    private static ActivityController<AppActivity> running;

    private AppHost() {
    }

    /** The process's first start; the prefs say whether it is the first launch. */
    public static AppActivity start() {
        return start(() -> { });
    }

    /** A start with configured run once the splash has read the config. */
    public static AppActivity start(Runnable configured) {
        // A new process: the app's singletons start empty.
        if (running != null) {
            // The old activity runs through its lifecycle to the end before the singletons are
            // emptied.
            running.pause().stop().destroy();
            running = null;
        }
        Globals.mediaPlayer = null;
        Globals.expansionFile = null;
        Globals.alarmMgr = null;
        Globals.alarmIntent = null;
        Globals.audioTracks = null;
        // Billing state is cleared so that a purchase from an earlier start does not carry into
        // this one.
        BillingManager.INSTANCE.setSetupComplete(false);
        BillingManager.INSTANCE.setPurchased(false);
        BillingManager.INSTANCE.setPurchasedIAP(null);
        BillingManager.INSTANCE.setUnlockSkuDetails(null);
        // The device: an id, shared storage, and media that reports one minute for every track.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        mountSharedStorage();
        // MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This runs after the config has been read, so values set here are not replaced by the
        // config's.
        configured.run();
        // Advancing the main looper 2.5 s lets the splash start the next activity, whose intent is
        // read just below.
        idle(2500);
        Intent sent = shadowOf(splash).getNextStartedActivity();
        // AppActivity is built from the splash's own intent, so its extras carry over.
        running = Robolectric.buildActivity(AppActivity.class, sent).setup();
        idle(0);
        return running.get();
    }

    /** Shared storage, where the app's obb folder lies. */
    public static void mountSharedStorage() {
        // The directory is added only when there is no obb dir yet, so repeated calls do not add a
        // second one.
        if (RuntimeEnvironment.getApplication().getObbDir() == null) {
            ShadowEnvironment.addExternalDir("shared_storage");
        }
    }

    /** Starts the app as on any launch after the first. */
    public static AppActivity startLater() {
        Globals.applicationContext = RuntimeEnvironment.getApplication();
        // Marking the first launch as done before starting makes this start take the later-launch
        // path.
        UserDefaults.INSTANCE.setFirstLaunch(false);
        return start();
    }

    public static SharedPreferences prefs() {
        // This is the same preferences file the app uses through UserDefaults.
        return RuntimeEnvironment.getApplication().getSharedPreferences(UserDefaults.USER_DEFAULTS, Context.MODE_PRIVATE);
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    public static void click(View view) {
        view.performClick();
        // Running posted work makes the click's result, such as a fragment transaction, visible
        // when this returns.
        idle(0);
    }

    public static View view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /** A view of the track list's row index. */
    public static View row(Fragment playlist, int index, int id) {
        RecyclerView list = playlist.getView().findViewById(com.prirovia.audioengine.R.id.trackList);
        // The row must be laid out. For an off-screen row the view holder is null and this throws.
        return list.findViewHolderForAdapterPosition(index).itemView.findViewById(id);
    }

    /** The texts shown under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The screen on top. */
    public static Fragment shown(AppActivity app) {
        // The last visible BaseFragment in the manager's order wins. Returns null when none is
        // visible.
        Fragment top = null;
        for (Fragment fragment : app.getFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && !fragment.isHidden()) {
                top = fragment;
            }
        }
        return top;
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Whether any dialog shown so far showed text. */
    public static boolean wasShown(String text) {
        // The shown dialogs include ones already dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (texts(dialog.getWindow().getDecorView()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits up to 20 s for a background thread to show a dialog with text. */
    public static boolean awaitDialog(String text) throws InterruptedException {
        // 200 rounds of 100 ms make 20 s. Running the main looper each round lets work posted from
        // the background thread take effect.
        for (int i = 0; i < 200 && !dialogTexts().contains(text); i++) {
            Thread.sleep(100);
            idle(0);
        }
        return dialogTexts().contains(text);
    }

    public static List<String> dialogTexts() {
        Dialog dialog = dialog();
        // Returns an empty list when there is no dialog or the latest one is dismissed.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }
}
