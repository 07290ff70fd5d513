/*
 * Exposes the layout's horizontal position as a fraction of Globals.viewWidth plus
 * Globals.sideMargin through an xFraction getter and setter. With a width of 1000 and a margin of
 * 40, fraction 0.5 places it at x 520, and fraction 1 shifts it by a full width plus margin.
 */
package com.prirovia.audioengine.fragments;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovia.audioengine.Globals;

public class SlidingConstraintLayout extends ConstraintLayout {

    private static final String TAG = SlidingConstraintLayout.class.getCanonicalName();

    public SlidingConstraintLayout(Context context) {
        super(context);
    }

    public SlidingConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXFraction() {

        return getX() / (Globals.viewWidth + Globals.sideMargin);
    }

    public void setXFraction(float fraction) {

        float variableSpace = (Globals.viewWidth + Globals.sideMargin);
        float newX = fraction * variableSpace;
        setX(newX);
    }
}
