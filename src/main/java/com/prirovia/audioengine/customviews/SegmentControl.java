/*
 * Two-option toggle built from an inflated layout in which each half has a background view, a
 * label and a button. Tapping a button calls setState for that side, which gives the chosen half
 * the highlight drawable, clears the other half's background, swaps the on/off text colors and
 * records the state. The listener, held through a WeakReference, is then told which side was
 * tapped. setTextColors must be called before setState or any tap, because setState parses those
 * strings on every call.
 */
package com.prirovia.audioengine.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.utilities.Utilities;

import java.lang.ref.WeakReference;

public class SegmentControl extends ConstraintLayout {

    public enum SEGMENTCONTROLSTATE {
        LEFT,
        RIGHT
    }

    public interface SegmentControlListener {
        void segmentControlClicked(SegmentControl segmentControl, SEGMENTCONTROLSTATE state);
    }

    /**
     * The two halves whose backgrounds mark the selection; setState moves the highlight drawable
     * between them.
     */
    ConstraintLayout leftView;
    ConstraintLayout rightView;
    TextView leftTextView;
    TextView rightTextView;

    Button leftButton;
    Button rightButton;

    /**
     * Color strings in a form Color.parseColor accepts, such as "#ff000000"; they are stored as
     * text and parsed on each setState call.
     */
    String textOnColor;
    String textOffColor;

    /**
     * Held weakly so this view does not keep the listener alive; while it is null, taps still
     * change the state but notify no one.
     */
    WeakReference<SegmentControlListener> segmentControlListener;

    /**
     * Stays null until setState is first called.
     */
    SEGMENTCONTROLSTATE state;

    GradientDrawable on;
    GradientDrawable off;

    Drawable leftOn;
    Drawable leftOff;
    Drawable rightOn;
    Drawable rightOff;

    public SegmentControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater;

        // In the layout editor preview the constructor returns before inflating, so every view
        // field stays null there.
        if (isInEditMode())
            return;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, inflate returns this control itself, so the rounded background
        // below is set on the whole control.
        View root = inflater.inflate(R.layout.segment_control, this, true);

        leftView = findViewById(R.id.leftView);
        rightView = findViewById(R.id.rightView);
        leftTextView = findViewById(R.id.leftTextView);
        rightTextView = findViewById(R.id.rightTextView);
        leftButton = findViewById(R.id.leftButton);
        rightButton = findViewById(R.id.rightButton);

        GradientDrawable shape =  new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Globals.groupColor);
        // The outer frame uses a 12dp corner radius, while the highlight drawable below uses 9dp.
        shape.setCornerRadius(Utilities.dpToPixels(12));
        root.setBackground(shape);

        on = new GradientDrawable();
        on.setShape(GradientDrawable.RECTANGLE);
        on.setColor(Globals.appHighlightColor);
        on.setCornerRadius(Utilities.dpToPixels(9));

        off = new GradientDrawable();
        off.setShape(GradientDrawable.RECTANGLE);
        off.setColor(Globals.groupColor);
        off.setCornerRadius(Utilities.dpToPixels(9));

        leftOn = ResourcesCompat.getDrawable(getResources(), R.drawable.segment_control_left_on, null);
        leftOff = ResourcesCompat.getDrawable(getResources(), R.drawable.segment_control_left_off, null);
        rightOn = ResourcesCompat.getDrawable(getResources(), R.drawable.segment_control_right_on, null);
        rightOff = ResourcesCompat.getDrawable(getResources(), R.drawable.segment_control_right_off, Globals.activityContext.getTheme());

        ((GradientDrawable)leftOn).setColor(Globals.appHighlightColor);
        ((GradientDrawable)rightOn).setColor(Globals.appHighlightColor);
        ((GradientDrawable)leftOff).setColor(Globals.groupColor);
        ((GradientDrawable)rightOff).setColor(Globals.groupColor);

        // setState runs before the listener, so getState called inside the callback already
        // returns the tapped side.
        leftButton.setOnClickListener(view -> {
            setState(SEGMENTCONTROLSTATE.LEFT);
            if (segmentControlListener != null)
                segmentControlListener.get().segmentControlClicked(this, SEGMENTCONTROLSTATE.LEFT);
        });

        rightButton.setOnClickListener(view -> {
            setState(SEGMENTCONTROLSTATE.RIGHT);
            if (segmentControlListener != null)
                segmentControlListener.get().segmentControlClicked(this, SEGMENTCONTROLSTATE.RIGHT);
        });
    }

    /**
     * These constructors neither inflate the layout nor wire the buttons, so all view fields
     * remain null.
     */
    public SegmentControl(Context context) {
        super(context);
    }

    public SegmentControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSegmentControlListener(WeakReference<SegmentControlListener> segmentControlListener) {
        this.segmentControlListener = segmentControlListener;
    }

    public void setTextValues(String leftText, String rightText) {
        leftTextView.setText(leftText);
        rightTextView.setText(rightText);
    }

    public void setTextColors(String textOnColor, String textOffColor) {
        this.textOnColor = textOnColor;
        this.textOffColor = textOffColor;
    }

    /**
     * The value is in raw pixels, not sp, so 30 gives 30 px text on every screen density.
     */
    public void setTextSize(int height) {
        leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
    }

    /**
     * Any value other than LEFT, including null, takes the right-side branch, and that value is
     * still stored as the state.
     */
    public void setState(SEGMENTCONTROLSTATE state) {
        if (state == SEGMENTCONTROLSTATE.LEFT) {
            leftView.setBackground(on);
            rightView.setBackground(null);

            leftTextView.setTextColor(Color.parseColor(textOnColor));
            rightTextView.setTextColor(Color.parseColor(textOffColor));
        } else  {
            leftView.setBackground(null);
            rightView.setBackground(on);

            leftTextView.setTextColor(Color.parseColor(textOffColor));
            rightTextView.setTextColor(Color.parseColor(textOnColor));
        }
        this.state = state;
    }

    public SEGMENTCONTROLSTATE getState() {
        return state;
    }
}
