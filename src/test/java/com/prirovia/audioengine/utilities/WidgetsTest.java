/*
 * Checks how the widget builders turn design-space coordinates into pixel layout params for the
 * current Globals view size. With a 540×960 view, every design value halves on both axes. The
 * tests also check that the splash screen records the measured screen size, that image buttons
 * hide their label with them, and that outlined text really paints both colours. Tests overwrite
 * the static view size, and @After puts back the values captured when the test instance was built.
 */
package com.prirovia.audioengine.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.customviews.OutlineTextView;
import com.prirovia.audioengine.customviews.TextButton;
import com.prirovia.audioengine.customviews.TextImageButton;
import com.prirovia.mindfulmagic.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Layout in the normalized design space, the widgets it builds, and the outlined text. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit builds a new instance for each test, so these hold the size from before that test
     * runs.
     */
    final int savedWidth = Globals.viewWidth;
    final int savedHeight = Globals.viewHeight;

    @After
    public void restoreTheViewSize() {
        Globals.viewWidth = savedWidth;
        Globals.viewHeight = savedHeight;
    }

    /**
     * This cast throws if a builder used parameters other than RelativeLayout's.
     */
    static RelativeLayout.LayoutParams params(View view) {
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void theSplashImageFillsTheDesignSpaceOfTheMeasuredScreen() {
        // setup() creates, starts and resumes the activity. Idling the main looper then runs the
        // posted layout work that measures the screen into Globals.viewWidth and viewHeight.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RelativeLayout splashLayout = splash.findViewById(R.id.splashLayout);
        assertEquals(splashLayout.getWidth(), Globals.viewWidth);
        assertEquals(splashLayout.getHeight(), Globals.viewHeight);
        ImageView image = (ImageView) ((ViewGroup) splashLayout.getChildAt(0)).getChildAt(0);
        // The image is wider than the screen by 1280/1080, with full height and no left offset. At
        // a width of 1080 that gives 1280, and the int cast truncates any fraction.
        assertEquals((int) (1280 / 1080f * Globals.viewWidth), params(image).width);
        assertEquals(Globals.viewHeight, params(image).height);
        assertEquals(0, params(image).leftMargin);
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
    }

    @Test
    public void theBuildersScaleEachAxisFromTheDesignSpaceAndAddNothingWithoutAContainer() {
        // The builders create their views from Globals.activityContext.
        Globals.activityContext = Globals.applicationContext = RuntimeEnvironment.getApplication();
        Globals.viewWidth = 540;
        Globals.viewHeight = 960;
        RelativeLayout container = new RelativeLayout(Globals.activityContext);
        TextAttributes attributes = new TextAttributes();
        attributes.text = "Play";

        // The numbers behave as left, top, right and bottom in design units. Width is
        // (540−108)×0.5=216, height (384−192)×0.5=96, left 108×0.5=54, top 192×0.5=96.
        TextButton button = (TextButton) WidgetFactory.createButton(108, 192, 540, 384, Color.BLUE, attributes, container);
        // The button sits inside a wrapper view, and the wrapper carries the layout params.
        View wrapper = (View) button.getParent();
        assertEquals(216, params(wrapper).width);
        assertEquals(96, params(wrapper).height);
        assertEquals(54, params(wrapper).leftMargin);
        assertEquals(96, params(wrapper).topMargin);
        assertEquals("Play", button.textView.getText().toString());
        assertEquals(20f, button.textView.getTextSize(), 0.01f);

        // With left 540, top 960 and right 1080, the width is (1080−540)×0.5=270, the left margin
        // 270 and the top margin 480.
        TextView text = WidgetFactory.createTextView(540, 960, 1080, attributes, container);
        assertEquals(270, params(text).width);
        assertEquals(270, params(text).leftMargin);
        assertEquals(480, params(text).topMargin);
        // A horizontal value scales by the width factor and a vertical one by the height factor.
        // Both are 0.5 at this view size.
        assertEquals(50, Utilities.getScaledValue(100, true));
        assertEquals(100, Utilities.getScaledValue(200, false));

        // Without a container, createView returns null. The count of 2 (the button's wrapper and
        // the text view) shows it added nothing.
        assertNull(WidgetFactory.createView(0, 0, 10, 10, "#ff000000", null));
        assertEquals(2, container.getChildCount());
    }

    @Test
    public void anImageButtonShowsAndHidesWithItsLabel() {
        Globals.activityContext = Globals.applicationContext = RuntimeEnvironment.getApplication();
        Globals.viewWidth = 540;
        Globals.viewHeight = 960;
        TextAttributes attributes = new TextAttributes();
        attributes.text = "Next";
        TextImageButton button = (TextImageButton) WidgetFactory.createImageButton(0, 0, 200, 100, R.drawable.icon_play, attributes, new RelativeLayout(Globals.activityContext));
        // show toggles both the button and its separate label view, so the label never stays
        // visible over a hidden button.
        button.show(false);
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals(View.INVISIBLE, button.textView.getVisibility());
        button.show(true);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, button.textView.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void outlinedTextIsStrokedInTheOutlineColourUnderTheText() {
        OutlineTextView text = new OutlineTextView(RuntimeEnvironment.getApplication());
        text.setText("MM");
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
        text.setTextColor(Color.WHITE);
        text.configureOutline(Color.RED, 8);
        // Measuring and laying out at exactly 200×100 gives the view the same bounds as the bitmap
        // it draws into.
        text.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        text.layout(0, 0, 200, 100);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        text.draw(new Canvas(bitmap));

        // Only exact colour matches are counted, so anti-aliased edge pixels count as neither
        // colour.
        int red = 0;
        int white = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                int pixel = bitmap.getPixel(x, y);
                if (pixel == Color.RED) {
                    red++;
                } else if (pixel == Color.WHITE) {
                    white++;
                }
            }
        }
        // Over 100 of each colour shows that both the outline stroke and the text fill were
        // painted.
        assertTrue("outline pixels: " + red, red > 100);
        assertTrue("text pixels: " + white, white > 100);
        // Drawing the outline must leave the view's text colour as it was set.
        assertEquals(Color.WHITE, text.getCurrentTextColor());
    }
}
