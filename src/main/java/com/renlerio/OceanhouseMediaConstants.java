package com.renlerio;

import android.content.Context;

/**
 * Settings that AppReviewPromo reads: the app's identity, filled in at start, and the review and
 * promo thresholds.
 */
public class OceanhouseMediaConstants {
    /**
     * Filled in by AppActivity.onCreate before AppReviewPromo is created; until then the strings
     * are empty and maxMemory is 0.
     */
    public static Context context;
    public static String projectName = "";
    public static String applicationSKU = "";
    public static String store = "";
    public static String packageName = "";
    public static int maxMemory = 0;

    public static boolean amazonLite = false;
    public static boolean amazonFree = false;
    public static boolean hideNews = false;

    /**
     * The review prompt asks for more than the promo: 5 launches against 2, and 3 against 1.
     */
    public static int appReview_LaunchCount = 5;
    public static long appReview_DaysSinceFirstLaunch = 3;
    public static long appReview_RemindLaterDays = 2;
    public static int promo_LaunchCount = 2;
    public static long promo_DaysSinceFirstLaunch = 1;

    public static boolean okToDoPromoCheck = false;
    public static boolean okForReviewAlertDialog = false;
    public static boolean okForPromoAlertDialog = false;

    public static String alert_appendage = "Promo_alert_";
    public static long httpFetchTimeoutInLine = 15000;
}
