package com.prirovia.audioengine.fragments;

import android.animation.ValueAnimator;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovia.audioengine.Adapters.TrackAdapter;
import com.prirovia.audioengine.Adapters.TrackAdapterHolder;
import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.audioengine.classes.AudioTrack;
import com.prirovia.audioengine.classes.Tracks;
import com.prirovia.audioengine.customviews.BlockingWaitIndicator;
import com.prirovia.audioengine.customviews.NowPlayingView;
import com.prirovia.audioengine.customviews.SegmentControl;
import com.prirovia.audioengine.customviews.SleepTimerView;
import com.prirovia.audioengine.utilities.BillingManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import static java.lang.Math.floor;

/**
 * Acts as the listener for the segment control, track rows, now-playing panel, sleep-timer panel
 * and billing manager, so user actions from all of these land on the same playback state held in
 * the fields below.
 */
public class PlaylistFragment extends BaseFragment implements SegmentControl.SegmentControlListener, TrackAdapterHolder.TrackAdapterListener, NowPlayingView.NowPlayingListener, SleepTimerView.SleepTimerListener, BillingManager.IabOperationsListener {

    public SlidingConstraintLayout ourLayout;
    RecyclerView trackList;
    TrackAdapter trackAdapter;
    ProgressBar progressBar;
    SegmentControl segmentControl;
    /**
     * Local alias of Globals.mediaPlayer. It is replaced whenever beginPlayback builds a new
     * player, so code must read it again after any playback call rather than keep an older
     * reference.
     */
    MediaPlayer mediaPlayer;
    TextView footerTitle;
    View noTracksView;
    /**
     * When true the adapter shows audioTracks.favorites and row indexes refer to that list; when
     * false they refer to the full list. The value is restored from UserDefaults during layout.
     */
    boolean showFavorites;
    BlockingWaitIndicator waitIndicator;
    LinearLayoutManager adapterLayoutManager;
    ImageView pausePlayImage;
    ImageView artworkImageView;
    AppCompatTextView consumeTV;
    Button settingsButton;


    /**
     * Built once per fragment instance and published to Globals.audioTracks; because the field
     * outlives the view, a recreated view reuses the same track lists.
     */
    Tracks audioTracks;
    /**
     * Progress timer that ticks every 200 ms. Setting it to null is the stop signal: both the
     * TimerTask and the handler check for null and do nothing further.
     */
    Timer timeTracker;
    Handler timeTrackerHandler;
    Timer sleepTimer;
    Handler sleepTimerHandler;
    /**
     * Wall-clock milliseconds taken when a sleep duration was chosen; the elapsed playing time is
     * measured from here.
     */
    long sleepStartTime;
    /**
     * Sleep budget in milliseconds; 0 means no sleep timer is started.
     */
    int sleepTime;
    /**
     * Milliseconds spent paused since the sleep timer was chosen. It grows by one tick interval
     * for each paused tick and is subtracted from the elapsed time, so paused time does not use up
     * the budget.
     */
    int collectivePauseTime;

    View nowPlayingBlocker;
    Drawable playDrawable;
    Drawable pauseDrawable;
    Drawable repeatNoneDrawable;
    Drawable repeatSingleDrawable;
    Drawable repeatAllDrawable;
    Drawable playModeNormalDrawable;
    Drawable playModeRandomDrawable;
    Drawable sleepDrawable;
    AudioTrack selectedTrack;
    /**
     * paused is true while no track is audibly playing. blockPlay debounces row taps for 400 ms.
     * nowPlayingUp records the panel's target position. nextOrBackTrackPressed blocks re-entry
     * into the track-skip handlers. audioKilled makes the completion listener swallow one
     * completion. pausedOnCompletion makes the next play press advance to the next track.
     * beginPlayback takes its stop branch only when endOfPlay is true.
     */
    boolean paused, blockPlay, nowPlayingUp, endOfPlay, pausedOnCompletion, nextOrBackTrackPressed, audioKilled;
    /**
     * Measured sizes in pixels. Each is read only while still 0, so later layout passes and
     * recreated views reuse the first measurement.
     */
    float nowPlayingViewHeight, headerHeight, segmentHeight, footerTitleHeight, sleepTimerViewHeight;
    NowPlayingView nowPlayingView;
    SleepTimerView sleepTimerView;
    Button repeatModeButton, playModeButton, sleepButton;

    /**
     * Defaults only until the layout pass loads the saved modes from UserDefaults.
     */
    Constants.PLAYMODE playMode = Constants.PLAYMODE.PLAYMODE_NORMAL;
    Constants.REPEATMODE repeatMode = Constants.REPEATMODE.REPEATMODE_NONE;
    /**
     * Separate player for the ambient background track. Its volume comes from the ambient-volume
     * setting, and it is released in onDestroy.
     */
    MediaPlayer backgroundPlayer;


    /**
     * Registers this fragment as the billing listener again each time it becomes visible; hiding
     * it does not unregister anything.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            BillingManager.INSTANCE.setIabOperationsListener(this);
        }
    }


    /**
     * Loads and tints the icons and registers for billing at once, but defers nearly all view
     * wiring to a one-shot global layout listener, because the sizing below needs real view
     * heights, which are 0 before layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_playlist, container, false);

        // get the drawables

        playDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_play, getContext().getTheme());
        // All icons are loaded against the current theme; getContext() must be non-null, which
        // holds while the fragment is attached.
        pauseDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pause, getContext().getTheme());
        repeatNoneDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_repeat, getContext().getTheme());
        repeatSingleDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_repeat_one, getContext().getTheme());
        repeatAllDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_repeat_all, getContext().getTheme());
        playModeNormalDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_shuffle_off, getContext().getTheme());
        playModeRandomDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_shuffle, getContext().getTheme());
        sleepDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_sleep, getContext().getTheme());

        // set the colors of the drawables
        playDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
        // Only the active-state icons get the highlight tint. The no-repeat and shuffle-off icons
        // keep their drawable colors, and the sleep icon is tinted later according to whether a
        // timer is set.
        pauseDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
        repeatSingleDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
        repeatAllDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
        playModeRandomDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);

        // register as billing listener and keep our custom layout view
        BillingManager.INSTANCE.setIabOperationsListener(this);

        // The layout's root view must be a SlidingConstraintLayout, or this cast throws
        // ClassCastException.
        ourLayout = (SlidingConstraintLayout)view;

        // The segment control and the adapter receive these weak wrappers instead of the fragment
        // itself, while the now-playing and sleep-timer views below are given direct references.
        final WeakReference<SegmentControl.SegmentControlListener> segmentControlListener = new WeakReference<>(this);
        final WeakReference<TrackAdapterHolder.TrackAdapterListener> trackAdapterListener = new WeakReference<>(this);

        // Creates the track lists only on the first view creation; a recreated view finds the
        // field already set and keeps the existing lists and favorites.
        if (audioTracks == null) {
            audioTracks = new Tracks();
            Globals.audioTracks = audioTracks;
        }

        // wait for our view to be laid out, then set it up
        ourLayout.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener()
        {
            // Runs after the layout has measured its children, so getHeight() returns real sizes
            // here; the listener removes itself at the end, so this setup runs once per created
            // view.
            @Override
            public void onGlobalLayout()
            {

                // set the background color of main view
                int colors[] = {Globals.backgroundTopColor, Globals.backgroundBottomColor};
                GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
                ourLayout.setBackground(gradientDrawable);

                // now set all the views with values, colors etc
                if (headerHeight == 0) {
                    headerHeight = ourLayout.findViewById(R.id.header).getHeight();
                }
                // set the title text size
                float textSize = headerHeight * 0.3f;
                TextView titleTextView = ourLayout.findViewById(R.id.title);
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                titleTextView.setText(Globals.appTitle);

                // set the footer title size
                footerTitle = ourLayout.findViewById(R.id.trackTitle);
                if (footerTitleHeight == 0) {
                    footerTitleHeight = (int)(textSize * 0.85);
                }
                footerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, footerTitleHeight);
                // set the texts and colors of the segment control
                segmentControl = ourLayout.findViewById(R.id.segmentControl);
                segmentControl.setTextValues("All", "Favorites");
                segmentControl.setTextColors("#ffffffff", "#ff000000");
                if (segmentHeight == 0) {
                    segmentHeight = segmentControl.getHeight();
                }
                // The segment labels take 37% of the control's height: a 100 px control gives
                // (int)37.0 = 37 px text.
                int segmentSize = (int)(segmentHeight * 0.37);
                segmentControl.setTextSize(segmentSize);
                // LEFT is set first and then replaced by the saved favorites state a few lines
                // down, so the state that counts is the one from UserDefaults.
                segmentControl.setState(SegmentControl.SEGMENTCONTROLSTATE.LEFT);
                segmentControl.setSegmentControlListener(segmentControlListener);

                // show favorites
                showFavorites = UserDefaults.INSTANCE.getFavoriteState();
                segmentControl.setState(showFavorites ? SegmentControl.SEGMENTCONTROLSTATE.RIGHT : SegmentControl.SEGMENTCONTROLSTATE.LEFT);

                progressBar = ourLayout.findViewById(R.id.progress);
                // A range of 500 matches the factor of 500 used in the progress handler. For
                // example, 30000 ms into a 120000 ms track shows 125 of 500.
                progressBar.setMax(500);

                trackList = ourLayout.findViewById(R.id.trackList);
                trackAdapter = new TrackAdapter(trackAdapterListener);
                trackList.setAdapter(trackAdapter);
                adapterLayoutManager = new LinearLayoutManager(Globals.activityContext);
                trackList.setLayoutManager(adapterLayoutManager);

                // Converts 25 dp to pixels for the list's fading edge; at density 2.0 this is 50
                // px.
                int px = (int)(25 * Resources.getSystem().getDisplayMetrics().density);
                trackList.setFadingEdgeLength(px);

                trackAdapter.setTracks(showFavorites ? audioTracks.favorites : audioTracks.allTracks);

                noTracksView = ourLayout.findViewById(R.id.noTracksView);

                // Shows the empty-favorites message only when the favorites list is displayed and
                // empty.
                setNoTracksView();

                // the show now playing button
                Button showNowPlayingButton = ourLayout.findViewById(R.id.showNowPlayingButton);
                showNowPlayingButton.setOnClickListener(v -> {
                    animateNowPlayingView(true);
                });

                // and the pause/play
                Button pausePlayButton = ourLayout.findViewById(R.id.pausePlayButton);
                pausePlayButton.setOnClickListener(v -> {
                    pausePlayPressed();
                });
                pausePlayImage = ourLayout.findViewById(R.id.pausePlayImage);

                // the nowPlaying view
                nowPlayingView = ourLayout.findViewById(R.id.nowPlayingView);
                // The panel starts with its top at one panel height; animateNowPlayingView(true)
                // subtracts that height, so a 900 px panel moves from Y 900 to Y 0.
                if (nowPlayingViewHeight == 0) {
                    nowPlayingViewHeight = nowPlayingView.getHeight();
                }
                nowPlayingView.setY(nowPlayingViewHeight);
                nowPlayingView.nowPlayingListener = PlaylistFragment.this;
                nowPlayingView.setBackgroundColor(Globals.nowPlayingTopColor);

                // do the control view
                ConstraintLayout controlView = ourLayout.findViewById(R.id.controlView);
                GradientDrawable.Orientation orientation2 = GradientDrawable.Orientation.TOP_BOTTOM;
                int colors2[] = {Globals.nowPlayingTopColor, Globals.nowPlayingBottomColor};
                GradientDrawable gradientDrawable2 = new GradientDrawable(orientation2, colors2);
                controlView.setBackground(gradientDrawable2);

                sleepTimerView = ourLayout.findViewById(R.id.sleepTimerView);
                if (sleepTimerViewHeight == 0) {
                    sleepTimerViewHeight = sleepTimerView.getHeight();
                }
                // The sleep-timer panel is parked the same way, one of its own heights down, and
                // slides up by that height when shown.
                sleepTimerView.setY(sleepTimerViewHeight);
                sleepTimerView.sleepTimerListener = PlaylistFragment.this;


                nowPlayingBlocker = ourLayout.findViewById(R.id.sleepBackground);
                // The blocker behind the sleep-timer panel starts invisible; animateSleepTimerView
                // fades it in and out.
                nowPlayingBlocker.setAlpha(0.0f);

                // get the user defaults
                playMode = UserDefaults.INSTANCE.getPlayMode();
                repeatMode = UserDefaults.INSTANCE.getRepeatMode();

                repeatModeButton = ourLayout.findViewById(R.id.repeatButton);

                setRepeatModeButton();

                playModeButton = ourLayout.findViewById(R.id.shuffleButton);
                setPlayModeButton();

                sleepButton = ourLayout.findViewById(R.id.sleepButton);

                // Starts from the track that the track set marks for launch; setSelectedTrack
                // flags it so the adapter can highlight its row.
                selectedTrack = audioTracks.launchTrack;

                setSelectedTrack();

                // tapping this consumes the purchase

                consumeTV = ourLayout.findViewById(R.id.consume);
                consumeTV.setOnClickListener(v -> BillingManager.INSTANCE.consumePurchase());

                // see if we have a player
                if (Globals.mediaPlayer == null) {
                    try {
                        AssetManager am = null;
                        AssetFileDescriptor afd = null;
                        am = activity.getAssets();
                        // Reads the audio from the expansion file when Globals.usingBlob is set,
                        // otherwise from the app assets, under the path "audio/" plus the track
                        // file name in both cases.
                        afd = Globals.usingBlob ? Globals.expansionFile.getAssetFileDescriptor("audio/" + selectedTrack.trackName) : am.openFd("audio/" + selectedTrack.trackName);
                        if (afd != null) {
                            if(Globals.mediaPlayer != null) {
                                Globals.mediaPlayer.release();
                            }
                            paused = false;
                            Globals.mediaPlayer = new MediaPlayer();
                            mediaPlayer = Globals.mediaPlayer;
                            setMediaPlayerCompletionListener();

                            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                            // prepare() is synchronous, so duration and position are valid right
                            // after it returns and the labels can be filled before any playback.
                            mediaPlayer.prepare();
                            nowPlayingView.setFavoriteDrawable(selectedTrack.favorite);
                            footerTitle.setText(selectedTrack.displayTitle);
                            nowPlayingView.setTitle(selectedTrack.displayTitle);

                            // we can get the time values
                            int duration = mediaPlayer.getDuration();
                            int currentPos = mediaPlayer.getCurrentPosition();

                            // For a 185000 ms track at position 0: the time left is 185 s, which
                            // is floor(185/60) = 3 minutes and 5 seconds, shown as "03:05", and
                            // the time played is "00:00".
                            float durationInSeconds = (float)duration / 1000;
                            float currentSeconds = (float)currentPos / 1000;
                            float timeLeft = durationInSeconds - currentSeconds;


                            double timeInMinutes = floor(timeLeft / 60);
                            double timeInSeconds = timeLeft - (timeInMinutes * 60);
                            String timeLeftString = String.format("%02d:%02d", (int)timeInMinutes, (int)timeInSeconds);

                            timeInMinutes = floor(currentSeconds / 60);
                            timeInSeconds = currentSeconds - (timeInMinutes * 60);
                            String timePlayedString = String.format("%02d:%02d", (int)timeInMinutes, (int)timeInSeconds);
                            nowPlayingView.setTimePlayedAndLeft(timePlayedString, timeLeftString);


                        }
                    } catch (Exception e) {
                        // Any failure while opening or preparing is only logged, and execution
                        // continues with the pause-state update below.
                        Log.e("", "");
                    }
                    // paused is set to true even when the track could not be loaded, so the
                    // first play press takes the startPlayback path.
                    paused = true;
                    pausePlayImage.setBackground(paused ? playDrawable : pauseDrawable);
                    nowPlayingView.setPausePlayDrawable(paused);

                } else {
                    // Takes over the player left in Globals. Its playing state is not checked, and
                    // the paused field keeps whatever value it had.
                    mediaPlayer = Globals.mediaPlayer;
                    startTimer();
                }

                footerTitle.setText(selectedTrack.displayTitle);

                trackAdapter.notifyDataSetChanged();

                // set up the settings button
                settingsButton = ourLayout.findViewById(R.id.settingsButton);

                settingsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((AppActivity)Globals.activityContext).goToSettingsFragment(PlaylistFragment.this);
                    }

                });


                final ImageView settingsImage = ourLayout.findViewById(R.id.settingsImage);


                // Dims the settings icon while a finger is down and restores it on release or
                // cancel. Returning false lets the button's click listener still receive the tap.
                View.OnTouchListener otl = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN: {

                                if (v == settingsButton) {
                                    settingsImage.setAlpha(0.35f);
                                }

                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                settingsImage.setAlpha(1.0f);
                            }
                        }
                        return false;
                    }
                };
                settingsButton.setOnTouchListener(otl);




                // show the app review pop up if desired
                 Globals.appReviewPromo.ShowPromoDialog();


                 // see what we need to do with the app title
                 ImageView titleImage = ourLayout.findViewById(R.id.titleImage);
                 // With a title graphic, the text title and separator are hidden but still take
                 // their layout space (INVISIBLE, not GONE); otherwise the image view is hidden.
                 if (Globals.useTitleGraphic) {
                     View separator = ourLayout.findViewById(R.id.separator);
                     separator.setVisibility(View.INVISIBLE);

                     titleTextView.setVisibility(View.INVISIBLE);
                     titleImage.setBackground(Globals.titleDrawable);


                 } else {
                     titleImage.setVisibility(View.INVISIBLE);
                 }

                 // our artwork image
                artworkImageView = ourLayout.findViewById(R.id.artwork);

                // Removing the listener here keeps later layout passes from rebuilding the
                // adapter, resizing text and resetting the panels each time the view re-lays out.
                ourLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });



        return view;
    }

    // when we get handed tracks or purchase tracks, we need to reload

    public void reload() {
        // trackAdapter is created only in the layout pass, so this must not be called before that
        // pass has run.
        audioTracks.initialize();
        trackAdapter.notifyDataSetChanged();
    }


    public void maybeDisplayUnlockMessage()
    {
        // The flag is cleared after showing the dialog, so each unlock message appears at most
        // once until the track set raises the flag again.
        if (audioTracks.showUnlockMessage) {
            AlertDialog alertDialog = new AlertDialog.Builder(Globals.activityContext).create();
            alertDialog.setTitle(audioTracks.title);
            alertDialog.setMessage(audioTracks.message);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    (dialog, which) -> {
                        dialog.dismiss();
                    });
            alertDialog.setCancelable(false);
            alertDialog.show();
            audioTracks.showUnlockMessage = false;
        }

    }

    @Override
    public void onMusicOnOffPressed() {
        // Turning music off pauses the background player without releasing it, so turning it back
        // on can resume the same player where it stopped.
        if (Globals.musicOff) {
            pauseBackgroundAudio();
        } else {
            // Background music resumes only while the track is playing. If there is no background
            // player yet, one is started; restart only starts an existing player.
            if (!paused) {
                if (backgroundPlayer == null) {
                    startBackgroundPlayer(false);
                } else {
                    restartBackgroundAudio();
                 }
            }
        }
    }

    /**
     * Does nothing when background music is disabled; the background player is paused, not
     * released.
     */
    void pauseBackgroundAudio() {
        if (!Globals.backgroundMusic) {
            return;
        }
        if (backgroundPlayer != null) {
            backgroundPlayer.pause();
        }
    }

    /**
     * Resumes the existing background player only when background music is enabled and the user
     * has not switched music off; it never creates a player.
     */
    void restartBackgroundAudio() {
        if (!Globals.backgroundMusic) {
            return;
        }
        if (Globals.musicOff) {
            return;
        }
        // call this if user was in settings,
        if (backgroundPlayer != null) {
            backgroundPlayer.start();
        }
    }

    public void startBackgroundPlayer(boolean justStarted) {
        // Returns when background music is disabled or music is turned off. Otherwise any existing
        // background player is released and replaced by a new one at the stored ambient volume.
        if (!Globals.backgroundMusic || Globals.musicOff) {
            return;
        }

        // The saved background choice is mapped to a file name through reverseBackgroundTracks. A
        // missing or empty mapping leaves any current background player untouched.
        String background = UserDefaults.INSTANCE.getBackgroundMusic();
        String backgroundFile = Globals.reverseBackgroundTracks.get(background);
        if (backgroundFile != null) {
            if (backgroundFile.length() > 0) {
                try {
                    AssetManager am = null;
                    AssetFileDescriptor afd = null;

                    am = Globals.applicationContext.getAssets();
                    // The asset path is built from the mapped name, so a name "rain" opens
                    // "audio/background/rain.mp3".
                    afd = am.openFd("audio/background/" + backgroundFile  + ".mp3");
                    if (afd != null) {
                        if (backgroundPlayer != null) {
                            backgroundPlayer.release();
                        }
                        backgroundPlayer = new MediaPlayer();
                        backgroundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        backgroundPlayer.prepare();
                        // The saved ambient volume is applied right after start; a failure
                        // anywhere in this block is silently ignored, after the old player may
                        // already have been released.
                        backgroundPlayer.start();
                        float level = UserDefaults.INSTANCE.getAmbientVolume();
                        backgroundPlayer.setVolume(level, level);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    boolean needToCheckLock() {
        // Locking applies only when the app sets a positive unlocked count and the user has not
        // unlocked everything. For example, with Globals.unlocked = 3, row indexes 0 to 2 play and
        // index 3 and above go to the unlock flow.
        return Globals.unlocked > 0 && !UserDefaults.INSTANCE.getUnlocked();
    }


    void setRepeatModeButton() {
        // Maps each repeat mode to its icon; only the one-track and all-tracks icons carry the
        // highlight tint.
        switch (repeatMode) {
            case REPEATMODE_NONE:
                repeatModeButton.setBackground(repeatNoneDrawable);
                break;
            case REPEATMODE_ONE:
                repeatModeButton.setBackground(repeatSingleDrawable);
                break;
            case REPEATMODE_ALL:
                repeatModeButton.setBackground(repeatAllDrawable);
                break;
        }
    }

    void setPlayModeButton() {
       // Maps the play mode to the shuffle-off or shuffle icon.
       switch (playMode) {
           case PLAYMODE_NORMAL:
                playModeButton.setBackground(playModeNormalDrawable);
                break;
           case PLAYMODE_RANDOM:
                playModeButton.setBackground(playModeRandomDrawable);
                break;


       }
    }


    void animateNowPlayingView(final boolean up) {
        // nowPlayingUp is set at the start, before the 350 ms slide finishes, so code that checks
        // it sees the target state.
        nowPlayingUp = up;
        float currentTop = nowPlayingView.getY();
        float theAnimHeight = nowPlayingView.getHeight();
        // The target is relative to the current Y, so two calls in the same direction would move
        // the panel two heights; resetAnimationState checks nowPlayingUp for this reason.
        float finalTop = up ? currentTop  - theAnimHeight : currentTop + theAnimHeight;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentTop, finalTop);

        valueAnimator.setDuration(350);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float)animation.getAnimatedValue();
                nowPlayingView.setY(currentValue);
            }
        });
        valueAnimator.start();
        // Closing the panel refreshes the list, so favorite or selection changes made in the panel
        // show up in the rows.
        if (!up) {
            trackAdapter.notifyDataSetChanged();
        }

    }


    void animateSleepTimerView (final boolean up) {
        // On opening, the check marks are set from the saved sleep timer value so the panel shows
        // the current choice.
        if (up) {
            Constants.SLEEP_TIMER st = UserDefaults.INSTANCE.getSleepTimerValue();
            sleepTimerView.setCheckBoxVisibilities(st);
        }
        float currentTop = sleepTimerView.getY();
        float theAnimHeight = sleepTimerView.getHeight();
        // Slides by one panel height relative to the current Y over 350 ms, the same way as the
        // now-playing panel.
        float finalTop = up ? currentTop  - theAnimHeight : currentTop + theAnimHeight;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentTop, finalTop);

        valueAnimator.setDuration(350);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float)animation.getAnimatedValue();
                sleepTimerView.setY(currentValue);
            }
        });
        valueAnimator.start();
        
        ValueAnimator fadeAnimator;
        // The blocker's alpha is animated toward 1 when opening and toward 0 when closing, for the
        // same 350 ms as the slide.
        if (up) {
            fadeAnimator = ValueAnimator.ofFloat(1.0f);
        } else {
            fadeAnimator = ValueAnimator.ofFloat(0.0f);
        }

        fadeAnimator.setDuration(350);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (float)animation.getAnimatedValue();
                nowPlayingBlocker.setAlpha(currentValue);
            }
        });
        fadeAnimator.start();

    }

    @Override
    public void onSleepTimerChosen(Constants.SLEEP_TIMER sleepTimer) {
        // The panel is closed first, and then the new duration replaces the old timer's settings.
        animateSleepTimerView(false);

        // Choosing a timer restarts both the start time and the pause total. Off, or any unlisted
        // value, gives 0, which starts no timer; a running timer is stopped without pausing.
        collectivePauseTime = 0;
        sleepStartTime = System.currentTimeMillis();
        switch (sleepTimer) {
            case SLEEPTIMER_OFF:
            default: {
                sleepTime = 0;
                break;
            }
            case SLEEPTIMER_5MINUTES: {
                sleepTime = 5 * 60 * 1000;
                break;
            }
            case SLEEPTIMER_10MINUTES: {
                sleepTime = 10 * 60 * 1000;
                break;
            }
            case SLEEPTIMER_15MINUTES: {
                // Durations are in milliseconds: 15 minutes is 15 * 60 * 1000 = 900000 ms.
                sleepTime = 15 * 60 * 1000;
                break;
            }
            case SLEEPTIMER_30MINUTES: {
                sleepTime = 30 * 60 * 1000;
                break;
            }
            case SLEEPTIMER_45MINUTES: {
                sleepTime = 45 * 60 * 1000;
                break;
            }
            case SLEEPTIMER_ONEHOUR: {
                sleepTime = 60 * 60 * 1000;
                break;
            }

        }

        // The sleep icon is tinted with the highlight color while any duration is set and turned
        // white for Off, so the button shows whether a timer is running.
        if (sleepTimer != Constants.SLEEP_TIMER.SLEEPTIMER_OFF) {
            sleepDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
            sleepButton.setBackground(sleepDrawable);
        } else {
            sleepDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            sleepButton.setBackground(sleepDrawable);
        }

        // Only one sleep timer runs at a time: the old Timer is cancelled before a new one is
        // started below.
        if (this.sleepTimer != null) {
            this.sleepTimer.cancel();
            this.sleepTimer = null;
        }
        if (sleepTime > 0) {
            startSleepTimer();
        }
    }

    @Override
    public void dismissSleepTimerView() {
        animateSleepTimerView(false);
    }

    void setNoTracksView() {
        // In the all-tracks view the message is hidden even when there are no tracks.
        if (showFavorites && audioTracks.favorites.size() == 0) {
            noTracksView.setVisibility(View.VISIBLE);
        } else {
            noTracksView.setVisibility(View.GONE);
        }
    }


    @Override
    public void segmentControlClicked(SegmentControl segmentControl, SegmentControl.SEGMENTCONTROLSTATE state) {
        // user wants us to switch between favorites and tracks
        ArrayList<AudioTrack> tracks = null;
        if (state == SegmentControl.SEGMENTCONTROLSTATE.LEFT) {
            tracks = audioTracks.allTracks;
            UserDefaults.INSTANCE.setFavoriteState(false);
            showFavorites = false;
         } else {
            tracks = audioTracks.favorites;
            UserDefaults.INSTANCE.setFavoriteState(true);
            showFavorites = true;
        }
        // see if we need to show the no favorites view
        setNoTracksView();

        trackAdapter.setTracks(tracks);
        trackAdapter.notifyDataSetChanged();
    }

// NowPlayingView Listeners

    @Override
    public void onPreviousTrackPressed() {
        // The flag is set and cleared within this call, so it only stops re-entry while the
        // handler is still running.
        if (nextOrBackTrackPressed) {
            return;
        }
        nextOrBackTrackPressed = true;
        // if we are only a little way into the track, the user most likely wants the
        // previous track. Otherwise we just restart

        if (mediaPlayer != null && mediaPlayer.getCurrentPosition() < Constants.TIME_DURATION_FOR_PREVIOUS) {
            AudioTrack track = audioTracks.getPreviousTrack(selectedTrack, showFavorites, playMode == Constants.PLAYMODE.PLAYMODE_RANDOM);
            selectedTrack = track;
            setSelectedTrack();
            if (!paused) {
                beginPlayback();
            } else {
                // beginPlayback always starts the new track, so while paused it is started and
                // then paused at once, along with the background player that beginPlayback also
                // starts. The new track ends up loaded but still paused.
                paused = false;
                beginPlayback();
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
                if (backgroundPlayer != null) {
                    backgroundPlayer.pause();
                }
                paused = true;
            }

        } else {
           // restart
            beginPlayback();
        }
        nextOrBackTrackPressed = false;

    }

    @Override
    public void on15SecBackPressed() {
        if (mediaPlayer == null) {
            return;
        }
        // Acts only while playing or paused. For example, 10000 ms back by 15000 gives -5000,
        // which is clamped to 0, and playback restarts only when it was not paused.
        if (mediaPlayer.isPlaying() || paused) {
            int resumePoint = mediaPlayer.getCurrentPosition();
            resumePoint -= 1000*15;
            if (resumePoint < 0) {
                resumePoint = 0;
            }
            // The player is paused before seeking and started again afterwards, so a playing track
            // jumps without playing through the gap.
            mediaPlayer.pause();
            mediaPlayer.seekTo(resumePoint);
            if (!paused) {
                mediaPlayer.start();
                paused = false;
            }
        }
    }

    @Override
    public void on15SecForwardPressed() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying() || paused) {
            int resumePoint = mediaPlayer.getCurrentPosition();
            resumePoint += 1000*15;
            // The target is clamped to the duration. For example, 170000 + 15000 on a 180000 ms
            // track seeks to 180000.
            if (resumePoint > mediaPlayer.getDuration()) {
                resumePoint = mediaPlayer.getDuration() ;
            }
            mediaPlayer.pause();
            mediaPlayer.seekTo(resumePoint);
            if (!paused) {
                mediaPlayer.start();
            }
        }
    }

    @Override
    public void onSliderValueChanged(float value, boolean userFinished) {
        if (mediaPlayer != null) {


            float durationInSeconds = (float) mediaPlayer.getDuration() / 1000;
            float currentPosition = durationInSeconds * value;
            float timeLeft = durationInSeconds - currentPosition;
            double timeInMinutes = floor(timeLeft / 60);
            double timeInSeconds = timeLeft - (timeInMinutes * 60);
            String timeLeftString = String.format("%02d:%02d", (int) timeInMinutes, (int) timeInSeconds);

            timeInMinutes = floor(currentPosition / 60);
            timeInSeconds = currentPosition - (timeInMinutes * 60);
            String timePlayedString = String.format("%02d:%02d", (int) timeInMinutes, (int) timeInSeconds);
            nowPlayingView.setTimePlayedAndLeft(timePlayedString, timeLeftString);
            // Seeks on every slider change, but starts the player only when the drag has finished
            // and the user had not paused.
            mediaPlayer.seekTo((int) (currentPosition * 1000));

            if (userFinished) {
                if (!paused) {
                    mediaPlayer.start();
                    paused = false;
                }
            }

        }
    }

    /**
     * Starting a position drag needs no action; seeking is done in onSliderValueChanged.
     */
    @Override
    public void onSliderStarted() {
    }

    /**
     * Starting a volume drag needs no action; the level is applied as it changes.
     */
    @Override
    public void onVolumeSliderStarted() {

    }

    @Override
    public void onVolumeSliderValueChanged(float value, boolean started) {
        // The level is saved first so a background player created later starts at it, then applied
        // to the current one if there is one.
        UserDefaults.INSTANCE.setAmbientVolume(value);
        if (backgroundPlayer != null) {
            backgroundPlayer.setVolume(value, value);
         }

    }




    @Override
    public void onMusicPressed() {
        ((AppActivity)Globals.activityContext).goToMusicFragment(this);
    }

    @Override
    public void onNextTrackPressed() {
        if (nextOrBackTrackPressed) return;
        nextOrBackTrackPressed = true;
        // Passes REPEATMODE_ALL instead of the user's repeatMode when choosing the track for a
        // manual skip.
        AudioTrack track = audioTracks.getNextTrack(selectedTrack, showFavorites, playMode == Constants.PLAYMODE.PLAYMODE_RANDOM, Constants.REPEATMODE.REPEATMODE_ALL);
        if (track != null) {
            selectedTrack = track;
            setSelectedTrack();
            if (!paused) {

                beginPlayback();
            } else {
                // Same pattern as the previous-track handler: load and start the new track, then
                // pause both players so a paused session stays paused on the new track.
                paused = false;
                beginPlayback();
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
               }
                if (backgroundPlayer != null) {
                    backgroundPlayer.pause();
                }

                paused = true;
            }



        } else {
            // With no next track the sleep timer is stopped, which also flips the play state
            // through pausePlayPressed when a timer was running.
            stopSleepTimer();
        }
        nextOrBackTrackPressed = false;

    }

    @Override
    public void onPausePlayPressed() {
        pausePlayPressed();
    }

    @Override
    public void onRepeatPressed() {
        // Cycles the three repeat modes in enum order and wraps around: an ordinal of 2 becomes (2
        // + 1) % 3 = 0.
        int nextValue = (repeatMode.ordinal() + 1) % 3;
        repeatMode = Constants.REPEATMODE.values()[nextValue];
        UserDefaults.INSTANCE.setRepeatMode(repeatMode);
        setRepeatModeButton();
    }

    @Override
    public void onShufflePressed() {
        // Switching back to normal play keeps the existing random lists.
        if (playMode == Constants.PLAYMODE.PLAYMODE_RANDOM) {
            playMode = Constants.PLAYMODE.PLAYMODE_NORMAL;
        } else {
            playMode = Constants.PLAYMODE.PLAYMODE_RANDOM;
            // Favorites may have changed since the shuffle lists were last made.
            audioTracks.resetRandomMode(selectedTrack);
        }
       UserDefaults.INSTANCE.setPlayMode(playMode);
       setPlayModeButton();
    }

    @Override
    public void onSleepTimerPressed() {
        // bring up the separate view
         animateSleepTimerView(true);

    }

    @Override
    public void onDismissPressed() {
        animateNowPlayingView(false);
    }

    @Override
    public void onFavoritePressed() {
        // do the same thing as the adapter
        if (selectedTrack.favorite) {
            audioTracks.removeFavorite(selectedTrack);
        } else {
            audioTracks.addFavorite(selectedTrack);
        }
        if (playMode == Constants.PLAYMODE.PLAYMODE_RANDOM) {
            audioTracks.resetRandomMode(selectedTrack);
        }

        nowPlayingView.setFavoriteDrawable(selectedTrack.favorite);
        trackAdapter.notifyDataSetChanged();



    }

    void startTrack() {
        // see if the track has a graphic that we need to display

        if (selectedTrack.associatedImage != null) {
            // Removes the last four characters, such as a ".png" extension, to get the drawable
            // name: "cover.png" becomes "cover", which is then looked up as a resource in this
            // package.
            String assetName = selectedTrack.associatedImage.substring(0,selectedTrack.associatedImage.length()-4);
            int resID = this.getResources().getIdentifier(assetName , "drawable", Globals.applicationContext.getPackageName());
            artworkImageView.setImageResource(resID);
        }

        // Clearing audioKilled here means a completion after a normal start advances to the next
        // track again.
        audioKilled = false;
        mediaPlayer.start();

    }


    public void pausePlayPressed() {
        // After a track ended with pause-on-completion, the next press moves on to the next track
        // and returns without the toggle below, so paused keeps the value left by
        // onNextTrackPressed.
        if (pausedOnCompletion) {
            onNextTrackPressed();
            pausedOnCompletion = false;
            return;
        }
        if (paused) {
            // At position 0 a full reload is done. startPlayback leaves paused false, so it is set
            // to true here for the flip at the end to turn it back to false.
            if (mediaPlayer != null && mediaPlayer.getCurrentPosition() == 0) {
                startPlayback();
                paused = true;
            } else if (mediaPlayer != null){
                // In the middle of a track, the same player is resumed through startTrack, which
                // also refreshes the artwork, and the background player is resumed with it.
                startTrack();
                if (backgroundPlayer != null) {
                    backgroundPlayer.start();
                }
            } else {
                startPlayback();
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                if (backgroundPlayer != null) {
                    backgroundPlayer.pause();
                }
            } else {
                startPlayback();
            }

        }

        // Every branch above reaches this flip, so the button icons follow the new state.
        paused = !paused;

        pausePlayImage.setBackground(paused ? playDrawable : pauseDrawable);
        nowPlayingView.setPausePlayDrawable(paused);
    }


    @Override
    public void onPlay(final int trackNumber) {
        // Taps are ignored for 400 ms after an accepted one, which keeps a double tap from loading
        // the track twice.
        if (blockPlay) {
            return;
        }
        blockPlay = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                blockPlay = false;
            }
        }, 400);
        if (needToCheckLock()) {
           // The lock check compares the tapped list position with Globals.unlocked. Without an
           // in-app purchase product the per-track unlock screen is opened with the file name
           // minus its last four characters; otherwise the purchase screen is opened.
           if (trackNumber >= Globals.unlocked) {
               if (Globals.unlockIAP == null) {
                   AudioTrack track = audioTracks.allTracks.get(trackNumber);
                   trackAdapter.notifyDataSetChanged();
                   ((AppActivity) Globals.activityContext).goToUnlockFragment(this, track.trackName.substring(0, track.trackName.length() - 4), audioTracks.allTracks);
               } else {

                   ((AppActivity) Globals.activityContext).goToUnlockIAPFragment(this, audioTracks.allTracks);

               }
               return;
           }
        }
        AudioTrack track =  showFavorites ? audioTracks.favorites.get(trackNumber) : audioTracks.tracks.get(trackNumber);
        // Saves the track's position in audioTracks.tracks, matched by identity, so the last
        // playing item is stored as an index into that list whichever list is shown.
        for (int i = 0; i < audioTracks.tracks.size(); i++) {
            if (audioTracks.tracks.get(i) == track) {
                UserDefaults.INSTANCE.setLastPlayingItem(i);
            }
        }
        // if this is the currently playing track, and we are in the middle of playing it, then just bring up nowPlaying view
        if (mediaPlayer == null || (track != selectedTrack || (mediaPlayer != null && mediaPlayer.getCurrentPosition() == 0))) {
            selectedTrack = track;
            setSelectedTrack();
            footerTitle.setText(selectedTrack.displayTitle);
            startPlayback();
        } else {
            setSelectedTrack();
        }
        animateNowPlayingView(true);

        pausePlayImage.setBackground(paused ? playDrawable : pauseDrawable);
        nowPlayingView.setPausePlayDrawable(paused);
        trackAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFavorite(int trackNumber) {
        if (needToCheckLock()) {
            if (trackNumber >= Globals.unlocked) {
                if (Globals.unlockIAP == null) {
                    AudioTrack track;
                    if (showFavorites) {
                        track = audioTracks.favorites.get(trackNumber);
                    } else {
                        track = audioTracks.allTracks.get(trackNumber);
                    }

                    ((AppActivity) Globals.activityContext).goToUnlockFragment(this, track.trackName.substring(0, track.trackName.length() - 4), audioTracks.allTracks);
                } else {
                    ((AppActivity) Globals.activityContext).goToUnlockIAPFragment(this, audioTracks.allTracks);

                }
                return;
            }
        }
        AudioTrack track;
        if (showFavorites) {
            if (trackNumber >= audioTracks.favorites.size()) {
                return;
            }
            track = audioTracks.favorites.get(trackNumber);
        } else {
            if (trackNumber >= audioTracks.tracks.size()) {
                return;
            }
            track = audioTracks.tracks.get(trackNumber);
        }
        if (track.favorite) {
            audioTracks.removeFavorite(track);
        } else {
            audioTracks.addFavorite(track);
        }

        if (playMode == Constants.PLAYMODE.PLAYMODE_RANDOM) {
            audioTracks.resetRandomMode(selectedTrack);
        }
        // Removing the last favorite while the favorites list is shown must bring up the empty
        // message, so the view is checked again after every toggle.
        setNoTracksView();
        trackAdapter.notifyDataSetChanged();
    }

    public void updateAdapterTracks()
    {
        // onResume can run before the layout pass has built the adapter, and the null checks skip
        // that case instead of throwing.
        if (audioTracks != null && trackAdapter != null) {
            audioTracks.initialize();
            trackAdapter.setTracks(showFavorites ? audioTracks.favorites : audioTracks.allTracks);
            trackAdapter.notifyDataSetChanged();
            maybeDisplayUnlockMessage();
        }
    }

    public void startPlayback() {

        // Only a playing player is stopped and released here; a paused one is kept and released by
        // beginPlayback.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                // Nulling the field keeps beginPlayback from calling release again on the player
                // just released.
                mediaPlayer = null;
            }
        }

        beginPlayback();
    }

    public void beginPlayback()
    {

        if (!endOfPlay) {
            // load the selected track
            if (!Globals.usingBlob) {
                try {
                    AssetManager am = null;
                    AssetFileDescriptor afd = null;

                    am = Globals.applicationContext.getAssets();
                    afd = am.openFd("audio/" + selectedTrack.trackName);
                    if (afd != null) {
                        if(mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        // The progress timer is cancelled and nulled, so any message already
                        // queued for the handler sees null and does nothing before startTimer
                        // installs the new timer.
                        if (timeTracker != null) {
                            timeTracker.cancel();
                            timeTracker.purge();
                            timeTracker = null;
                        }
                        // beginPlayback always leaves paused false because startTrack starts the
                        // new player; callers that want a paused result pause afterwards.
                        paused = false;
                        Globals.mediaPlayer = new MediaPlayer();
                        mediaPlayer = Globals.mediaPlayer;
                        setMediaPlayerCompletionListener();
                        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        mediaPlayer.prepare();
                        startTimer();
                        nowPlayingView.setFavoriteDrawable(selectedTrack.favorite);
                        footerTitle.setText(selectedTrack.displayTitle);
                        nowPlayingView.setTitle(selectedTrack.displayTitle);
                         startTrack();
                    }
                } catch (Exception e) {
                }
            } else  {

                try {
                    String fn = "audio/" + selectedTrack.trackName;
                    AssetFileDescriptor afd = Globals.expansionFile.getAssetFileDescriptor(fn);
                    if (afd == null) {
                        Log.e("cannot find", fn);
                        return;
                    }
                    if(mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    if (timeTracker != null) {
                        timeTracker.cancel();
                        timeTracker.purge();
                        timeTracker = null;
                    }
                    paused = false;
                    Globals.mediaPlayer = new MediaPlayer();
                    mediaPlayer = Globals.mediaPlayer;
                    setMediaPlayerCompletionListener();
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();
                    startTimer();
                    nowPlayingView.setFavoriteDrawable(selectedTrack.favorite);
                    footerTitle.setText(selectedTrack.displayTitle);
                    nowPlayingView.setTitle(selectedTrack.displayTitle);
                    startTrack();
                } catch (Exception e) {
                    Log.e("audio Exception", e.toString());
                }
            }
        } else {
            // In the stop case the next track is selected and rewound but not played: paused is
            // set, the progress timer dropped and the panel lowered. The current mediaPlayer must
            // be non-null for the seek.
            AudioTrack track = audioTracks.getNextTrackAfterStop(selectedTrack, showFavorites, playMode == Constants.PLAYMODE.PLAYMODE_RANDOM);
            if (track == null) {
                stopSleepTimer();
                return;
            }
            selectedTrack = track;
            setSelectedTrack();
            paused = true;
            footerTitle.setText(selectedTrack.displayTitle);
            if (timeTracker != null) {
                timeTracker.cancel();
            }
            timeTracker = null;
            mediaPlayer.seekTo(0);
            endOfPlay = false;
            animateNowPlayingView(false);
            return;
        }
        startBackgroundPlayer(true);
    }

    public void setMediaPlayerCompletionListener() {
        // The listener is tied to one MediaPlayer instance, so this must run after each new player
        // is created, before it plays.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // killAudio sets this flag so that a completion arriving after audio was killed is
                // swallowed once instead of advancing to the next track. startTrack clears it.
                if (audioKilled) {
                    audioKilled = false;
                    return;
                }
                // With pause-on-completion set, the finished track is paused through the normal
                // toggle and the next play press advances to the next track.
                if (Globals.pauseOnTrackCompletion) {
                    pausePlayPressed();
                    pausedOnCompletion = true;
                    return;
                }

                // The next track follows the user's repeat and shuffle settings; null means the
                // list has ended, and the sleep timer is stopped.
                AudioTrack track = audioTracks.getNextTrack(selectedTrack, showFavorites, playMode == Constants.PLAYMODE.PLAYMODE_RANDOM, repeatMode);
                if (track == null) {
                    stopSleepTimer();
                    return;
                }

                selectedTrack = track;
                setSelectedTrack();
                beginPlayback();
            }
        });

    }

    public void startTimer() {

    if (timeTrackerHandler == null) {
        timeTrackerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (timeTracker == null) {
                  return;
                }
                // Reads the player on the main thread. For example, 61500 ms into a 180000 ms
                // track gives "01:01" played and 118.5 s left, shown as "01:58", and progress is
                // (int)(61500 / 180000 * 500) = 170.
                float durationInSeconds = (float)mediaPlayer.getDuration() / 1000;
                float currentSeconds = (float)mediaPlayer.getCurrentPosition() / 1000;
                float timeLeft = durationInSeconds - currentSeconds;
                // A position reported past the duration would give a negative time left, so it is
                // clamped to 0.
                timeLeft = timeLeft < 0 ? 0 : timeLeft;

                double timeInMinutes = floor(timeLeft / 60);
                double timeInSeconds = timeLeft - (timeInMinutes * 60);
                String timeLeftString = String.format("%02d:%02d", (int)timeInMinutes, (int)timeInSeconds);

                timeInMinutes = floor(currentSeconds / 60);
                timeInSeconds = currentSeconds - (timeInMinutes * 60);
                String timePlayedString = String.format("%02d:%02d", (int)timeInMinutes, (int)timeInSeconds);
                nowPlayingView.setTimePlayedAndLeft(timePlayedString, timeLeftString);
                int progress = (int)(((float)mediaPlayer.getCurrentPosition() / (float)mediaPlayer.getDuration() * 500));
                progressBar.setProgress(progress);
                nowPlayingView.setSeekBar(progress);


            }
        };
    }


        timeTracker = new Timer();
        // The Timer thread only posts a message every 200 ms, starting at once; all MediaPlayer
        // and view access happens in the main-looper handler.
        timeTracker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // this needs to happen on the UI thread
                if (timeTracker == null) {
                    cancel();
                } else {
                    timeTrackerHandler.obtainMessage(1).sendToTarget();
                }
            }
        }, 0, 200);
    }


    public void startSleepTimer() {
        // Each tick runs on the main looper. A paused tick adds one interval to the pause total,
        // and an unpaused tick stops playback once elapsed time minus paused time passes
        // sleepTime.
        if (sleepTimerHandler == null) {
            sleepTimerHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    if (sleepTimer == null) {
                         return;
                    }
                    // shut off when we hit the timer
                    if (paused) {
                        collectivePauseTime += Constants.kTimeSleepTimerInterval;
                        return;
                    }

                    long rightNow = System.currentTimeMillis();
                    // For example, with a 300000 ms budget and 60000 ms counted as paused, the
                    // timer stops playback about 360000 ms after it was chosen, within one tick
                    // interval.
                    long delta = rightNow - sleepStartTime - collectivePauseTime;
                    if (delta > sleepTime) {
                       stopSleepTimer();
                    }
                }
            };
        }
        sleepTimer = new Timer();
        sleepTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // this needs to happen on the UI thread
                if (sleepTimer == null) {
                    // After the field is cleared the task cancels itself, but this run still posts
                    // once; the handler's null check makes that message do nothing.
                    cancel();
                }
                sleepTimerHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, Constants.kTimeSleepTimerInterval);
        // Starting a sleep timer also clears endOfPlay.
        endOfPlay = false;
    }



    void stopSleepTimer() {
        // Only a running timer leads to a state flip through pausePlayPressed; the sleep handler
        // calls this only while not paused, so there it pauses playback.
        if (sleepTimer != null) {
            sleepTimer.cancel();
            pausePlayPressed();
        }
        sleepTimer = null;
    }

    void setSelectedTrack() {
        // Selection is matched by identity in audioTracks.tracks, so at most one row is flagged;
        // the adapter must already exist for the refresh.
        for (AudioTrack track : audioTracks.tracks) {
            if (track == selectedTrack) {
                track.selected = true;
            } else {
                track.selected = false;
            }
        }
        trackAdapter.notifyDataSetChanged();
    }

    public void killAudio() {
        // pause the audio and stop the timers
        if (mediaPlayer != null) {
            audioKilled = true;
            mediaPlayer.pause();
        }
        if (timeTracker != null) {
            timeTracker.cancel();
            timeTracker.purge();
            timeTracker = null;
        }
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer.purge();
            sleepTimer = null;
        }
    }

    public void resetAnimationState() {
        // The panel moves relative to its current position, so it is lowered only when it is
        // recorded as up, so a repeat call does not push it down twice.
        if (nowPlayingUp) {
            animateNowPlayingView(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }
    @Override
    public void onStart() {
        super.onStart();

    }
    @Override
    public void onResume() {
        super.onResume();
        updateAdapterTracks();

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // prevent leaks
        if (segmentControl != null) {
            segmentControl = null;
        }
        if (nowPlayingView != null) {
            nowPlayingView = null;
        }
        if (timeTrackerHandler != null) {
            // Removing pending handler messages and cancelling the timer keeps queued progress
            // updates from touching the destroyed panel.
            timeTrackerHandler.removeCallbacksAndMessages(null);
        }
        if (timeTracker != null) {
            timeTracker.cancel();
            timeTracker.purge();
            timeTracker = null;
        }
    }


    @Override
    public void onDestroy() {


        // prevent leaks
        mediaPlayer = null;
        if (backgroundPlayer != null) {
            backgroundPlayer.release();
            backgroundPlayer = null;
        }

        super.onDestroy();
    }

    /**
     * Billing state changes need no handling on this screen; the method is required by
     * BillingManager.IabOperationsListener.
     */
    @Override
    public void iabStateChanged(BillingManager.IABSTATE state) {

    }
}
