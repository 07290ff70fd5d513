/*
 * Creates Android views and places them in a container from rectangle coordinates given in a
 * design space of Globals.xNormalization by Globals.yNormalization units. Each factory divides the
 * edges by those sizes to get fractions, multiplies the fractions by Globals.viewWidth and
 * viewHeight to get pixel margins and sizes, adds the view with RelativeLayout parameters and
 * returns it. A null container is logged and yields null, with nothing created. Text sizes are
 * scaled from TextAttributes by the same height ratio. Globals.activityContext and the view size
 * must be set before any factory runs.
 */
package com.prirovia.audioengine.utilities;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.customviews.TextButton;
import com.prirovia.audioengine.customviews.TextImageButton;

public class WidgetFactory {
    /**
     * Tag used for every Log call in this class.
     */
    static String TAG = "WidgetCreator";

    /**
     * Returns the ImageButton itself even when it is wrapped in a labelled container, so callers
     * that need the container must use getParent. Every button gets a touch listener that darkens
     * it while pressed.
     */
    public static ImageButton createImageButton(int left, int top, int right, int bottom, int backgroundResource, TextAttributes attributes, ViewGroup container) {
        ImageButton button;

        if(container == null) {
            Log.e(TAG, "CreateButton - Container is null");
            return null;
        }

        float x = left/ Globals.xNormalization;
        float y = top/Globals.yNormalization;

        // Width and height are fractions of the view, e.g. left 100, right 300 and xNormalization
        // 1000 give 0.2, which is 216 px when viewWidth is 1080.
        float width = ((float)(right - left))/ Globals.xNormalization;
        float height = ((float)(bottom - top))/ Globals.yNormalization;

        // With text attributes, the rectangle goes to a wrapper RelativeLayout. The button fills
        // the wrapper and the label is added after it, so the label is drawn on top, centred over
        // the image.
        if(attributes != null) {
            RelativeLayout buttonContainer = new RelativeLayout(Globals.activityContext);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int)(width * Globals.viewWidth), (int)(height * Globals.viewHeight));

            params.leftMargin = (int)(x * Globals.viewWidth);
            params.topMargin = (int)(y * Globals.viewHeight);
            container.addView(buttonContainer, params);


            TextImageButton tmpButton = new TextImageButton(Globals.activityContext);
            button = tmpButton;
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setPadding(0,0,0,0);
            // The transparent background, zero padding and FIT_XY make the image stretch to fill
            // exactly the computed rectangle.
            button.setScaleType(ImageView.ScaleType.FIT_XY);
            // Any negative resource id means no image is set.
            if(backgroundResource > -1) {
                button.setImageResource(backgroundResource);
            }
            RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            buttonContainer.addView(button, p2);

            TextView txtView = new TextView(Globals.activityContext);
            // The label is stored on the button so code holding only the button can reach its
            // text.
            tmpButton.textView = txtView;
            txtView.setSingleLine();
            // The pixel size is textSize * viewHeight / yNormalization, e.g. 40 with viewHeight
            // 1920 and yNormalization 1000 gives 76.8 px. The float cast prevents integer
            // division.
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)attributes.textSize * Globals.viewHeight/Globals.yNormalization);
            txtView.setGravity(Gravity.CENTER);
            txtView.setText(attributes.text);

            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            tvParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            txtView.setTextColor(attributes.textColor);
            buttonContainer.addView(txtView, tvParams);

        } else {

            TextImageButton tmpButton = new TextImageButton(Globals.activityContext);
            button = tmpButton;
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setPadding(0,0,0,0);
            button.setScaleType(ImageView.ScaleType.FIT_XY);
            if(backgroundResource > -1) {
                button.setImageResource(backgroundResource);
            }

            // set button position and size
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(width * Globals.viewWidth), (int)(height * Globals.viewHeight));
            params.leftMargin = (int)(x * Globals.viewWidth);
            params.topMargin = (int)(y * Globals.viewHeight);

            container.addView(button, params);
        }

        // A final reference the anonymous listener can capture for the identity check below.
        ImageButton imageButton = button;
        // The colour filter darkens the image on ACTION_DOWN and restores it on ACTION_UP or
        // ACTION_CANCEL. Returning false leaves the event unconsumed, so the button's own click
        // handling still runs.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(view == imageButton) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        imageButton.setColorFilter(Globals.cmfDark);
                    } else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                        imageButton.setColorFilter(Globals.cmfNormal);
                    }
                }

                return false;
            }
        });

        return button;

    }

    /**
     * Only left, top and right are used; the height wraps the text. attributes is dereferenced
     * without a check, so a null value throws NullPointerException.
     */
    public static TextView createTextView(int left, int top, int right, TextAttributes attributes, ViewGroup container) {
        if(container == null) {
            Log.e(TAG, "CreateButton - Container is null");
            return null;
        }
        float x = left/ Globals.xNormalization;
        float y = top/Globals.yNormalization;

        Context context = Globals.activityContext;

        TextView textView = new TextView(context);
        textView.setSingleLine();
        // The left padding is 1% of the view width, e.g. 10 px when viewWidth is 1080.
        textView.setPadding((int)(Globals.viewWidth * .01f), 0, 0, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)attributes.textSize * Globals.viewHeight/Globals.yNormalization);
        textView.setGravity(attributes.alignment);
        textView.setText(attributes.text);
        // Width in pixels, e.g. left 0, right 500, xNormalization 1000 and viewWidth 1080 give
        // 540.
        int width = (int) (Globals.viewWidth * ((float)(right - left))/(float)Globals.xNormalization);

        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams( width, RelativeLayout.LayoutParams.WRAP_CONTENT);

        textViewParams.setMargins((int)(x * Globals.viewWidth),(int)(y * Globals.viewHeight), 0,0);
        textView.setTextColor(attributes.textColor);

        container.addView(textView, textViewParams);

        return textView;
    }

    /**
     * Unlike createTextView, this uses a fixed height from top and bottom and paints the given
     * background colour behind the field.
     */
    public static EditText createEditText(int left, int top, int right, int bottom, TextAttributes attributes, int backgroundColor, ViewGroup container) {
        if(container == null) {
            Log.e(TAG, "CreateButton - Container is null");
            return null;
        }

        float x = left/ Globals.xNormalization;
        float y = top/Globals.yNormalization;

        Context context = Globals.activityContext;

        EditText editText = new EditText(context);
        editText.setSingleLine();
        editText.setPadding((int)(Globals.viewWidth * .01f), 0, 0, 0);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)attributes.textSize * Globals.viewHeight/Globals.yNormalization);
        // CENTER_VERTICAL is OR-ed with the horizontal alignment so the text sits mid-height in
        // the fixed-height box.
        editText.setGravity(Gravity.CENTER_VERTICAL | attributes.alignment);
        editText.setText(attributes.text);
        int width = (int) (Globals.viewWidth * ((float)(right - left))/(float)Globals.xNormalization);

        int height = (int) (Globals.viewHeight * ((float)(bottom - top))/(float)Globals.yNormalization);
        RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams( width, height);

        editTextParams.setMargins((int)(x * Globals.viewWidth),(int)(y * Globals.viewHeight), 0,0);
        editText.setTextColor(attributes.textColor);
        editText.setBackgroundColor(backgroundColor);

        // hint is treated as a string resource id; 0 or less means no hint.
        if(attributes.hint > 0) {
            editText.setHint(attributes.hint);
        }

        container.addView(editText, editTextParams);

        return editText;
    }

    /**
     * Returns the TextButton itself, even when it sits inside a coloured, labelled wrapper as in
     * createImageButton.
     */
    public static Button createButton(int left, int top, int right, int bottom, int backgroundColor, TextAttributes attributes, ViewGroup container) {
        Button button;

        if(container == null) {
            Log.e(TAG, "CreateButton - Container is null");
            return null;
        }

        float x = left/ Globals.xNormalization;
        float y = top/Globals.yNormalization;

        float width = ((float)(right - left))/ Globals.xNormalization;
        float height = ((float)(bottom - top))/ Globals.yNormalization;

        if(attributes != null) {
            RelativeLayout buttonContainer = new RelativeLayout(Globals.activityContext);

            // The width is rounded up and the left margin rounded down, so each edge moves outward
            // by less than one pixel instead of shrinking the button.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int) (Math.ceil(width * Globals.viewWidth)), (int)(height * Globals.viewHeight));
            params.leftMargin = (int) (Math.floor(x * Globals.viewWidth));

            params.topMargin = (int)(y * Globals.viewHeight);

            // The background colour is painted on the wrapper, and the transparent button above it
            // lets it show through.
            buttonContainer.setBackgroundColor(backgroundColor);
            container.addView(buttonContainer, params);


            TextButton tmpButton = new TextButton(Globals.activityContext);
            button = tmpButton;
            button.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            buttonContainer.addView(button, p2);

            TextView txtView = new TextView(Globals.activityContext);
            txtView.setSingleLine();
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)attributes.textSize * Globals.viewHeight/Globals.yNormalization);
            txtView.setGravity(Gravity.CENTER);
            txtView.setText(attributes.text);

            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            tvParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            txtView.setTextColor(attributes.textColor);

            buttonContainer.addView(txtView, tvParams);
            // Links the label to the button so it can be reached through the button.
            tmpButton.textView = txtView;

        } else {

            // Without attributes, the button is added directly with no label and without the
            // backgroundColor argument.
            TextButton tmpButton = new TextButton(Globals.activityContext);
            button = tmpButton;

            // set button position and size
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int) (Math.ceil(width * Globals.viewWidth)), (int)(height * Globals.viewHeight));
            params.leftMargin = (int) (x * Globals.viewWidth);
            params.topMargin = (int)(y * Globals.viewHeight);

            container.addView(button, params);
        }

        return button;

    }

    /**
     * Places a plain ImageView in the rectangle. A negative resource id leaves it empty for the
     * caller to fill later.
     */
    public static ImageView createImageView(int left, int top, int right, int bottom, int backgroundResource, ViewGroup container) {
        if(container == null) {
            Log.e(TAG, "CreateButton - Container is null");
            return null;
        }

        float x = left/ Globals.xNormalization;
        float y = top/Globals.yNormalization;

        float width = ((float)(right - left))/ Globals.xNormalization;
        float height = ((float)(bottom - top))/ Globals.yNormalization;

        // set button position and size
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int)(width * Globals.viewWidth), (int)(height * Globals.viewHeight));
        params.leftMargin = (int)(x * Globals.viewWidth);
        params.topMargin = (int)(y * Globals.viewHeight);

        ImageView imageView = new ImageView(Globals.activityContext);
        if(backgroundResource > -1) {
            imageView.setImageResource(backgroundResource);
        }

        container.addView(imageView, params);

        return imageView;
    }

    /**
     * Creates an empty VideoView whose width is rounded up like createButton's. Loading and
     * starting media is left to the caller.
     */
    public static VideoView createVideoView(int left, int top, int right, int bottom, ViewGroup container) {
        if(container == null) {
            Log.e(TAG, "CreateButton - Container is null");
            return null;
        }

        float x = left/ Globals.xNormalization;
        float y = top/Globals.yNormalization;

        float width = ((float)(right - left))/ Globals.xNormalization;
        float height = ((float)(bottom - top))/ Globals.yNormalization;

        double colWidth = Math.ceil(Globals.viewWidth *  width);
        double colHeight = Globals.viewHeight;

        // set button position and size
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int)(Math.ceil(width * Globals.viewWidth)), (int)(height * Globals.viewHeight));
        params.leftMargin = (int)(x * Globals.viewWidth);
        params.topMargin = (int)(y * Globals.viewHeight);

        VideoView videoView = new VideoView(Globals.activityContext);

        container.addView(videoView, params);

        return videoView;
    }

    /**
     * Creates a WebView with a black background so that empty areas show black.
     */
    public static WebView createWebView(int left, int top, int right, int bottom, ViewGroup container) {
        if(container == null) {
            Log.e(TAG, "CreateButton - Container is null");
            return null;
        }

        float x = left/ Globals.xNormalization;
        float y = top/Globals.yNormalization;

        float width = ((float)(right - left))/ Globals.xNormalization;
        float height = ((float)(bottom - top))/ Globals.yNormalization;

        // set button position and size
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int)(width * Globals.viewWidth), (int)(height * Globals.viewHeight));
        params.leftMargin = (int)(x * Globals.viewWidth);
        params.topMargin = (int)(y * Globals.viewHeight);

        WebView webview = new WebView(Globals.activityContext);
        webview.setBackgroundColor(Color.BLACK);
        container.addView(webview, params);

        return webview;
    }

    /**
     * Uses an ImageView only as a solid coloured rectangle. Color.parseColor throws
     * IllegalArgumentException for a colour string it cannot parse, and then nothing is added to
     * the container.
     */
    public static View createView(int left, int top, int right, int bottom, String color, ViewGroup container) {
        if(container == null) {
            Log.e(TAG, "CreateButton - Container is null");
            return null;
        }

        float x = left/ Globals.xNormalization;
        float y = top/Globals.yNormalization;

        float width = ((float)(right - left))/ Globals.xNormalization;
        float height = ((float)(bottom - top))/ Globals.yNormalization;

        // set button position and size
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int)(width * Globals.viewWidth), (int)(height * Globals.viewHeight));
        params.leftMargin = (int)(x * Globals.viewWidth);
        params.topMargin = (int)(y * Globals.viewHeight);

        ImageView view = new ImageView(Globals.activityContext);
        view.setBackgroundColor(Color.parseColor(color));
        container.addView(view, params);

        return view;
    }
}
