package com.prirovia.audioengine.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text with an outline: configureOutline stores a colour and a width, and onDraw strokes the text
 * in that colour and width under the text in its own colour.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class OutlineTextView extends androidx.appcompat.widget.AppCompatTextView {

    float outlineWidth;
    int outlineColor;
    boolean drawingOutline;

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
    public void invalidate() {
        // The colour swaps in onDraw would otherwise ask for another draw each time.
        if (!drawingOutline) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outlineWidth > 0) {
            ColorStateList textColors = getTextColors();
            Paint paint = getPaint();
            drawingOutline = true;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(outlineWidth);
            setTextColor(outlineColor);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(textColors);
            drawingOutline = false;
        }
        super.onDraw(canvas);
    }
}
