/*
 * Starts the app. It fills the shared Globals with the contexts, resources, expansion constants,
 * color filters, drawables and the alarm scheduler, then shows the splash image once the layout
 * has been measured. After 2.5 seconds it opens AppActivity, unless back was pressed first. The
 * order matters: Globals.resources and activityContext are set before the drawable loads read
 * them, and readGlobals runs before favoriteOn is tinted with Globals.appHighlightColor.
 */
package com.prirovia.mindfulmagic;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.audioengine.utilities.GlobalsReader;
import com.prirovia.audioengine.utilities.Utilities;
import com.prirovia.audioengine.utilities.WidgetFactory;

public class SplashActivity extends Activity
{
    String TAG = getClass().toString();
    /**
     * Null until the first layout pass, then whatever createContainer returns.
     */
    RelativeLayout container;
    /**
     * Set by onBackPressed so the delayed launch does nothing after the user leaves.
     */
    boolean cancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Globals.activityContext = this;
        // SetCancelAlarm.cancelAlarm uses Globals.applicationContext, which stays valid after this
        // activity finishes.
        Globals.applicationContext = getApplicationContext();
        Globals.assetManager = Globals.applicationContext.getAssets();
        Globals.resources = Globals.applicationContext.getResources();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        Globals.maxMemory = activityManager.getMemoryClass();
        // For this package, the authority is
        // "com.prirovia.mindfulmagic.provider.CustomAPEZProvider".
        Globals.APEZProviderAuthority = getPackageName() + ".provider.CustomAPEZProvider";
        Globals.apezProvider = new CustomAPEZProvider();
        Constants.mainExpansionFileSize = ExpansionPackConstants.mainExpansionFileSize;
        Constants.patchExpansionFileSize = ExpansionPackConstants.patchExpansionFileSize;
        Constants.expansionVersion = ExpansionPackConstants.expansionVersion;
        final RelativeLayout mainLayout = findViewById(android.R.id.content).findViewById(R.id.splashLayout);
        ViewTreeObserver viewTreeObserver = mainLayout.getViewTreeObserver();
        // Global layout fires many times; the listener waits for the first pass so mainLayout has
        // its measured size, then removes itself so the container and image are built only once.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Utilities.calculateContainerParameters(mainLayout);
                container = Utilities.createContainer(mainLayout, container);
                // FIT_CENTER keeps the splash image's aspect ratio inside the 1280 by 1920 frame.
                WidgetFactory.createImageView(0, 0, 1280, 1920, R.drawable.splash, container).setScaleType(ImageView.ScaleType.FIT_CENTER);
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Darkening filter: subtracts 150 from each RGB channel.
        Globals.mCmDark = new ColorMatrix();
        // Each row of five holds weights for R, G, B, A plus an offset, and results are clamped to
        // 0–255. So red 200 becomes 50, and red 100 becomes 0.
        Globals.mCmDark.set(new float[] { 1,0,0,0,-150, 0,1,0,0,-150, 0,0,1,0,-150, 0,0,0,1,0 });
        Globals.cmfDark = new ColorMatrixColorFilter(Globals.mCmDark);

        Globals.mCmNormal = new ColorMatrix();
        // The identity matrix leaves colors unchanged.
        Globals.mCmNormal.set(new float[] { 1,0,0,0,0, 0,1,0,0,0, 0,0,1,0,0, 0,0,0,1,0 });
        Globals.cmfNormal = new ColorMatrixColorFilter(Globals.mCmNormal);
        Handler handler = new Handler();
        final int delay = 2500;
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Returns without launching if back was pressed during the delay.
                if (cancelled)
                {
                    return;
                }
                Intent appIntent = new Intent(SplashActivity.this, AppActivity.class);
                startActivity(appIntent);
                // Finishing here keeps the splash screen out of the back stack behind AppActivity.
                finish();
            }
        }, delay);

        GlobalsReader globalsReader = new GlobalsReader();
        globalsReader.readGlobals();

        Globals.favoriteOn = Globals.resources.getDrawable(R.drawable.icon_playlist_fav_on, Globals.activityContext.getTheme());
        Globals.favoriteOff = Globals.resources.getDrawable(R.drawable.icon_playlist_fav_off, Globals.activityContext.getTheme());
        Globals.favoriteLocked = Globals.resources.getDrawable(R.drawable.icon_playlist_fav_locked, Globals.activityContext.getTheme());
        Globals.favoriteOn.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
        // Opaque grey; SRC_ATOP tints only the drawable's non-transparent pixels.
        Globals.favoriteLocked.setColorFilter(0xffaaaaaa, PorterDuff.Mode.SRC_ATOP);
        // mutate() gives favoriteOn its own state, apart from other drawables loaded from the same
        // resource, and newDrawable() builds a separate drawable from that state.
        Globals.nowPlayingFavoriteOn = Globals.favoriteOn.mutate().getConstantState().newDrawable();
        Globals.nowPlayingFavoriteOff = Globals.favoriteOff.mutate().getConstantState().newDrawable();
        Globals.artworkDrawable = Globals.resources.getDrawable(R.drawable.artwork, Globals.activityContext.getTheme());
        Globals.closeIcon = Globals.resources.getDrawable(R.drawable.icon_close, Globals.activityContext.getTheme());
        Globals.titleDrawable = Globals.resources.getDrawable(R.drawable.title, Globals.activityContext.getTheme());
        Globals.purchaseDrawable = Globals.resources.getDrawable(R.drawable.purchase, Globals.activityContext.getTheme());

        Globals.alarmIcon = R.mipmap.ic_launcher;
        // The engine receives this app's subclass, so its alarm calls target this app's
        // AlarmReceiver and BootReceiver.
        Globals.setCancelAlarm = new SetCancelAlarm();
    }

    @Override
    public void onBackPressed()
    {
        // The flag is set before finish so the pending runnable finds it and returns.
        cancelled = true;
        finish();
    }
}
