/*
 * Loads app settings from a config CSV in assets into static fields on Globals and seeds some
 * UserDefaults values. readGlobals first gathers every config row into a map keyed by lowercased
 * name, then reads named keys from it. Some keys go straight to parseColor, while optional ones
 * are checked for null and keep their Globals value when absent. Keys that contain notification_
 * or unlockitem are collected by scanning the map, and a second CSV fills the background track
 * maps in both directions.
 */
package com.prirovia.audioengine.utilities;

import android.graphics.Color;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.UserDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GlobalsReader {

    /**
     * Takes hex with or without #: six digits get full opacity, e.g. 1a2b3c becomes #ff1a2b3c, and
     * any other string without # just gets # in front, e.g. 801a2b3c becomes #801a2b3c.
     */
    int parseColor(String parseString) {
        if (parseString.length() == 6)
            parseString = "#ff" + parseString;
        else if (parseString.indexOf("#") == -1)
            parseString = "#" + parseString;
        return Color.parseColor(parseString);
    }
    public void readGlobals() {

        ArrayList<ArrayList<String>> rows;

        rows = Utilities.readCSVFileFromAssets("config/AEConfig.csv",true);

        HashMap<String,String> mapper = new HashMap<String, String>();

        for (ArrayList<String> row : rows) {
            // A row with no value (an empty value or a blank line) sets nothing.
            if (row.size() < 2) {
                continue;
            }
            // Keys are lowercased so config names match regardless of case; values keep their
            // case, and a repeated key keeps its last value.
            String key = row.get(0).toLowerCase();
            mapper.put(key, row.get(1));
        }
        Globals.projectName = mapper.get("projectname");
        Globals.projectSKU = mapper.get("projectsku");
        Globals.playStoreId = mapper.get("playstoreid");
        Globals.publicKey = (String)mapper.get("googlepublickey");
        Globals.packageString = mapper.get("packagestring");
        Globals.backgroundTopColor = parseColor(mapper.get("backgroundtopcolor"));
        Globals.backgroundBottomColor = parseColor(mapper.get("backgroundbottomcolor"));
        Globals.nowPlayingLabelColor = parseColor(mapper.get("nowplayinglabelcolor"));
        Globals.tableViewLabelColor = parseColor(mapper.get("tableviewlabelcolor"));
        Globals.groupColor = parseColor(mapper.get("groupcolor"));
        Globals.nowPlayingBackgroundColor = parseColor(mapper.get("nowplayingbackgroundcolor"));
        // Unlike parseColor, the string form always gets #ff in front, so it is well formed only
        // for a six-digit value without #.
        Globals.appHighlightColorString = "#ff" + mapper.get("apphighlightcolor");
        Globals.appHighlightColor = parseColor(mapper.get("apphighlightcolor"));
        Globals.introButtonTextColor = parseColor(mapper.get("introbuttontextcolor"));
        Globals.introTitleColor = parseColor(mapper.get("introtitlecolor"));
        Globals.introButtonBackgroundColor = parseColor(mapper.get("introbuttonbackgroundcolor"));


        // Optional colors keep their current Globals value when the key is absent.
        if (mapper.get("nowplayingtopcolor") != null)
            Globals.nowPlayingTopColor = parseColor(mapper.get("nowplayingtopcolor"));

        if (mapper.get("nowplayingbottomcolor") != null)
            Globals.nowPlayingBottomColor = parseColor(mapper.get("nowplayingbottomcolor"));

        if (mapper.get("unlockiapbackgroundcolor") != null)
            Globals.unlockIAPBackgroundColor = parseColor(mapper.get("unlockiapbackgroundcolor"));

        Globals.appTitle = mapper.get("apptitle");
        Globals.introHeader = mapper.get("introheader");
        Globals.inviteMessage = mapper.get("invitemessage");
        Globals.inviteURL = mapper.get("inviteurl");

        Globals.aboutAuthorHeader = mapper.get("aboutauthorheader");
        // Cleared first so that calling readGlobals again adds no duplicates; HashMap order is
        // unspecified, so these texts need not follow file order.
        Globals.notificationText.clear();
        Iterator iterator = mapper.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            if (key.contains("notification_")) {
                Globals.notificationText.add(mapper.get(key));
            }
        }

        UserDefaults.INSTANCE.setAppTitle(Globals.appTitle,Globals.applicationContext);
        UserDefaults.INSTANCE.setNotificationText(Globals.notificationText,Globals.applicationContext);

        String unlockedString = mapper.get("unlocked");
        boolean userDefaultsUnlocked = UserDefaults.INSTANCE.getUnlocked();
        // The configured unlock level is used only while the user has not unlocked the app, and
        // origUnlocked keeps a copy of that value.
        if (unlockedString != null && ! userDefaultsUnlocked) {
            Globals.unlocked = Integer.valueOf(unlockedString);
            Globals.origUnlocked = Globals.unlocked;
        }

        unlockedString = mapper.get("unlockcode");
        Globals.unlockCode = unlockedString;

        Globals.unlockIAP = (String)mapper.get("unlockiap");



        // Each background row maps column 0 to column 1, and the reverse map points column 1 back
        // to column 0.
        rows = Utilities.readCSVFileFromAssets("audio/background/BackgroundAudioTracks.csv",true);

        for (ArrayList<String> row : rows) {
            Globals.backgroundTracks.put(row.get(0),row.get(1));
            Globals.reverseBackgroundTracks.put(row.get(1), row.get(0));
        }

        Globals.publisherEntry = mapper.get("publisherentry");

        String usingBlobString = mapper.get("usingblob");
        // Only the exact lowercase string true turns this on, any other value turns it off, and a
        // missing key leaves it unchanged.
        if (usingBlobString != null)
            Globals.usingBlob = usingBlobString.equals("true");


        // Each unlockitem value is name:word split at colons, e.g. ocean:tide|Say it maps ocean to
        // tide|Say it, and text after a second colon is dropped; UnlockFragment looks tracks up by
        // this name.
        Globals.unlockedItems.clear();
        iterator = mapper.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (key.contains("unlockitem")) {
                String itemValue = mapper.get(key);
                String[] components = itemValue.split(":");
                Globals.unlockedItems.put(components[0],components[1]);
            }
        }

        String globalValue = mapper.get("defaultreminderhour");
        if (globalValue != null) {
            Globals.defaultReminderHour = Integer.valueOf(globalValue);
        }

        globalValue = mapper.get("backgroundmusic");
        if (globalValue != null) {
            Globals.backgroundMusic = globalValue.equals("true");
        }

        globalValue = mapper.get("defaultreminderminute");
        if (globalValue != null) {
            Globals.defaultReminderMinute = Integer.valueOf(globalValue);
        }

        if (Globals.backgroundTracks != null) {
            globalValue = mapper.get("defaultbackground");
            if (globalValue != null) {
                Globals.defaultBackground = globalValue;
                // The default background is applied only when the user has no saved choice, and it
                // stores the track mapped from the configured name.
                if (UserDefaults.INSTANCE.getBackgroundMusic().length() == 0)
                    UserDefaults.INSTANCE.setBackgroundMusic(Globals.backgroundTracks.get(globalValue));
            }
        }

        globalValue = mapper.get("unlocktitle");
        if (globalValue != null) {
            Globals.unlockTitle = globalValue;
        }

        globalValue = mapper.get("unlockmessage");
        if (globalValue != null) {
            Globals.unlockMessage = globalValue;
        }

        globalValue = mapper.get("unlocksubmessage");
        if (globalValue != null) {
            Globals.unlockSubMessage = globalValue;
        }

        globalValue = mapper.get("unlocklearnmoreurl");
        if (globalValue != null) {
            Globals.unlockLearnMoreURL = globalValue;
        }
        // The default is set first, so a missing key still resets this color on every call.
        Globals.selectedMusicColor = 0xffa2d197;
        globalValue = mapper.get("selectedmusiccolor");
        if (globalValue != null)
            Globals.selectedMusicColor = parseColor(mapper.get("selectedmusiccolor"));
        // These flags follow the same true-only rule as usingblob.
        globalValue = mapper.get("pauseontrackcompletion");
        if (globalValue != null)
            Globals.pauseOnTrackCompletion = globalValue.equals("true");

        globalValue = mapper.get("usetitlegraphic");
        if (globalValue != null)
            Globals.useTitleGraphic = globalValue.equals("true");

    }
}
