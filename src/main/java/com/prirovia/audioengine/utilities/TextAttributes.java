/*
 * Holds public label settings that default to empty black text at size 40, centered both ways,
 * with hint 0.
 */
package com.prirovia.audioengine.utilities;

import android.graphics.Color;
import android.view.Gravity;

public class TextAttributes {
    public String text = "";
    public int textColor = Color.BLACK;
    public int textSize = 40;
    public int alignment = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
    public int hint = 0;
}
