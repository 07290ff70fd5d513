package com.prirovia.audioengine.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * onDraw only calls super, so configureOutline stores its values but nothing draws the outline.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class OutlineTextView extends androidx.appcompat.widget.AppCompatTextView {

    float outlineWidth;
    int outlineColor;

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void configureOutline(int color, float width) {
        outlineColor = color;
        outlineWidth = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
