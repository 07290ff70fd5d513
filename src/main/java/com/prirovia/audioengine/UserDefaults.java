/*
 * Keeps app settings in one private SharedPreferences file named by USER_DEFAULTS and reaches it
 * through the single enum constant INSTANCE. Each getter opens the file and returns a fixed
 * default when its key is missing, and each setter writes or removes one key and saves it with
 * apply(). Most accessors open the file through Globals.applicationContext, so that field must
 * already be set, while the ones that take a Context use that instead. Enum settings are stored as
 * ordinals, and lists are stored as strings in which each item is followed by a comma.
 */
package com.prirovia.audioengine;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public enum UserDefaults {

    INSTANCE;

    /**
     * Every accessor opens this same file name, so all keys share one store.
     */
    public static final String USER_DEFAULTS = "USER_DEFAULTS";

    //*****//

    private static String TAG = "UserDefaults";

    //*****//

    private static String kSleepTimerValue_key = "sleep_timer_key";
    /**
     * The stored int is an index into SLEEP_TIMER.values(), and the default 0 gives the first
     * constant. Reordering or removing constants changes what stored values mean, and an index
     * past the end throws ArrayIndexOutOfBoundsException.
     */
    public Constants.SLEEP_TIMER getSleepTimerValue() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        return Constants.SLEEP_TIMER.values()[sp.getInt(kSleepTimerValue_key, 0)];
    }
    public void setSleepTimerValue(Constants.SLEEP_TIMER e) {
        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        // Stores the ordinal, which is the index getSleepTimerValue reads back.
        ed.putInt(kSleepTimerValue_key, e.ordinal());
        ed.apply();
    }

    //*****//

    private static String kFavoritesState_key = "favorites_state_key";
    public boolean getFavoriteState() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // Returns false until setFavoriteState has stored a value.
        return (sp.getBoolean(kFavoritesState_key, false));
    }
    public void setFavoriteState(boolean state) {
        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putBoolean(kFavoritesState_key, state);
        ed.apply();
    }

    //*****//

    private static String kPlayMode_key = "play_mode_key";
    public Constants.PLAYMODE getPlayMode() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // Uses the same ordinal scheme as the sleep timer: the stored int indexes
        // PLAYMODE.values(), with a default of 0.
        return (Constants.PLAYMODE.values()[sp.getInt(kPlayMode_key, 0)]);
    }
    public void setPlayMode(Constants.PLAYMODE m) {
        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putInt(kPlayMode_key, m.ordinal());
        ed.apply();
    }

    //*****//

    private static String kRepeatMode_key = "repeat_mode_key";
    public Constants.REPEATMODE getRepeatMode() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // Ordinal lookup into REPEATMODE.values(), with a default of 0.
        return (Constants.REPEATMODE.values()[sp.getInt(kRepeatMode_key, 0)]);
    }
    public void setRepeatMode(Constants.REPEATMODE e) {
        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putInt(kRepeatMode_key, e.ordinal());
        ed.apply();
    }

    //*****//

    private static String kFavorites_key = "favorites_key";
    public ArrayList<Integer> getFavorites() {

        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // An absent key or an empty string gives an empty list.
        String s = sp.getString(kFavorites_key, "");
        ArrayList<Integer> i = new ArrayList<Integer>();
        if (s.length() > 0) {

            // split drops trailing empty strings, so "3,7," gives ["3", "7"] rather than three
            // items.
            String[] items = s.split(",");

            for (int x = 0; x < items.length; x++) {
                // An item that is not a plain integer makes parseInt throw NumberFormatException.
                i.add(Integer.parseInt(items[x]));
            }
        }

        return (i);
    }
    public void setFavorites(ArrayList<Integer> i) {

        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        StringBuilder sb = new StringBuilder();

        // Example: [3, 7] is written as "3,7,"; an empty list writes "", which getFavorites reads
        // back as an empty list.
        for (int x = 0; x < i.size(); x++) {
            sb.append(i.get(x));
            sb.append(",");
        }

        ed.putString(kFavorites_key, sb.toString());
        ed.apply();
    }

    //*****//

    private static String kNotificationsOn_key = "notifications_on_key";
    public boolean getNotificationsOn() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // Returns false until setNotificationsOn has stored a value.
        return (sp.getBoolean(kNotificationsOn_key, false));
    }
    public void setNotificationsOn(boolean state) {
        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putBoolean(kNotificationsOn_key, state);
        ed.apply();
    }

    //*****//

    private static String kNotificationTime_key = "notification_time_key";
    /**
     * Returns "" when no time has been stored.
     */
    public String getNotificationsTime() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        String s = sp.getString(kNotificationTime_key, "");
        return (s);
    }

    /**
     * Reads the same key as the no-argument form, but through the given Context instead of
     * Globals.applicationContext.
     */
    public String getNotificationsTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        String s = sp.getString(kNotificationTime_key, "");
        return (s);
    }
    public void setNotificationsTime(String time) {
        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putString(kNotificationTime_key, time);
        ed.apply();
    }

    //*****//

    private static String kNotificationsAsked_key = "notifications_asked_key";
    public boolean getNotificationsAsked() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // Returns false until setNotificationsAsked has stored a value.
        return (sp.getBoolean(kNotificationsAsked_key, false));
    }
    public void setNotificationsAsked(boolean state) {
        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putBoolean(kNotificationsAsked_key, state);
        ed.apply();
    }

    //*****//

    private static String kLastItem_key = "last_item_key";
    public int getLastPlayingItem() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // Returns 0 when nothing has been stored.
        return (sp.getInt(kLastItem_key, 0));
    }
    public void setLastPlayingItem(int index) {
        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putInt(kLastItem_key, index);
        ed.apply();
    }

    //*****//

    private static String kLastTime_key = "last_time_key";

    //*****//

    private static String kFirstLaunch_key = "first_launch_key";
    public boolean getFirstLaunch() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // Defaults to true, so it reports a first launch until setFirstLaunch(false) has been
        // stored.
        return (sp.getBoolean(kFirstLaunch_key, true));
    }
    public void setFirstLaunch(boolean state) {
        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putBoolean(kFirstLaunch_key, state);
        ed.apply();
    }

    /**
     * Uses the literal key "alarm", which getAlarmLaunched reads from the same file through
     * Globals.applicationContext.
     */
    public void setAlarmLaunched(int alarm, Context context) {
        SharedPreferences.Editor ed = context.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putInt("alarm", alarm);
        ed.apply();
    }

    public int getAlarmLaunched() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // -1 means no alarm value has been stored.
        return (sp.getInt("alarm", -1));
    }

    public String getAppTitle(Context c) {
        SharedPreferences sp = c.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // Returns "" when no title has been stored.
        return (sp.getString("appTitle", ""));
    }

    public void setAppTitle(String title, Context c) {
        SharedPreferences.Editor ed = c.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putString("appTitle", title);
        ed.apply();
    }


    /**
     * Splits on commas, then turns each item's escaped commas and percent signs back.
     */
    public ArrayList<String> getNotificationText(Context c) {
        SharedPreferences sp = c.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        String s = sp.getString("notificationText", "");
        ArrayList<String> i = new ArrayList<>();

        if (s.length() > 0) {

            // Example: a stored "a%2Cb,c," splits into ["a%2Cb", "c"], and the loop turns these
            // into ["a,b", "c"].
            String[] items = s.split(",");

            for (int x = 0; x < items.length; x++) {
                // The order matters. An item "%2C" is stored as "%252C", and undoing "%2C" first
                // finds no match, so "%25" then gives back "%2C". Doing "%25" first would give
                // "%2C", and that would then turn into a comma.
                i.add(items[x].replace("%2C", ",").replace("%25", "%"));
            }
        }

        return (i);
    }

    /**
     * Items are joined with a trailing comma, the same format as setFavorites, and
     * getNotificationText splits them the same way. A comma in an item is escaped as "%2C" and a
     * percent sign as "%25", so the item comes back whole.
     */
    public void setNotificationText(ArrayList<String> text, Context c) {
        SharedPreferences.Editor ed = c.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        StringBuilder sb = new StringBuilder();

        for (int x = 0; x < text.size(); x++) {
            // Percent signs are escaped before commas so the "%" in each new "%2C" is not escaped
            // again; "a,b" becomes "a%2Cb" rather than "a%252Cb".
            sb.append(text.get(x).replace("%", "%25").replace(",", "%2C"));
            sb.append(",");
        }

        ed.putString("notificationText", sb.toString());
        ed.apply();
    }

    public void setTestString(String message, Context c) {
        SharedPreferences.Editor ed = c.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putString("testString", message);
        ed.apply();
    }

    public String getTestString(Context c) {
        SharedPreferences sp = c.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // Returns the text "testString" when nothing has been stored.
        return (sp.getString("testString", "testString"));
    }

    //*****//

    private static String kUnlocked_key = "unlocked_key";
    public boolean getUnlocked() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // TrackAdapterHolder shows the lock icon on rows at or past Globals.unlocked only while
        // this is false and Globals.unlocked is above 0.
        return (sp.getBoolean(kUnlocked_key, false));
    }
    public void setUnlocked(boolean flag) {
        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putBoolean(kUnlocked_key, flag);
        ed.apply();
    }

    //*****//

    private static String kAmbientVolume_key = "ambient_volume_key";
    public void setAmbientVolume(float value) {
        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putFloat(kAmbientVolume_key, value);
        ed.apply();
    }
    public float getAmbientVolume() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // Returns 0.5 when no volume has been stored.
        return (sp.getFloat(kAmbientVolume_key, 0.5f));
    }

    //*****//

    private static String kBackgroundMusic_key = "background_music_key";
    /**
     * MusicAdapter writes this briefly during a preview and then writes the earlier value back.
     */
    public void setBackgroundMusic(String item) {
        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putString(kBackgroundMusic_key, item);
        ed.apply();
    }
    public String getBackgroundMusic() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // An empty string means no title is stored, and MusicAdapter then selects its first row.
        return (sp.getString(kBackgroundMusic_key, ""));
    }

    //*****//

    private static String kUnlockedItems_key = "unlocked_items_key";
    public void setUnlockedItems(String items) {
        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();

        // A null argument deletes the key, after which getUnlockedItems returns "".
        if (items == null) {
            ed.remove(kUnlockedItems_key);
        } else {
            ed.putString(kUnlockedItems_key, items);
        }

        ed.apply();
    }
    public String getUnlockedItems() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        return (sp.getString(kUnlockedItems_key, ""));
    }

    //*****//

    private static String kMusicOff_key = "music_off_key";
    public boolean getMusicOff() {
        SharedPreferences sp = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // Returns false until setMusicOff has stored a value.
        return (sp.getBoolean(kMusicOff_key, false));

    }
    public void setMusicOff(boolean flag) {

        SharedPreferences.Editor ed = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putBoolean(kMusicOff_key, flag);
        ed.apply();
    }

    //*****//

    private static String kNotificationChannelId_key = "notification_channel_id_key";
    public String getNotificationChannelId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
        // Unlike the other string getters, this one defaults to null, so callers must handle a
        // missing channel id.
        return (sp.getString(kNotificationChannelId_key, null));
    }
    public void setNotificationChannelId(String ch, Context context) {
        SharedPreferences.Editor ed = context.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE).edit();
        ed.putString(kNotificationChannelId_key, ch);
        ed.apply();
    }

}
