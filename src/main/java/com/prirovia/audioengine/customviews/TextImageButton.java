/*
 * ImageButton paired with a separate TextView held in a public field; show toggles both together.
 * The constructors never assign textView, so it must be set before show is called.
 */
package com.prirovia.audioengine.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class TextImageButton extends ImageButton {

    public TextView textView;

    public TextImageButton(Context context) {
        super(context);
    }

    public TextImageButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TextImageButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * INVISIBLE rather than GONE keeps the space of both views in the layout while they are
     * hidden.
     */
    public void show(boolean shouldShow) {
        setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
        textView.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
    }
}
