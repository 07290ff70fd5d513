package com.prirovia.audioengine.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.prirovia.audioengine.Constants.REPEATMODE;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.UserDefaults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the track lists: the walks, the saved favorites and last item, and the lock. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    static final UserDefaults prefs = UserDefaults.INSTANCE;

    @Before
    public void config() {
        Globals.activityContext = Globals.applicationContext = RuntimeEnvironment.getApplication();
        // With nothing unlocked, tracks holds all five, which the walks below rely on.
        Globals.unlocked = Globals.origUnlocked = 0;
        // unlockedItems is static, so a dated unlock from one test would otherwise reach the next.
        Globals.unlockedItems.clear();
    }

    static List<String> titles(List<AudioTrack> tracks) {
        List<String> titles = new ArrayList<>();
        for (AudioTrack track : tracks) {
            titles.add(track.displayTitle);
        }
        return titles;
    }

    @Test
    public void nextWalksByRepeatModeAndRemembersTheLastPlayingItem() {
        Tracks tracks = new Tracks();
        List<AudioTrack> all = tracks.tracks;
        assertSame(all.get(0), tracks.launchTrack);
        // The index of the returned track is saved as the last playing item: 1 here.
        assertSame(all.get(1), tracks.getNextTrack(all.get(0), false, false, REPEATMODE.REPEATMODE_NONE));
        assertEquals(1, prefs.getLastPlayingItem());
        // With no repeat, next from the last track is null, and that track's index, 4, is saved.
        assertNull(tracks.getNextTrack(all.get(4), false, false, REPEATMODE.REPEATMODE_NONE));
        assertEquals(4, prefs.getLastPlayingItem());
        assertSame(all.get(0), tracks.getNextTrack(all.get(4), false, false, REPEATMODE.REPEATMODE_ALL));
        // Repeat one returns the track it was given.
        assertSame(all.get(3), tracks.getNextTrack(all.get(3), false, false, REPEATMODE.REPEATMODE_ONE));

        prefs.setLastPlayingItem(3);
        // A new Tracks starts at the saved item: index 3 is Evening Rest.
        assertEquals("Evening Rest", new Tracks().launchTrack.displayTitle);
    }

    @Test
    public void previousWrapsToTheEndAlsoFromATrackMissingFromTheList() {
        Tracks tracks = new Tracks();
        List<AudioTrack> all = tracks.tracks;
        assertSame(all.get(1), tracks.getPreviousTrack(all.get(2), false, false));
        // Previous from the first track wraps to the last and saves 4.
        assertSame(all.get(4), tracks.getPreviousTrack(all.get(0), false, false));
        assertEquals(4, prefs.getLastPlayingItem());

        // The shuffled list leaves out the launch track, and the favorites need not hold it.
        assertFalse(tracks.randomTracks.contains(tracks.launchTrack));
        // The launch track is not in the shuffled list, so previous from it wraps to that list's
        // end.
        AudioTrack previous = tracks.getPreviousTrack(tracks.launchTrack, false, true);
        assertSame(tracks.randomTracks.get(tracks.randomTracks.size() - 1), previous);
        tracks.addFavorite(all.get(2));
        // all.get(0) is not a favorite, yet previous within the favorites still wraps to the last
        // one.
        assertSame(all.get(2), tracks.getPreviousTrack(all.get(0), true, false));
    }

    @Test
    public void shuffledListsHoldEveryOtherTrackOnce() {
        Tracks tracks = new Tracks();
        tracks.addFavorite(tracks.tracks.get(1));
        tracks.addFavorite(tracks.tracks.get(3));
        // The track passed is left out: four of five tracks stay, and of favorites 1 and 3 only 3
        // stays.
        tracks.resetRandomMode(tracks.tracks.get(1));
        assertEquals(4, tracks.randomTracks.size());
        assertTrue(tracks.randomTracks.containsAll(Arrays.asList(tracks.tracks.get(0), tracks.tracks.get(2), tracks.tracks.get(3), tracks.tracks.get(4))));
        assertEquals(Arrays.asList(tracks.tracks.get(3)), tracks.randomFavorites);
    }

    @Test
    public void favoritesAreSavedAsIndicesWithTrailingCommas() {
        prefs.setFavorites(new ArrayList<>(Arrays.asList(3, 0)));
        Tracks tracks = new Tracks();
        // Saved order is kept: 3 then 0 gives Evening Rest before Morning Calm.
        assertEquals(Arrays.asList("Evening Rest", "Morning Calm"), titles(tracks.favorites));
        tracks.addFavorite(tracks.tracks.get(1));
        assertEquals(Arrays.asList(3, 0, 1), prefs.getFavorites());
        tracks.removeFavorite(tracks.tracks.get(3));
        // Every index is followed by a comma, the last one too: [0, 1] is stored as "0,1,".
        assertEquals("0,1,", RuntimeEnvironment.getApplication().getSharedPreferences(UserDefaults.USER_DEFAULTS, 0).getString("favorites_key", null));
        prefs.setFavorites(new ArrayList<>());
        // An empty saved list reads back as an empty list.
        assertEquals(new ArrayList<Integer>(), prefs.getFavorites());
    }

    @Test
    public void theLockTrimsToTheFreeCountAndADatedUnlockStillAheadKeepsItsTrackLocked() {
        Globals.unlocked = Globals.origUnlocked = 3;
        Tracks tracks = new Tracks();
        // Three unlocked trims tracks to the first three, while allTracks keeps all five.
        assertEquals(Arrays.asList("Morning Calm", "Body Scan", "Breath Count"), titles(tracks.tracks));
        assertEquals(5, tracks.allTracks.size());

        // A date still ahead keeps deep_sleep locked: no message is due and nothing is saved as
        // unlocked.
        Globals.unlockedItems.put("deep_sleep", "01/01/2999|Not yet");
        tracks = new Tracks();
        assertEquals(3, tracks.tracks.size());
        assertFalse(tracks.showUnlockMessage);
        assertEquals("", prefs.getUnlockedItems());
    }
}
