/*
 * Checks three things: how CSV text is split into rows, how colour strings become ARGB ints, and
 * how reading the bundled config fills Globals and UserDefaults. The parse helper feeds an
 * in-memory string to Utilities.parseCSVFile, so the CSV rules are tested without an asset. The
 * last test sets both app contexts before calling readGlobals.
 */
package com.prirovia.audioengine.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The config file's keys and colour forms, and the CSV reading they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * The text goes through a BufferedReader over a StringReader. The result is copied into an
     * ArrayList, so assertEquals compares by List equality with Arrays.asList values.
     */
    static List<List<String>> parse(String csv, boolean removeColNames) {
        return new ArrayList<>(Utilities.parseCSVFile(new BufferedReader(new StringReader(csv)), new ArrayList<>(), removeColNames));
    }

    @Test
    public void csvRowsAreSplitOnCommasAndTrimmedWithoutTheHeaderOrEmptyLines() {
        // Traced: the header is dropped, " a , b c ,d" becomes "a", "b c", "d" (inner spaces
        // kept), the blank line is skipped, and "e,," keeps only "e".
        assertEquals(Arrays.asList(Arrays.asList("a", "b c", "d"), Arrays.asList("e")),
                parse("name,title\n a , b c ,d\n\ne,,\n", true));
        // With removeColNames false, the header line comes back as an ordinary row.
        assertEquals(Arrays.asList(Arrays.asList("name", "title")), parse("name,title\n", false));
        assertEquals(new ArrayList<>(), parse("", true));
        // The context is set before the asset read. A missing asset yields an empty list rather
        // than an exception.
        Globals.activityContext = RuntimeEnvironment.getApplication();
        assertEquals(new ArrayList<>(), Utilities.readCSVFileFromAssets("config/missing.csv", true));
    }

    @Test
    public void coloursTakeSixDigitsAsOpaqueAndAddAMissingHash() {
        GlobalsReader reader = new GlobalsReader();
        // Six hex digits get an opaque ff alpha ("9e70c7" gives 0xff9e70c7). Eight digits keep
        // their own alpha, and the leading # is optional in both forms.
        assertEquals(0xff9e70c7, reader.parseColor("9e70c7"));
        assertEquals(0x809e70c7, reader.parseColor("809e70c7"));
        assertEquals(0x809e70c7, reader.parseColor("#809e70c7"));
        assertEquals(0xff9e70c7, reader.parseColor("#9e70c7"));
    }

    @Test
    public void theConfigFillsTheGlobalsAndTheSettings() {
        // readGlobals writes into both Globals and UserDefaults, so both contexts are set first.
        Globals.activityContext = Globals.applicationContext = RuntimeEnvironment.getApplication();
        new GlobalsReader().readGlobals();
        assertEquals("Mindful Magic", Globals.appTitle);
        assertEquals("Mindful Magic", UserDefaults.INSTANCE.getAppTitle(Globals.applicationContext));
        assertEquals(0xff2d1f4a, Globals.backgroundTopColor);
        // The highlight colour is also kept as an eight-digit "#aarrggbb" string.
        assertEquals("#ffc9a3ff", Globals.appHighlightColorString);
        assertEquals(0xffa2d197, Globals.selectedMusicColor);
        assertEquals(3, Globals.unlocked);
        assertEquals(3, Globals.origUnlocked);
        assertNull(Globals.unlockCode);
        assertTrue(Globals.unlockedItems.isEmpty());
        assertEquals("unlock_all_tracks", Globals.unlockIAP);
        assertEquals(18, Globals.defaultReminderHour);
        assertTrue(Globals.backgroundMusic);
        assertFalse(Globals.usingBlob);
        // backgroundTracks maps a file key to its display name, and reverseBackgroundTracks maps
        // the name back. The saved background music is held as a display name.
        assertEquals("Ocean Waves", Globals.backgroundTracks.get("waves"));
        assertEquals("waves", Globals.reverseBackgroundTracks.get("Ocean Waves"));
        assertEquals("Gentle Rain", UserDefaults.INSTANCE.getBackgroundMusic());
        assertEquals(3, UserDefaults.INSTANCE.getNotificationText(Globals.applicationContext).size());
        // containsAll is used because the order of the texts is not checked.
        assertTrue(Globals.notificationText.containsAll(Arrays.asList("Take a mindful minute today", "Time for a calm breath", "Your meditation is waiting")));
    }
}
