/*
 * Shows a screen for turning a daily reminder on or off and choosing its time. All sizing and
 * wiring runs in a global layout listener that fires once, because the sizes come from measured
 * heights. The pending time lives in hourOfDay and minutes. It is loaded from the stored
 * "hour,minute" string (default 18:00) and updated by the picker. Save persists it and schedules
 * the alarm, and cancel reloads the stored value. The segment control and its companion button
 * both go through segmentControlClicked. That method slides the picker panel and sets or cancels
 * the alarm. Apart from its first placement, the panel is moved only by animatePicker, and
 * pickerUp records where it is headed.
 */
package com.prirovia.audioengine.fragments;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.customviews.SegmentControl;
import com.prirovia.audioengine.customviews.SegmentControl.SEGMENTCONTROLSTATE;
import com.prirovia.audioengine.utilities.Utilities;

import java.lang.ref.WeakReference;

import static com.prirovia.audioengine.customviews.SegmentControl.SEGMENTCONTROLSTATE.LEFT;
import static com.prirovia.audioengine.customviews.SegmentControl.SEGMENTCONTROLSTATE.RIGHT;

public class DailyReminderFragment extends BaseFragment implements SegmentControl.SegmentControlListener {

    /**
     * Shows the time in 12-hour form, e.g. "6:00 P.M.". It is assigned inside the layout listener,
     * so it is null until the first layout.
     */
    TextView timeText;
    TimePicker timePicker;
    SegmentControl segmentControl;
    public SlidingConstraintLayout ourLayout;
    ConstraintLayout animatedView;
    Button onOffButton;
    /**
     * Recomputed from hourOfDay >= 12 wherever the time changes; it only picks the A.M./P.M.
     * suffix.
     */
    boolean pm;
    /**
     * A 24-hour value from 0 to 23, as the picker and the stored string use it. Together with
     * minutes it holds the pending time, which only the save button persists.
     */
    int hourOfDay;
    int minutes;
    /**
     * Where animatedView is headed: true when raised or rising. It starts from the stored on/off
     * flag and is changed only by animatePicker.
     */
    boolean pickerUp;
    /**
     * The last slide started. It is kept so that a tap during the slide reverses it instead of
     * starting a new slide from a mid-way Y.
     */
    ValueAnimator pickerAnimator;

    public DailyReminderFragment() {
        this.TAG = Constants.dailyReminderTag;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_daily_reminder, container, false);
        // The layout's root view must be a SlidingConstraintLayout, or this cast throws
        // ClassCastException.
        ourLayout = (SlidingConstraintLayout) view;

        //------------------------------------------------------------------------
        // This fragment is passed as a listener to the Segment Control instance.
        // It is held weakly so the onGlobalLayout reference is not leaked.
        //------------------------------------------------------------------------
        WeakReference<SegmentControl.SegmentControlListener> weakDailyReminder = new WeakReference<>( this);

        // Every height read below is zero before the first layout pass, so sizing and wiring wait
        // for this callback.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // set background color;
                ConstraintLayout reminderView = view.findViewById(R.id.reminderView);
                int colors[] = {Globals.backgroundTopColor, Globals.backgroundBottomColor};
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ourLayout.setBackground(gd);
                reminderView.setBackgroundColor(Globals.groupColor);

                // add same color to done view;
                ConstraintLayout doneView = view.findViewById(R.id.doneView);
                doneView.setBackgroundColor(Globals.groupColor);

                // set header text sizes;
                View header = view.findViewById(R.id.header);
                float headerHeight = header.getHeight();
                TextView headerText = view.findViewById(R.id.headerText);
                // Text sizes are in pixels and scale with measured heights. A 100 px header gives
                // 40 px title text and 30 px back and time text.
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerHeight * 0.4F);

                float textSize = headerHeight * 0.3F;
                TextView backText = view.findViewById(R.id.backText);
                backText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                //---------------------------------
                // set reminder text;
                //--------------------------------
                timeText = view.findViewById(R.id.timeText);
                timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                float doneHeight = doneView.getHeight();
                // The reminder labels scale with the done view instead. An 80 px done view gives
                // 25.6 px text.
                textSize = doneHeight * 0.32F;
                TextView reminderText = view.findViewById(R.id.reminderText);
                reminderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                TextView dailyReminderText = view.findViewById(R.id.dailyReminderText);
                dailyReminderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                //--------------------------------
                // cancel button;
                //--------------------------------
                textSize = doneHeight * 0.22F;
                Button cancelButton = view.findViewById(R.id.cancelButton);
                cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // user tapped cancel;
                        // load picker with last 'saved' values;
                        animatePicker(false);

                        String notificationsTime = UserDefaults.INSTANCE.getNotificationsTime();
                        // The stored format is "hour,minute" in 24-hour time, as the save button
                        // writes it. A null or empty value falls back to 18:00.
                        if( notificationsTime == null || notificationsTime.length() == 0) {
                            //------------------------------------------------------------------------
                            // use default time if this is the first time for the user;
                            //------------------------------------------------------------------------
                            notificationsTime = "18,0";
                        }
                        String[] parts = notificationsTime.split(",");
                        hourOfDay = Integer.valueOf(parts[0]);
                        minutes = Integer.valueOf( parts[1]);

                        // Converts to 12-hour display: 18 gives 6 P.M., 12 stays 12 P.M., and 0
                        // becomes 12 A.M. through the zero check.
                        int hour = (hourOfDay > 12) ? hourOfDay - 12 : hourOfDay;
                        pm = (hourOfDay >= 12);
                        if( hour == 0) {
                            hour = 12;
                        }

                        String timeString = String.format("%d:%02d %s", hour, minutes, (pm) ? "P.M." : "A.M.");
                        timeText.setText(timeString);

                        timePicker.setHour(hourOfDay);
                        timePicker.setMinute(minutes);
                    }
                });

                //--------------------------------
                // save button
                //--------------------------------
                Button saveButton = view.findViewById(R.id.saveButton);
                saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stores the time in the same "hour,minute" form the loaders split, so
                        // 7:05 is written as "7,5". It then schedules the alarm for that time.
                        String timeString = String.format("%d,%d", hourOfDay, minutes);
                        UserDefaults.INSTANCE.setNotificationsTime( timeString);
                        Utilities.setAlarm(hourOfDay, minutes, Globals.applicationContext);

                        int hour = (hourOfDay > 12) ? hourOfDay - 12 : hourOfDay;
                        pm = (hourOfDay >= 12);
                        if( hour == 0) {
                            hour = 12;
                        }

                        timeString = String.format("%d:%02d %s", hour, minutes, (pm) ? "P.M." : "A.M.");
                        timeText.setText(timeString);
                        animatePicker(false);
                    }
                });

                //--------------------------------
                // scale the picker to the time container height;
                //--------------------------------
                View timeContainer = view.findViewById(R.id.timeContainer);
                float height = timeContainer.getHeight();

                timePicker = view.findViewById(R.id.timePicker);
                float timeHeight = timePicker.getHeight();
                // Fits the picker in its container with 10% to spare. A 300 px container and a 500
                // px picker give 0.6 × 0.9 = 0.54. Scaling changes only how the picker is drawn,
                // not its layout size.
                float scale = (height / timeHeight) * 0.9F;
                timePicker.setScaleX(scale);
                timePicker.setScaleY(scale);

                //------------------------------------------------------------------
                // use last setting for time;
                //------------------------------------------------------------------
                String notificationsTime = UserDefaults.INSTANCE.getNotificationsTime();
                if( notificationsTime == null || notificationsTime.length() == 0) {
                    //------------------------------------------------------------------------
                    // use default time if this is the first time for the user;
                    //------------------------------------------------------------------------
                    notificationsTime = "18,0";
                }
                String[] parts = notificationsTime.split(",");
                hourOfDay = Integer.valueOf(parts[0]);
                minutes = Integer.valueOf( parts[1]);

                int hour = (hourOfDay > 12) ? hourOfDay - 12 : hourOfDay;
                pm = (hourOfDay >= 12);
                if( hour == 0) {
                    hour = 12;
                }

                String timeString = String.format("%d:%02d %s", hour, minutes, (pm) ? "P.M." : "A.M.");
                timeText.setText(timeString);

                timePicker.setHour(hourOfDay);
                timePicker.setMinute(minutes);
                // Attached only after the picker already holds the stored time.
                setTimerChangedListener();

                //--------------------------------
                // create the segment control
                //--------------------------------
                segmentControl = view.findViewById(R.id.onOffSegment);
                segmentControl.setTextValues("On", "Off");
                segmentControl.setTextColors("#ff000000", "#ffffffff");

                boolean on = UserDefaults.INSTANCE.getNotificationsOn();
                // LEFT is "On" and RIGHT is "Off", matching the text values set just above.
                segmentControl.setState( (on) ? LEFT : RIGHT );

                // Add the listener
                segmentControl.setSegmentControlListener(weakDailyReminder);

                onOffButton = view.findViewById(R.id.onOffButton);
                onOffButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This extra button flips the segment itself, then calls
                        // segmentControlClicked directly, so the alarm and the stored flag follow
                        // the new state.
                        SEGMENTCONTROLSTATE state = segmentControl.getState();
                        if( state == RIGHT) {
                            segmentControl.setState( LEFT);
                        }
                        else {
                            segmentControl.setState( RIGHT);
                        }
                        segmentControlClicked( segmentControl, segmentControl.getState());
                    }
                });

                animatedView = view.findViewById(R.id.animatedView);

                // The panel's laid-out position is the raised one. When notifications are off it
                // starts one full panel height lower, without animating, and pickerUp matches
                // that.
                if( on) {
                    //----------------------------------------
                    // picker is up;
                    //----------------------------------------
                    pickerUp = true;
                }
                else {
                    //----------------------------------------
                    // set time picker below view floor;
                    //----------------------------------------
                    float startY = animatedView.getY();
                    float ourHeight = animatedView.getHeight();
                    animatedView.setY( startY + ourHeight);
                    pickerUp = false;
                }

                //------------------------------------------------------------------------
                // animate picker into view
                //------------------------------------------------------------------------
                Button reminderButton = view.findViewById( R.id.reminderButton);
                reminderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only raises the picker; while it is up, taps on this button do nothing.
                        if( !pickerUp) {
                            animatePicker( true);
                        }
                    }
                });

                //------------------------------------------------------------------------
                // return to the previous fragment
                //------------------------------------------------------------------------
                Button backButton = view.findViewById( R.id.backButton);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getFragmentManager().popBackStack();
                    }
                });

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return view;
    }

    /**
     * Called from the segment control through the weak listener and from onOffButton. Off slides
     * the panel down, cancels the alarm and stores false. On raises the panel and schedules the
     * alarm with the current hourOfDay and minutes, which may be picker changes not yet saved,
     * then stores true.
     */
    @Override
    public void segmentControlClicked(SegmentControl sc, SEGMENTCONTROLSTATE state) {
        //----------------------------------------
        // RIGHT is "Off", LEFT is "On";
        //----------------------------------------
        if( state == RIGHT) {
            // move picker off screen;
            animatePicker(false);

            Utilities.cancelAlarm();
            UserDefaults.INSTANCE.setNotificationsOn( false);
        }
        else {
            // move picker into view;
            animatePicker(true);
            Utilities.setAlarm(hourOfDay, minutes, Globals.applicationContext);
            UserDefaults.INSTANCE.setNotificationsOn( true);
        }
    }

    /**
     * Keeps the fields in step with the picker as the user scrolls. Nothing is stored or scheduled
     * until save.
     */
    void setTimerChangedListener() {
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int h, int m) {
                hourOfDay = h;
                minutes = m;
                pm = (hourOfDay >= 12);
            }
        });
    }

    /***
     *
     * @param up - true to move view up, false to move down
     */
    void animatePicker(boolean up ) {
        // Requests toward the current target are ignored, so two taps in the same direction cannot
        // move the panel two heights.
        if( pickerUp == true && up == true) return;
        if( pickerUp == false && up == false) return;
        // A toggle during the slide sends the running slide back from where the picker is.
        if( pickerAnimator != null && pickerAnimator.isRunning()) {
            pickerAnimator.reverse();
            pickerUp = up;
            return;
        }
        // Each slide moves exactly one panel height from wherever the view is now. An up slide and
        // a down slide that each run to completion therefore cancel out.
        float startY = animatedView.getY();
        float ourHeight = animatedView.getHeight();

        ValueAnimator animator;
        if( up) {
            animator = ValueAnimator.ofFloat( startY, startY - ourHeight);
        }
        else {
            animator = ValueAnimator.ofFloat( startY, startY + ourHeight);
        }

        // Each frame writes the animated value straight to Y. From Y = 900 with a 400 px panel, a
        // down slide runs Y from 900 to 1300 over 350 ms.
        animator.setDuration( 350);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offset = (float) animation.getAnimatedValue();
                animatedView.setY(offset);
            }
        });
        animator.start();
        pickerAnimator = animator;
        // Set when the animation starts, not when it ends, so a second tap in the same direction
        // during the 350 ms is ignored.
        pickerUp = up;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
