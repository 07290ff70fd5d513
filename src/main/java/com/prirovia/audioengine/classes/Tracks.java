/*
 * Builds the playlist from a CSV asset, works out which tracks the user may play from stored
 * unlocks, dated unlocks and global unlock counts, then answers next, previous and restart
 * requests for the player. tracks holds the playable tracks in order, favorites the starred ones,
 * and two shuffled copies serve random mode. Positions in tracks are what get persisted, both for
 * favorites and for the last playing item, so the order of tracks must match between launches.
 * initialize has to run before any navigation call; the constructor does this.
 */
package com.prirovia.audioengine.classes;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.utilities.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

@SuppressWarnings({"WeakerAccess", "rawtypes"})
public class Tracks {

    public String title;
    public String message;
    public boolean showUnlockMessage;

    // Tracks the user may play; positions in this list are the indices saved for favorites and for
    // the last playing item.
    public ArrayList<AudioTrack> tracks;
    // Every track read from the CSV, locked ones included; when unlocks are stored, initialize
    // rebuilds it with the playable tracks first.
    public ArrayList<AudioTrack> allTracks;
    public ArrayList<AudioTrack> favorites;
    // Positions in tracks of each favorite, kept alongside favorites and written to UserDefaults
    // on each change.
    ArrayList<Integer> favoritesIndices;

    public AudioTrack launchTrack;

    // Shuffled copies of tracks and favorites used when random is on; only resetRandomMode refills
    // them.
    ArrayList<AudioTrack> randomTracks;
    ArrayList<AudioTrack> randomFavorites;

    public Tracks() {
        initialize();
    }

    public void initialize() {
        tracks = new ArrayList<>();
        allTracks = new ArrayList<>();
        favorites = new ArrayList<>();
        favoritesIndices = new ArrayList<>();
        randomTracks = new ArrayList<>();
        randomFavorites = new ArrayList<>();

        ArrayList<ArrayList<String>> trackList;

        trackList = Utilities.readCSVFileFromAssets("audio/AudioTracks.csv", true);

        for (int i = 0; i < trackList.size(); i++) {
            AudioTrack track = new AudioTrack();
            ArrayList<String> trackData = trackList.get(i);
            // The .mp3 extension is added here, so the unlock code below strips the last four
            // characters to compare against keys.
            track.trackName = trackData.get(0) + ".mp3";
            track.displayTitle = trackData.get(1);
            // associatedImage is set only when the row has a third column; a blank third column
            // falls back to artwork.png, while a two-column row leaves associatedImage null.
            String image = "artwork.png";
            if (trackData.size() > 2) {
                image = trackData.get(2);
                if (image == null || !(image.length() > 0))
                    image = "artwork.png";
                track.associatedImage = image;
            }
            tracks.add(track);
            allTracks.add(track);
        }

        // Stored unlocks are a comma-separated list of track file names; empty pieces, such as
        // from an empty string, are dropped. This list is used only to tell which dated unlocks
        // are new.
        String unlockedItems = UserDefaults.INSTANCE.getUnlockedItems();
        String[] unlockedArray = unlockedItems.split(",");
        ArrayList<String> unlockedList = new ArrayList<>();
        if (unlockedArray != null) {
            for (int i = 0; i < unlockedArray.length; i++) {
                if (unlockedArray[i].length() > 0)
                    unlockedList.add(unlockedArray[i]);
            }
        }

        // Reset for next time
        UserDefaults.INSTANCE.setUnlockedItems("");

        // message collects titles of newly unlocked tracks, one per line after a leading newline;
        // showUnlockMessage becomes true only if at least one was new.
        message = "\n";
        showUnlockMessage = false;

        // Now check the dated unlocks
        for (String key : Globals.unlockedItems.keySet()) {

            // Each Globals.unlockedItems value starts with an MM/dd/yyyy date before an optional |
            // separator, and only that date part is read; the key is a track name without .mp3.
            String unlockTwo[] = Globals.unlockedItems.get(key).split("\\|");
            String dateString = unlockTwo[0];
            Date unlockDate = null;

            try {
                // A date that fails to parse throws into the empty catch below, so that entry is
                // skipped.
                unlockDate = new SimpleDateFormat("MM/dd/yyyy").parse(dateString);
                long unlockDateTime = unlockDate.getTime();
                Date now = new Date();
                long nowTime = now.getTime();

                // Once the date has passed, the track is appended to the stored unlock list again
                // on every launch, since that list was cleared above; a key with no matching track
                // adds nothing.
                if (nowTime >= unlockDateTime) {
                    String listOrig = UserDefaults.INSTANCE.getUnlockedItems();
                    AudioTrack track = null;
                    String trackTitle = "";
                    for (Iterator iterator = allTracks.iterator(); iterator.hasNext(); ) {
                        AudioTrack candidate = (AudioTrack) iterator.next();
                        String t = candidate.trackName;
                        // Drops the four-character .mp3 suffix, e.g. calm.mp3 becomes calm, to
                        // match the key.
                        String t2 = t.substring(0, t.length() - 4);
                        if (t2.equals(key)) {
                            track = candidate;
                            trackTitle = candidate.displayTitle;
                            break;
                        }
                    }
                    if (track != null) {
                        if (listOrig != null && listOrig.length() > 0) {
                            listOrig += ",";
                            listOrig += track.trackName;
                            UserDefaults.INSTANCE.setUnlockedItems(listOrig);
                        } else
                            UserDefaults.INSTANCE.setUnlockedItems(track.trackName);
                        // Only tracks absent from the list read before the reset count as new,
                        // e.g. if the last launch stored calm.mp3, calm is not announced again.
                        if (!unlockedList.contains(key + ".mp3")) {
                            showUnlockMessage = true;
                            message += trackTitle;
                            message += "\n";
                        }
                    }
                    // title is set whenever any dated unlock has passed, even if no track matched
                    // or none was new, so callers should go by showUnlockMessage.
                    title = "New Audio Unlocked!";
                }

            } catch (Exception ignore) {
            }
        }

        // The stored list now holds the dated unlocks appended above in this run.
        String unlockedItemsString = UserDefaults.INSTANCE.getUnlockedItems();
        if (unlockedItemsString.length() > 0) {
            // Trims tracks to the first Globals.origUnlocked entries, e.g. 20 tracks with
            // origUnlocked 12 removes the last 8; a count at or above the size removes nothing.
            int numberToRemove = tracks.size() - Globals.origUnlocked;
            for (int i = 0; i < numberToRemove; i++) {
                tracks.remove(tracks.size() - 1);
            }
            for (Iterator iterator = tracks.iterator(); iterator.hasNext(); ) {
                AudioTrack track2 = (AudioTrack) iterator.next();
                track2.unlocked = true;
            }
            // Globals.unlocked restarts at the base count and grows by one per listed name that
            // matches a track.
            Globals.unlocked = Globals.origUnlocked;
            String[] unlocked = unlockedItemsString.split(",");
            // Each listed name is matched against allTracks and that track appended after the base
            // tracks, in the order listed.
            for (int i = 0; i < unlocked.length; i++) {
                String unlock = unlocked[i];
                for (Iterator iterator = allTracks.iterator(); iterator.hasNext(); ) {
                    AudioTrack track = (AudioTrack) iterator.next();
                    if (track.trackName.equals(unlock)) {
                        tracks.add(track);
                        Globals.unlocked++;
                        track.unlocked = true;
                        break;
                    }
                }
            }

            // Rebuilds allTracks as the playable tracks followed by those still locked, keeping
            // file order among the locked ones.
            ArrayList<AudioTrack> locked = new ArrayList<>();
            for (AudioTrack track : allTracks) {
                if (!track.unlocked)
                    locked.add(track);
            }

            allTracks = new ArrayList<>();
            for (AudioTrack track : tracks) {
                allTracks.add(track);
            }
            for (AudioTrack track : locked) {
                allTracks.add(track);
            }
        } else if (Globals.unlocked > 0 && !UserDefaults.INSTANCE.getUnlocked()) {
            // Without stored unlocks, tracks is cut to Globals.unlocked entries only if that count
            // is positive and getUnlocked is false; otherwise every CSV track stays playable.
            int numberToRemove = tracks.size() - Globals.unlocked;
            for (int i = 0; i < numberToRemove; i++)
                tracks.remove(tracks.size() - 1);
        }


        // Get the item we're supposed to start out with
        // This is the item we launched
        int lastPlayingItem = UserDefaults.INSTANCE.getLastPlayingItem();
        // The saved index must fall within tracks as trimmed above, or get throws
        // IndexOutOfBoundsException.
        launchTrack = tracks.get(lastPlayingItem);

        // Read in those that were favorites last time
        ArrayList<Integer> savedFavorites = UserDefaults.INSTANCE.getFavorites();
        // Saved favorites are positions in tracks; each is flagged and added to favorites and
        // favoritesIndices in saved order.
        for (int f = 0; f < savedFavorites.size(); f++) {
            int fNext = savedFavorites.get(f);
            AudioTrack t = tracks.get(fNext);
            t.favorite = true;
            favorites.add(t);
            favoritesIndices.add(fNext);
        }
        // Builds the shuffle lists, saved favorites included, without the launch track, so it is
        // not picked again in the first random pass.
        resetRandomMode(launchTrack);
    }

    // Flags the track, appends it to favorites and saves its position in tracks; a track not in
    // tracks still joins favorites but no index is saved.
    public void addFavorite(AudioTrack track) {
        track.favorite = true;
        favorites.add(track);
        for (int i = 0; i < tracks.size(); i++) {
            AudioTrack t = tracks.get(i);
            if (t == track) {
                favoritesIndices.add(new Integer(i));
                UserDefaults.INSTANCE.setFavorites(favoritesIndices);
                break;
            }
        }
    }

    // Removing by an Integer object drops the stored value i rather than the entry at position i,
    // e.g. a track at position 5 removes the value 5 from favoritesIndices.
    public void removeFavorite(AudioTrack track) {
        track.favorite = false;
        favorites.remove(track);
        for (int i = 0; i < tracks.size(); i++) {
            AudioTrack t = tracks.get(i);
            if (t == track) {
                favoritesIndices.remove(new Integer(i));
                UserDefaults.INSTANCE.setFavorites(favoritesIndices);
                break;
            }
        }
    }

    // Picks the track after the given one from the list chosen by the random and favorites flags,
    // applies the repeat mode, and saves the result's position in tracks as the last playing item.
    // A track not in the list gives index -1, so stepping forward lands on the list's first entry.
    public AudioTrack getNextTrack(AudioTrack track, boolean fav, boolean random, Constants.REPEATMODE repeatMode) {

        ArrayList<AudioTrack> list;
        if (random) {
            if (fav)
                list = randomFavorites;
            else
                list = randomTracks;
        } else {
            if (fav)
                list = favorites;
            else
                list = tracks;
        }

        int i = list.indexOf(track);

        switch (repeatMode) {
            case REPEATMODE_ALL:
                // An empty list keeps the current track; e.g. size 4 and index 3 steps to 4, which
                // wraps to 0 after a reshuffle that leaves out the current track.
                if (list.size() == 0) {
                    return track;
                }
                i++;
                if (i == list.size()) {
                    resetRandomMode(track);
                    i = 0;
                }
                break;
            case REPEATMODE_NONE:
                // Stepping past the end returns null to stop, storing the list's last track
                // instead of a next one.
                i++;
                // An empty list also ends here, with i at 0, and has no last track to remember.
                if (i == list.size()) {
                    // Remember the list's last track as the last playing item
                    for (int j = 0; i > 0 && j < tracks.size(); j++) {
                        AudioTrack t = tracks.get(j);
                        if (t == list.get(i - 1)) {
                            UserDefaults.INSTANCE.setLastPlayingItem(j);
                        }
                    }
                    return null;
                }
                break;
            case REPEATMODE_ONE:
                // Repeat one returns the same track and saves nothing.
                return track;
        }

        // Saves the chosen track's position in tracks by reference comparison, so a track outside
        // tracks saves nothing.
        for (int j = 0; j < tracks.size(); j++) {
            AudioTrack t = tracks.get(j);
            if (t == list.get(i))
                UserDefaults.INSTANCE.setLastPlayingItem(j);
        }
        return list.get(i);
    }

    // After a stop, playback restarts at the head of the chosen list; in random mode a fresh
    // shuffle without the given track is made first. An empty list gives null, and no last playing
    // item is saved.
    public AudioTrack getNextTrackAfterStop(AudioTrack track, boolean fav, boolean random) {

        ArrayList<AudioTrack> list;
        if (random) {
            resetRandomMode(track);
            if (fav)
                list = randomFavorites;
            else
                list = randomTracks;
        } else {
            if (fav)
                list = favorites;
            else
                list = tracks;
        }

        if (list.size() > 0)
            return list.get(0);    // If we stopped, go back to first track

        return null;
    }

    // Wrapping from the first entry, or from a track that is not in the list, reshuffles and then
    // takes the last entry of the new order; a list that is empty even then gives back the track.
    public AudioTrack getPreviousTrack(AudioTrack track, boolean fav, boolean random) {

        ArrayList<AudioTrack> list;
        if (random) {
            if (fav)
                list = randomFavorites;
            else
                list = randomTracks;
        } else {
            if (fav)
                list = favorites;
            else
                list = tracks;
        }

        int i = list.indexOf(track);
        i--;
        if (i < 0) {
            resetRandomMode(track);
            i = list.size() - 1;
        }
        if (i < 0) {
            return track;
        }
        // Saves the returned track's position in tracks, as getNextTrack does.
        for (int j = 0; j < tracks.size(); j++) {
            AudioTrack t = tracks.get(j);
            if (t == list.get(i))
                UserDefaults.INSTANCE.setLastPlayingItem(j);
        }
        return list.get(i);
    }

    // Make a copy and randomize it each time this is called
    public void resetRandomMode(AudioTrack track) {

        // Fills both shuffled lists by taking random entries out of working copies, so each entry
        // appears once per copy, then drops the given track from both; null keeps them all.
        ArrayList<AudioTrack> tempTracks = new ArrayList();
        ArrayList<AudioTrack> tempFavorites = new ArrayList();

        for (AudioTrack t : tracks) {
            tempTracks.add(t);
        }
        for (AudioTrack t : favorites) {
            tempFavorites.add(t);
        }

        randomTracks.clear();
        randomFavorites.clear();

        for (int i = 0; i < tracks.size(); i++) {
            // Math.random() is below 1, so index lies in 0..size-1, e.g. size 5 and 0.73 gives 3.
            int index = (int) (Math.random() * tempTracks.size());
            AudioTrack t = tempTracks.get(index);
            randomTracks.add(t);
            // AudioTrack does not override equals, so remove(Object) drops the first entry with
            // this reference.
            tempTracks.remove(t);
        }
        for (int i = 0; i < favorites.size(); i++) {
            int index = (int) (Math.random() * tempFavorites.size());
            AudioTrack t = tempFavorites.get(index);
            randomFavorites.add(t);
            tempFavorites.remove(t);
        }

        // Removing the seed track keeps it from coming up again before the shuffled list wraps.
        if (track != null) {
            randomTracks.remove(track);
            randomFavorites.remove(track);
        }
    }
}
