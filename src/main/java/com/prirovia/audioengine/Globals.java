/*
 * Holds the app's shared state as public static fields: contexts, the expansion zip and asset
 * manager, screen metrics, theme colors and drawables, unlock data, alarm handles, the media
 * player and lookup maps. Apart from the literal initializers, nothing here fills the fields, so
 * other code must store contexts, resources, colors and similar values before readers use them.
 * Fields without an initializer start as null, 0 or false.
 */
package com.prirovia.audioengine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.prirovia.audioengine.classes.SetCancelAlarm;
import com.prirovia.audioengine.classes.Tracks;
import com.renlerio.AppReviewPromo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class Globals {
    /**
     * Starts null; any reader must run after some code has stored a context here.
     */
    public static Context activityContext;
    public static ZipResourceFile expansionFile;
    public static Resources resources;
    public static String publisherEntry;
    public static float xNormalization = 1080;
    public static float yNormalization = 1920;
    public static int sdk;
    public static String store = "01";
    public static int viewWidth;
    public static int viewHeight;
    public static int topMargin;
    public static int sideMargin;
    public static float deviceDensity;
    public static int deviceWidth;
    public static int deviceHeight;
    public static float deviceAspectRatio;
    /**
     * Holds a color in #AARRGGBB text form; appHighlightColor below is a separate int that starts
     * at 0 and is not derived from this string here.
     */
    public static String appHighlightColorString = "#ffffffff";
    public static int appHighlightColor;
    public static int tableViewLabelColor;
    public static int backgroundTopColor;
    public static int backgroundBottomColor;
    public static int nowPlayingLabelColor;
    public static int nowPlayingTopColor;
    public static int nowPlayingBottomColor;
    public static int nowPlayingBackgroundColor;
    public static int selectedMusicColor;
    public static int introTitleColor;
    public static int introButtonBackgroundColor;
    public static int introButtonTextColor;
    public static int unlockIAPBackgroundColor;
    public static int groupColor;
    public static Drawable purchaseDrawable;
    public static Tracks audioTracks;
    public static Drawable favoriteLocked;
    public static Drawable favoriteOn;
    public static Drawable favoriteOff;
    public static Drawable nowPlayingFavoriteOn;
    public static Drawable nowPlayingFavoriteOff;
    public static SetCancelAlarm setCancelAlarm;
    public static int alarmIcon;
    public static AlarmManager alarmMgr;
    public static PendingIntent alarmIntent;
    /**
     * Seeded once with the current time in milliseconds when the class loads, so sequences differ
     * between launches and all callers share this one generator.
     */
    public static Random random = new Random(System.currentTimeMillis());

    public static String externalExpansionFile;
    public static String externalStorageDir;
    public static boolean usingBlob = false;
    public static String whichWebview = "";

    public static boolean licenseChecked = false;
    public static int unlocked;

    public static String unlockTitle;
    public static String unlockMessage;
    public static String unlockSubMessage;
    public static String unlockCode;
    public static String unlockLearnMoreURL;
    public static String unlockIAP;

    public static String defaultBackground;

    public static boolean musicOff = false;
    public static boolean backgroundMusic = false;

    /**
     * Created empty at class load, so it is never null unless reassigned; putting an existing key
     * replaces the earlier value.
     */
    public static HashMap<String, String> unlockedItems = new HashMap<String, String>();

    /**
     * Starts null; code must create and store a player here before calling methods on it.
     */
    public static MediaPlayer mediaPlayer = null;
    public static int defaultReminderHour = 0;
    public static int defaultReminderMinute = 0;

    /**
     * Created empty at class load, so readers get an empty list rather than null until text is
     * added.
     */
    public static ArrayList<String> notificationText = new ArrayList<String>();

    public static AppReviewPromo appReviewPromo = null;

    public static String packageString;
    public static String packageName;

    public static boolean pauseOnTrackCompletion = false;
    public static Context applicationContext;

    public static String aboutAuthorHeader = "";
    public static String introHeader = "";

    public static String projectSKU = "";
    public static String publicKey = "";
    public static String playStoreId = "";

    /**
     * These four fields start null and none of them is built here.
     */
    public static ColorMatrix mCmNormal;
    public static ColorMatrix mCmDark;
    public static ColorMatrixColorFilter cmfNormal;
    public static ColorMatrixColorFilter cmfDark;

    /**
     * Starts at 0, the same value unlocked holds before anything assigns it.
     */
    public static int origUnlocked = 0;

    public static String inviteMessage = "";
    public static String inviteURL = "";

    public static String projectName = "";
    /**
     * Must be assigned before CustomAPEZProvider is first loaded, because that class copies this
     * value into its own constant once.
     */
    public static String APEZProviderAuthority;

    public static Drawable artworkDrawable;
    public static AssetManager assetManager;
    public static HashMap<String, String> backgroundTracks = new HashMap<String, String>();
    /**
     * A separate map from backgroundTracks; nothing here links their contents, so an entry added
     * to one does not appear in the other.
     */
    public static HashMap<String, String> reverseBackgroundTracks = new HashMap<String, String>();
    public static int maxMemory = 0;

    public static CustomAPEZProvider apezProvider;
    public static CustomAssetsProvider assetsProvider;

    /**
     * apezProvider and APEZProvider are two distinct fields differing only in letter case;
     * assigning one leaves the other unchanged.
     */
    public static CustomAPEZProvider APEZProvider;

    /**
     * Defaults to false, and titleDrawable below starts null because nothing here assigns it.
     */
    public static boolean useTitleGraphic = false;
    public static Drawable titleDrawable;
    public static Drawable closeIcon;

    public static String appTitle = "";
}
