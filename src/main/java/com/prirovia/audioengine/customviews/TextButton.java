/*
 * Plain Button that carries a public TextView reference; the constructors only delegate to Button
 * and never set it, so it stays null until assigned.
 */
package com.prirovia.audioengine.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class TextButton extends Button {

    public TextView textView;

    public TextButton(Context context) {
        super(context);
    }

    public TextButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TextButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
