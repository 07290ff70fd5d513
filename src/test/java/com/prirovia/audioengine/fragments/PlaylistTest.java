package com.prirovia.audioengine.fragments;

import static com.prirovia.mindfulmagic.AppHost.click;
import static com.prirovia.mindfulmagic.AppHost.dialogTexts;
import static com.prirovia.mindfulmagic.AppHost.idle;
import static com.prirovia.mindfulmagic.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.mindfulmagic.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The track list, playback, favorites, sleep timer and background music, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    AppActivity app;
    PlaylistFragment playlist;

    @Before
    public void startAtThePlaylist() {
        app = AppHost.startLater();
        playlist = app.getPlaylistFragment();
    }

    View find(int id) {
        return playlist.getView().findViewById(id);
    }

    View panel(int id) {
        return playlist.nowPlayingView.findViewById(id);
    }

    View row(int index, int id) {
        return AppHost.row(playlist, index, id);
    }

    int position() {
        return Globals.mediaPlayer.getCurrentPosition();
    }

    /**
     * Calls start, change and stop in the order a touch drag gives them, then idles once so the
     * effects land.
     */
    void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        idle(0);
    }

    @Test
    public void theListShowsAllOrFavoritesWithLockedRowsAndAnEmptyFavoritesView() {
        assertTrue(texts(find(R.id.trackList)).containsAll(Arrays.asList("Morning Calm", "Body Scan", "Breath Count", "Evening Rest", "Deep Sleep")));
        // Rows 3 and 4 show the locked image; rows 0 to 2 are free, and row 2 is not yet a
        // favorite.
        assertSame(Globals.favoriteOff, ((ImageView) row(2, R.id.favoriteImage)).getDrawable());
        assertSame(Globals.favoriteLocked, ((ImageView) row(3, R.id.favoriteImage)).getDrawable());
        assertSame(Globals.favoriteLocked, ((ImageView) row(4, R.id.favoriteImage)).getDrawable());

        // The right button shows the favorites, which start empty.
        click(find(R.id.rightButton));
        assertEquals(View.VISIBLE, find(R.id.noTracksView).getVisibility());
        click(find(R.id.leftButton));
        click(row(1, R.id.favoriteButton));
        click(find(R.id.rightButton));
        assertEquals(View.GONE, find(R.id.noTracksView).getVisibility());
        assertEquals(Arrays.asList("Body Scan"), texts(find(R.id.trackList)));
        // Showing the favorites is saved, so the next launch opens on them.
        assertTrue(UserDefaults.INSTANCE.getFavoriteState());
    }

    @Test
    public void playPausesAndTheControlsMoveThroughTheTracks() {
        click(find(R.id.pausePlayButton));
        assertTrue(Globals.mediaPlayer.isPlaying());
        assertFalse(playlist.paused);
        assertSame(playlist.pauseDrawable, find(R.id.pausePlayImage).getBackground());
        assertEquals("Morning Calm", ((TextView) find(R.id.trackTitle)).getText().toString());

        idle(20000);
        int played = position();
        click(panel(R.id.back15Sec));
        // After 20 s of play, back 15 s lands at 5 s and forward 15 s returns to 20 s.
        assertEquals(played - 15000, position());
        click(panel(R.id.forward15Sec));
        assertEquals(played, position());
        drag((SeekBar) panel(R.id.seekBar), 250);
        // Progress 250 seeks to 30000 ms, 120 ms per step.
        assertEquals(30000, position());
        idle(20000);
        click(panel(R.id.back15Sec));
        click(panel(R.id.back15Sec));
        click(panel(R.id.back15Sec));
        click(panel(R.id.back15Sec));
        // At 50 s, four steps of 15 s back would reach -10 s; the position stops at 0.
        assertEquals(0, position());

        click(panel(R.id.nextTrack));
        assertEquals("Body Scan", playlist.selectedTrack.displayTitle);
        assertTrue(Globals.mediaPlayer.isPlaying());
        click(panel(R.id.previousTrack));
        assertEquals("Morning Calm", playlist.selectedTrack.displayTitle);

        click(panel(R.id.pausePlayButton));
        assertFalse(Globals.mediaPlayer.isPlaying());
        assertSame(playlist.playDrawable, find(R.id.pausePlayImage).getBackground());
        click(find(R.id.pausePlayButton));
        assertTrue(Globals.mediaPlayer.isPlaying());
    }

    @Test
    public void aTrackThatFailsToLoadAtStartIsLoadedAgainByPlay() {
        // A null media info makes the first load fail, so the playlist starts paused.
        playlist = AppHost.start(() -> ShadowMediaPlayer.setMediaInfoProvider(source -> null)).getPlaylistFragment();
        assertTrue(playlist.paused);
        // A 60000 ms track with no preparation delay: play loads the track again and starts it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(find(R.id.pausePlayButton));
        assertTrue(Globals.mediaPlayer.isPlaying());
        assertSame(playlist.pauseDrawable, find(R.id.pausePlayImage).getBackground());
    }

    @Test
    public void repeatAndShuffleCycleAndACompletedTrackMovesOnOrPausesWhenConfigured() {
        // Repeat cycles none, all, one, none, and every press is saved.
        click(panel(R.id.repeatButton));
        assertEquals(Constants.REPEATMODE.REPEATMODE_ALL, UserDefaults.INSTANCE.getRepeatMode());
        assertSame(playlist.repeatAllDrawable, panel(R.id.repeatButton).getBackground());
        click(panel(R.id.repeatButton));
        assertSame(playlist.repeatSingleDrawable, panel(R.id.repeatButton).getBackground());
        click(panel(R.id.repeatButton));
        assertEquals(Constants.REPEATMODE.REPEATMODE_NONE, UserDefaults.INSTANCE.getRepeatMode());
        // Shuffle toggles between random and normal the same way.
        click(panel(R.id.shuffleButton));
        assertEquals(Constants.PLAYMODE.PLAYMODE_RANDOM, UserDefaults.INSTANCE.getPlayMode());
        assertSame(playlist.playModeRandomDrawable, panel(R.id.shuffleButton).getBackground());
        click(panel(R.id.shuffleButton));
        assertSame(playlist.playModeNormalDrawable, panel(R.id.shuffleButton).getBackground());

        click(find(R.id.pausePlayButton));
        // The 60 s track completes within this idle; with no repeat and normal play the next track
        // starts.
        idle(60000);
        assertEquals("Body Scan", playlist.selectedTrack.displayTitle);
        assertTrue(Globals.mediaPlayer.isPlaying());

        // The flag is static, so finally resets it even when an assertion fails.
        Globals.pauseOnTrackCompletion = true;
        try {
            idle(60000);
            assertEquals("Body Scan", playlist.selectedTrack.displayTitle);
            assertFalse(Globals.mediaPlayer.isPlaying());
            assertTrue(playlist.paused);
            click(find(R.id.pausePlayButton));
            // Play after a pause at completion starts the following track.
            assertEquals("Breath Count", playlist.selectedTrack.displayTitle);
        } finally {
            Globals.pauseOnTrackCompletion = false;
        }
    }

    @Test
    public void favoritesFromTheListAndThePanelAreKeptAcrossLaunches() {
        click(row(0, R.id.favoriteButton));
        click(row(2, R.id.playButton));
        click(panel(R.id.favorite));
        assertSame(Globals.nowPlayingFavoriteOn, panel(R.id.favorite).getBackground());
        // Favorites are stored in the order they were marked.
        assertEquals("0,2,", AppHost.prefs().getString("favorites_key", ""));

        playlist = AppHost.start().getPlaylistFragment();
        assertSame(Globals.favoriteOn, ((ImageView) row(0, R.id.favoriteImage)).getDrawable());
        assertSame(Globals.favoriteOn, ((ImageView) row(2, R.id.favoriteImage)).getDrawable());
        click(row(1, R.id.favoriteButton));
        click(row(0, R.id.favoriteButton));
        // Removing 0 after adding 1 leaves 2 then 1, and the favorites list shows that order.
        assertEquals("2,1,", AppHost.prefs().getString("favorites_key", ""));
        click(find(R.id.rightButton));
        assertEquals(Arrays.asList("Breath Count", "Body Scan"), texts(find(R.id.trackList)));
    }

    @Test
    public void savedFavoritesShuffleFromTheStartAndAnEmptiedFavoritesListEndsPlay() {
        UserDefaults.INSTANCE.setFavorites(new ArrayList<>(Arrays.asList(0, 1)));
        UserDefaults.INSTANCE.setFavoriteState(true);
        UserDefaults.INSTANCE.setPlayMode(Constants.PLAYMODE.PLAYMODE_RANDOM);
        // Favorites 0 and 1, shuffled: next from Morning Calm can only be Body Scan, since the
        // shuffled list leaves out the current track.
        playlist = AppHost.start().getPlaylistFragment();
        click(row(0, R.id.playButton));
        click(panel(R.id.nextTrack));
        assertEquals("Body Scan", playlist.selectedTrack.displayTitle);

        click(panel(R.id.favorite));
        click(row(0, R.id.favoriteButton));
        // Unmarking the playing track and the last row empties the list.
        assertEquals(View.VISIBLE, find(R.id.noTracksView).getVisibility());
        idle(60000);
        // With no favorite left, completion has nothing to move to: play stops and the selection
        // stays.
        assertFalse(Globals.mediaPlayer.isPlaying());
        assertEquals("Body Scan", playlist.selectedTrack.displayTitle);
    }

    @Test
    public void favoritesMarkedBeforeShuffleIsTurnedOnAreShuffled() {
        click(row(1, R.id.favoriteButton));
        click(row(2, R.id.favoriteButton));
        click(find(R.id.rightButton));
        click(row(0, R.id.playButton));
        click(panel(R.id.shuffleButton));
        click(panel(R.id.nextTrack));
        // Favorites marked before shuffle still count: next from Body Scan gives Breath Count, the
        // only other favorite.
        assertEquals("Breath Count", playlist.selectedTrack.displayTitle);
    }

    void chooseSleep(int button) {
        click(panel(R.id.sleepButton));
        click(find(button));
    }

    /** Lets the sleep timer's one-second ticks reach the screen, for up to five seconds. */
    void tickUntil(BooleanSupplier done) throws InterruptedException {
        // Real sleeps are needed, as the timer is measured against System.currentTimeMillis.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(0);
        }
    }

    @Test
    public void theSleepTimerPausesWhenItRunsOutNotCountingPausedTimeAndOffLetsPlayGoOn() throws Exception {
        click(find(R.id.pausePlayButton));
        chooseSleep(R.id.fiveButton);
        assertEquals(Constants.SLEEP_TIMER.SLEEPTIMER_5MINUTES, UserDefaults.INSTANCE.getSleepTimerValue());
        click(find(R.id.pausePlayButton));
        // Paused for at least 2 s of wall time, so collectivePauseTime reaches 2000.
        tickUntil(() -> playlist.collectivePauseTime >= 2000);
        click(find(R.id.pausePlayButton));
        // Five minutes of wall time have passed, but two seconds or more of them paused.
        playlist.sleepStartTime = System.currentTimeMillis() - 5 * 60 * 1000 - 500;
        // About 5 min 1.6 s of wall time, less 2 s or more paused, stays under five minutes, so
        // play goes on.
        Thread.sleep(1100);
        idle(0);
        assertTrue(Globals.mediaPlayer.isPlaying());
        // 5 s more puts the played time over five minutes even after the pause.
        playlist.sleepStartTime -= 5000;
        tickUntil(() -> !Globals.mediaPlayer.isPlaying());
        assertFalse(Globals.mediaPlayer.isPlaying());
        assertTrue(playlist.paused);

        click(find(R.id.pausePlayButton));
        chooseSleep(R.id.fiveButton);
        chooseSleep(R.id.offButton);
        // Off cleared the timer, so ten more minutes of wall time leave play running.
        playlist.sleepStartTime -= 10 * 60 * 1000;
        Thread.sleep(1100);
        idle(0);
        assertTrue(Globals.mediaPlayer.isPlaying());
    }

    @Test
    public void backgroundMusicFollowsItsSwitchAndVolumeAndThePickerPreviewsAndSaves() {
        click(find(R.id.pausePlayButton));
        assertTrue(playlist.backgroundPlayer.isPlaying());
        drag((SeekBar) panel(R.id.musicVolume), 100);
        // The volume bar at 100 gives 0.2, saved and set on the player.
        assertEquals(0.2f, UserDefaults.INSTANCE.getAmbientVolume(), 0.001f);
        assertEquals(0.2f, shadowOf(playlist.backgroundPlayer).getLeftVolume(), 0.001f);

        click(panel(R.id.onOffButton));
        assertTrue(UserDefaults.INSTANCE.getMusicOff());
        assertFalse(playlist.backgroundPlayer.isPlaying());
        // With music off, a track change does not start the background player; turning it on again
        // does.
        click(panel(R.id.nextTrack));
        assertFalse(playlist.backgroundPlayer.isPlaying());
        click(panel(R.id.onOffButton));
        assertTrue(playlist.backgroundPlayer.isPlaying());
        click(find(R.id.pausePlayButton));
        // Paused playback keeps the background player stopped across a track change until play
        // resumes.
        click(panel(R.id.nextTrack));
        assertFalse(playlist.backgroundPlayer.isPlaying());
        click(find(R.id.pausePlayButton));
        assertTrue(playlist.backgroundPlayer.isPlaying());

        click(panel(R.id.musicImage));
        View picker = AppHost.shown(app).getView();
        assertTrue(texts(picker).containsAll(Arrays.asList("Gentle Rain", "Forest Birds", "Ocean Waves")));
        RecyclerView rows = picker.findViewById(R.id.recyclerView);
        // Picking a row previews it at once but saves only on Save, so Gentle Rain stays saved
        // until then.
        click(rows.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("Forest Birds", ((TextView) picker.findViewById(R.id.chosen)).getText().toString());
        assertEquals("Gentle Rain", UserDefaults.INSTANCE.getBackgroundMusic());
        assertTrue(playlist.backgroundPlayer.isPlaying());
        click(picker.findViewById(R.id.save));
        assertTrue(dialogTexts().contains("Selection Saved"));
        assertEquals("Forest Birds", UserDefaults.INSTANCE.getBackgroundMusic());

        click(rows.findViewHolderForAdapterPosition(2).itemView);
        click(picker.findViewById(R.id.backButton));
        // Back with an unsaved pick asks first; the positive button saves Ocean Waves and returns
        // to the playlist.
        assertTrue(dialogTexts().contains("Save Changes?"));
        ((androidx.appcompat.app.AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Ocean Waves", UserDefaults.INSTANCE.getBackgroundMusic());
        assertSame(playlist, AppHost.shown(app));
    }
}
