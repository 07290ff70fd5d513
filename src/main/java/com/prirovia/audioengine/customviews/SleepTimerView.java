/*
 * Sleep-timer picker with seven rows for Constants.SLEEP_TIMER values plus a cancel row. One click
 * listener serves all eight buttons. It maps the tapped button to a value, shows only that row's
 * check image, saves the value in UserDefaults and reports it through sleepTimerListener. The
 * cancel button instead asks the listener to dismiss and changes nothing. Text sizes are set after
 * layout by a posted task that measures the off row. sleepTimerListener must be assigned before
 * any tap, because it is called without a null check.
 */
package com.prirovia.audioengine.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;

import java.util.ArrayList;

public class SleepTimerView extends ConstraintLayout {

    public interface SleepTimerListener {
        void onSleepTimerChosen(Constants.SLEEP_TIMER value);
        void dismissSleepTimerView();
    }

    /**
     * Check images indexed by Constants.SLEEP_TIMER ordinal; setCheckBoxVisibilities reads them by
     * that index.
     */
    ArrayList<ImageView> checkImages = new ArrayList<>();
    /**
     * The seven row labels, sized and colored by the posted task; the cancel and title texts are
     * handled separately.
     */
    ArrayList<TextView> textViews = new ArrayList<>();
    /**
     * Reused twice: it first holds the row text size, then that size scaled by 1.1 for the cancel
     * and title texts.
     */
    int textHeight;
    ConstraintLayout metricView;
    TextView cancelText;
    TextView titleText;

    public SleepTimerListener sleepTimerListener;

    public SleepTimerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sleep_timer_segment, this, true);

        // The off row, used only as the height reference for all text sizes.
        metricView = findViewById(R.id.off);
        // Text sizes are derived from the laid-out row height
        metricView.post(new Runnable() {
            @Override
            public void run() {
                float fHeight = metricView.getHeight();
                // Posting defers this until after layout, when getHeight is no longer zero; a 100
                // px row gives 40 px row text.
                textHeight = (int)(fHeight * 0.4);
                for (TextView textView : textViews) {
                    textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
                    textView.setTextColor(Color.parseColor("#ff000000"));
                }
                // The cast truncates, so 40 becomes 44 px for the cancel and title texts.
                textHeight = (int)(textHeight * 1.1f);
                cancelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
                cancelText.setTypeface(cancelText.getTypeface(), Typeface.BOLD);
                cancelText.setTextColor(Color.parseColor("#ff404040"));
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
                titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
                titleText.setTextColor(Color.parseColor("#ff404040"));
            }
        });

        Button offButton = findViewById(R.id.offButton);
        Button fiveButton = findViewById(R.id.fiveButton);
        Button tenButton = findViewById(R.id.tenButton);
        Button fifteenButton = findViewById(R.id.fifteenButton);
        Button thirtyButton = findViewById(R.id.thirtyButton);
        Button fortyFiveButton = findViewById(R.id.fortyFiveButton);
        Button hourButton = findViewById(R.id.hourButton);
        Button cancelButton = findViewById(R.id.cancelButton);

        ImageView offCheckImage = findViewById(R.id.offCheckImage);
        ImageView fiveCheckImage = findViewById(R.id.fiveCheckImage);
        ImageView tenCheckImage = findViewById(R.id.tenCheckImage);
        ImageView fifteenCheckImage = findViewById(R.id.fifteenCheckImage);
        ImageView thirtyCheckImage = findViewById(R.id.thirtyCheckImage);
        ImageView fortyFiveCheckImage = findViewById(R.id.fortyFiveCheckImage);
        ImageView hourCheckImage = findViewById(R.id.hourCheckImage);

        textViews.add(findViewById(R.id.offText));
        textViews.add(findViewById(R.id.fiveText));
        textViews.add(findViewById(R.id.tenText));
        textViews.add(findViewById(R.id.fifteenText));
        textViews.add(findViewById(R.id.thirtyText));
        textViews.add(findViewById(R.id.fortyFiveText));
        textViews.add(findViewById(R.id.hourText));
        cancelText = findViewById(R.id.cancelText);
        titleText = findViewById(R.id.title);

        // Order must match Constants.SLEEP_TIMER ordinals
        checkImages.add(offCheckImage);
        checkImages.add(fiveCheckImage);
        checkImages.add(tenCheckImage);
        checkImages.add(fifteenCheckImage);
        checkImages.add(thirtyCheckImage);
        checkImages.add(fortyFiveCheckImage);
        checkImages.add(hourCheckImage);

        View.OnClickListener sleepTimerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chain compares button references; each of the eight buttons below has a
                // branch.
                Constants.SLEEP_TIMER value = Constants.SLEEP_TIMER.SLEEPTIMER_OFF;
                if (view == offButton)
                    value = Constants.SLEEP_TIMER.SLEEPTIMER_OFF;
                else if (view == fiveButton)
                    value = Constants.SLEEP_TIMER.SLEEPTIMER_5MINUTES;
                else if (view == tenButton)
                    value = Constants.SLEEP_TIMER.SLEEPTIMER_10MINUTES;
                else if (view == fifteenButton)
                    value = Constants.SLEEP_TIMER.SLEEPTIMER_15MINUTES;
                else if (view == thirtyButton)
                    value = Constants.SLEEP_TIMER.SLEEPTIMER_30MINUTES;
                else if (view == fortyFiveButton)
                    value = Constants.SLEEP_TIMER.SLEEPTIMER_45MINUTES;
                else if (view == hourButton)
                    value = Constants.SLEEP_TIMER.SLEEPTIMER_ONEHOUR;
                else if (view == cancelButton) {
                    // Returns before saving or updating the checks, so the previous choice stays
                    // in place.
                    sleepTimerListener.dismissSleepTimerView();
                    return;
                }
                // UI, storage, then listener, so UserDefaults already holds the new value when
                // onSleepTimerChosen runs.
                setCheckBoxVisibilities(value);
                UserDefaults.INSTANCE.setSleepTimerValue(value);
                sleepTimerListener.onSleepTimerChosen(value);
            }
        };

        offButton.setOnClickListener(sleepTimerClickListener);
        fiveButton.setOnClickListener(sleepTimerClickListener);
        tenButton.setOnClickListener(sleepTimerClickListener);
        fifteenButton.setOnClickListener(sleepTimerClickListener);
        thirtyButton.setOnClickListener(sleepTimerClickListener);
        fortyFiveButton.setOnClickListener(sleepTimerClickListener);
        hourButton.setOnClickListener(sleepTimerClickListener);
        cancelButton.setOnClickListener(sleepTimerClickListener);
    }

    /**
     * These constructors skip inflation, so both lists stay empty and no listener is wired.
     */
    public SleepTimerView(Context context) {
        super(context);
    }

    public SleepTimerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hides every check image, then shows the one at the value's ordinal; for example, ordinal 2
     * shows tenCheckImage, the third image added.
     */
    public void setCheckBoxVisibilities(final Constants.SLEEP_TIMER chosenValue) {
        for (ImageView imageView : checkImages)
            imageView.setVisibility(GONE);
        checkImages.get(chosenValue.ordinal()).setVisibility(VISIBLE);
    }
}
