/*
 * Now-playing panel that inflates one of two layouts depending on Globals.backgroundMusic, paints
 * a vertical gradient from the app colours, and forwards every button press and slider move to one
 * NowPlayingListener. The owner must assign nowPlayingListener before the user touches anything,
 * as the handlers call it without a null check. Text sizes, the seek bar and the optional music
 * volume slider are set up once in the first global layout pass, so seekBar stays null until then.
 * The player pushes state back through the setters for title, times, seek position, favourite and
 * play/pause icons.
 */
package com.prirovia.audioengine.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;

@SuppressWarnings("All")
public class NowPlayingView extends ConstraintLayout {

    /**
     * Both sliders run from 0 to 500 steps; values sent to the listener are divided by 500 into a
     * 0..1 fraction.
     */
    SeekBar seekBar;
    SeekBar volume;
    TextView title;
    TextView timePlayed;
    TextView timeLeft;
    /**
     * True while either slider is dragged; it keeps playback updates from moving the seek bar
     * under the finger and limits change callbacks to drags.
     */
    boolean fingerDown;
    /**
     * Must be set by the owner; each click and slider handler calls it directly.
     */
    public NowPlayingListener nowPlayingListener;
    Button favoriteButton;
    Button pausePlayButton;
    /**
     * Built once in the two-argument constructor and tinted with the highlight colour.
     */
    Drawable playDrawable;
    Drawable pauseDrawable;
    ImageView closeIcon;
    TextView onOffLabel;
    /**
     * Set only when the music layout is inflated; otherwise they stay null and the click
     * dispatcher never matches them.
     */
    View onOffButton;
    ImageView music;

    /**
     * Callbacks for each control on the panel; slider values are fractions from 0 to 1, and
     * isReleased is true only for the value sent when the finger lifts.
     */
    public interface NowPlayingListener {
        void onSliderValueChanged(float value, boolean isReleased);

        void onSliderStarted();

        void onVolumeSliderValueChanged(float value, boolean isReleased);

        void onVolumeSliderStarted();

        void onPreviousTrackPressed();

        void on15SecBackPressed();

        void on15SecForwardPressed();

        void onNextTrackPressed();

        void onRepeatPressed();

        void onShufflePressed();

        void onSleepTimerPressed();

        void onFavoritePressed();

        void onPausePlayPressed();

        void onDismissPressed();

        void onMusicPressed();

        void onMusicOnOffPressed();
    }

    /**
     * Only calls the superclass, leaving the panel uninflated and every field null; full setup
     * happens only in the two-argument constructor.
     */
    public NowPlayingView(Context context) {
        super(context);
    }

    public NowPlayingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Returning here in the layout editor keeps the Globals and UserDefaults reads below from
        // running.
        if (isInEditMode())
            return;

        // Needs Globals.resources, activityContext and appHighlightColor to be set before this
        // view is inflated.
        playDrawable = Globals.resources.getDrawable(R.drawable.icon_play_large, Globals.activityContext.getTheme());
        pauseDrawable = Globals.resources.getDrawable(R.drawable.icon_pause_large, Globals.activityContext.getTheme());

        // SRC_ATOP tints only the icon's opaque pixels with the highlight colour.
        playDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
        pauseDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The music layout supplies the on/off button, music image and volume slider looked up
        // later; the plain layout lacks them.
        if (Globals.backgroundMusic)
            inflater.inflate(R.layout.now_playing_with_music, this, true);
        else
            inflater.inflate(R.layout.now_playing, this, true);

        int colors[] = new int[2];
        colors[0] = Globals.backgroundTopColor;
        colors[1] = Globals.backgroundBottomColor;

        // The gradient runs from the top colour at the top edge to the bottom colour at the bottom
        // edge.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        setBackground(drawable);

        Button previousTrackButton = findViewById(R.id.previousTrack);
        Button back15SecButton = findViewById(R.id.back15Sec);
        Button forward15SecButton = findViewById(R.id.forward15Sec);
        Button nextTrackButton = findViewById(R.id.nextTrack);

        Button repeatButton = findViewById(R.id.repeatButton);
        Button shuffleButton = findViewById(R.id.shuffleButton);

        Button sleepButton = findViewById(R.id.sleepButton);
        pausePlayButton = findViewById(R.id.pausePlayButton);
        favoriteButton = findViewById(R.id.favorite);

        final ImageView onOffImage = findViewById(R.id.onOffImage);
        // The saved music-off flag is copied into Globals; onOffImage is null in the plain layout,
        // hence the check.
        boolean musicOff = UserDefaults.INSTANCE.getMusicOff();
        Globals.musicOff = musicOff;
        if (onOffImage != null)
            onOffImage.setBackgroundResource(musicOff ? R.drawable.icon_music_off : R.drawable.icon_music_on);

        ImageView artwork = findViewById(R.id.artwork);
        artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String imageName = "artwork";
        // The artwork drawable is found by name at run time; getIdentifier gives 0 when no such
        // drawable exists.
        int resID = getResources().getIdentifier(imageName, "drawable", Globals.applicationContext.getPackageName());
        artwork.setImageResource(resID);

        // One listener serves every control and dispatches by comparing the clicked view's
        // reference with the fields and locals captured here.
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v == previousTrackButton)
                    nowPlayingListener.onPreviousTrackPressed();
                else if (v == back15SecButton)
                    nowPlayingListener.on15SecBackPressed();
                else if (v == forward15SecButton)
                    nowPlayingListener.on15SecForwardPressed();
                else if (v == nextTrackButton)
                    nowPlayingListener.onNextTrackPressed();
                else if (v == repeatButton)
                    nowPlayingListener.onRepeatPressed();
                else if (v == shuffleButton)
                    nowPlayingListener.onShufflePressed();
                else if (v == sleepButton)
                    nowPlayingListener.onSleepTimerPressed();
                else if (v == favoriteButton)
                    nowPlayingListener.onFavoritePressed();
                else if (v == closeIcon)
                    nowPlayingListener.onDismissPressed();
                else if (v == pausePlayButton)
                    nowPlayingListener.onPausePlayPressed();
                else if (v == music)
                    nowPlayingListener.onMusicPressed();
                else if (v == onOffButton) {
                    // The music toggle flips the stored flag, mirrors it into Globals and swaps
                    // the icon before telling the listener, so the listener already sees the new
                    // value.
                    boolean onOff = UserDefaults.INSTANCE.getMusicOff();
                    onOff = !onOff;
                    UserDefaults.INSTANCE.setMusicOff(onOff);
                    Globals.musicOff = onOff;
                    onOffImage.setBackgroundResource(onOff ? R.drawable.icon_music_off : R.drawable.icon_music_on);
                    nowPlayingListener.onMusicOnOffPressed();
                }
            }
        };

        // The dispatcher reads the closeIcon field at click time, so it must hold this view before
        // any click arrives.
        closeIcon = findViewById(R.id.iconClose);
        closeIcon.setImageDrawable(Globals.closeIcon);
        closeIcon.setOnClickListener(onClickListener);

        previousTrackButton.setOnClickListener(onClickListener);
        back15SecButton.setOnClickListener(onClickListener);
        forward15SecButton.setOnClickListener(onClickListener);
        nextTrackButton.setOnClickListener(onClickListener);
        repeatButton.setOnClickListener(onClickListener);
        shuffleButton.setOnClickListener(onClickListener);
        sleepButton.setOnClickListener(onClickListener);
        favoriteButton.setOnClickListener(onClickListener);
        pausePlayButton.setOnClickListener(onClickListener);

        // Dims while the finger is down and returns false so the click still fires. Lifting the
        // finger or a cancelled touch restores the alpha.
        OnTouchListener onTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.35f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1);
                        break;
                }
                return false;
            }
        };

        // These views exist only in the music layout, so they are looked up and wired only when it
        // was inflated.
        if (Globals.backgroundMusic) {
            onOffLabel = findViewById(R.id.onOffLabel);
            onOffButton = findViewById(R.id.onOffButton);
            onOffButton.setOnClickListener(onClickListener);
            music = findViewById(R.id.musicImage);
            music.setOnClickListener(onClickListener);
        }

        // Only the skip, seek and sleep buttons dim on touch; favourite, pause/play, repeat and
        // shuffle do not.
        previousTrackButton.setOnTouchListener(onTouchListener);
        back15SecButton.setOnTouchListener(onTouchListener);
        forward15SecButton.setOnTouchListener(onTouchListener);
        nextTrackButton.setOnTouchListener(onTouchListener);
        sleepButton.setOnTouchListener(onTouchListener);

        title = findViewById(R.id.nowPlayingTitle);
        timePlayed = findViewById(R.id.timePlayed);
        timeLeft = findViewById(R.id.timeLeft);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("unused")
            @Override
            public void onGlobalLayout() {

                // Runs after layout so getHeight is real; text scales with panel height, e.g. a
                // 2000-pixel panel gives a 56 px title and 44 px time labels.
                int height = getHeight();

                double d = height;
                double scale = 0.028;
                int ts = (int) (d * scale);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
                scale = 0.022;
                ts = (int) (d * scale);
                timePlayed.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
                timeLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);

                seekBar = findViewById(R.id.seekBar);
                // Layer 1 of the progress drawable is cast to ClipDrawable and tinted with SRC_IN,
                // so the layout's progress drawable must have that shape or the casts throw.
                LayerDrawable dr = (LayerDrawable) seekBar.getProgressDrawable();
                ClipDrawable cd = (ClipDrawable) dr.getDrawable(1);
                cd.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_IN);

                // 500 steps set the slider's resolution, e.g. progress 250 reports 0.5.
                seekBar.setMax(500);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setSeekBar only moves the bar while fingerDown is false, so its updates
                        // never reach the listener here.
                        if (fingerDown)
                            nowPlayingListener.onSliderValueChanged((float) (seekBar.getProgress()) / (float) 500, false);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        fingerDown = true;
                        nowPlayingListener.onSliderStarted();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The release sends the final fraction with isReleased true before
                        // fingerDown clears, after which setSeekBar may move the bar again.
                        nowPlayingListener.onSliderValueChanged((float) (seekBar.getProgress()) / (float) 500, true);
                        fingerDown = false;
                    }
                });

                if (Globals.backgroundMusic) {
                    volume = findViewById(R.id.musicVolume);
                    dr = (LayerDrawable) volume.getProgressDrawable();
                    cd = (ClipDrawable) dr.getDrawable(1);
                    cd.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_IN);

                    volume.setMax(500);
                    volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The volume slider shares fingerDown with the seek bar, so dragging
                            // it also holds back seek position updates.
                            if (fingerDown)
                                nowPlayingListener.onVolumeSliderValueChanged((float) (seekBar.getProgress()) / (float) 500, false);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            fingerDown = true;
                            nowPlayingListener.onVolumeSliderStarted();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            nowPlayingListener.onVolumeSliderValueChanged((float) (seekBar.getProgress()) / (float) 500, true);
                            fingerDown = false;
                        }
                    });

                    // The saved ambient volume, a 0..1 fraction, becomes slider steps, e.g. 0.4
                    // gives 200; fingerDown is false here, so setting it sends no callback.
                    float vol = UserDefaults.INSTANCE.getAmbientVolume();
                    int vi = (int) (vol * 500);
                    volume.setProgress(vi);
                }

                // Removing itself makes this setup run once; later layouts would otherwise attach
                // new slider listeners and reset the volume slider.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Like the single-argument form, this only calls the superclass and performs no setup.
     */
    public NowPlayingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTitle(String s) {
        title.setText(s);
    }

    public void setTimePlayedAndLeft(String timePlayed, String timeLeft) {
        this.timePlayed.setText(timePlayed);
        this.timeLeft.setText(timeLeft);
    }

    /**
     * Ignored while the user drags either slider, so playback updates do not fight the finger; val
     * is in 0..500 steps.
     */
    public void setSeekBar(int val) {
        if (!fingerDown)
            seekBar.setProgress(val);
    }

    public void setFavoriteDrawable(boolean on) {
        // Uses the shared favourite drawables held in Globals.
        favoriteButton.setBackground(on ? Globals.nowPlayingFavoriteOn : Globals.nowPlayingFavoriteOff);
    }

    /**
     * playing true shows the play icon and false the pause icon.
     */
    public void setPausePlayDrawable(boolean playing) {
        pausePlayButton.setBackground(playing ? playDrawable : pauseDrawable);
    }
}
