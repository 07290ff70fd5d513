/*
 * Holds app-wide settings: enums for repeat, play and sleep-timer choices, plus public static
 * fields holding tag strings, keys and numeric defaults. None of the fields is final, so any code
 * can reassign them at runtime and readers see the last stored value.
 */
package com.prirovia.audioengine;

public class Constants {
    public enum REPEATMODE {
        REPEATMODE_NONE,
        REPEATMODE_ALL,
        REPEATMODE_ONE
    }

    public static String zipRoot = "";
    public static String ACTIVITIES_DELIMITER = ",";


    public enum PLAYMODE {
        PLAYMODE_NORMAL,
        PLAYMODE_RANDOM
    }

    public static long kTimeSleepTimerInterval = 1 * 1000;
    public static int TIME_DURATION_FOR_PREVIOUS = 2000;

    /**
     * SLEEPTIMER_OFF is declared first, so its ordinal is 0; reordering these constants changes
     * every ordinal that other code stores or compares.
     */
    public static enum SLEEP_TIMER {
        SLEEPTIMER_OFF,
        SLEEPTIMER_5MINUTES,
        SLEEPTIMER_10MINUTES,
        SLEEPTIMER_15MINUTES,
        SLEEPTIMER_30MINUTES,
        SLEEPTIMER_45MINUTES,
        SLEEPTIMER_ONEHOUR
    }


    public static String playlistTag = "PLAYLIST_TAG";
    public static String dailyReminderTag = "DAILY_REMINDER_TAG";
    public static String settingsTag = "SETTINGS_TAG";
    public static String introTag = "INTRO_TAG";
    public static String backgroundTag = "BACKGROUND_TAG";

    public static String WEBVIEW_ARTIST = "artist";
    public static String WEBVIEW_OM = "om";

    public static String webViewTag = "WEBVIEW_TAG";

    public static int expansionVersion = 1000;
    public static long mainExpansionFileSize = 0;
    public static long patchExpansionFileSize = 0;

}
