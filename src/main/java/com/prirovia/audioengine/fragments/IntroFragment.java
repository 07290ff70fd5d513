/*
 * Builds the intro screen in one of two forms, chosen by isStartup. The first-launch form shows a
 * title header and a Begin button that leads to the playlist. The revisited form shows a back
 * header that pops the back stack. Sizing and wiring that depend on layout run once in a global
 * layout listener, which removes itself at the end. A WebView shows a bundled HTML page over the
 * same gradient background the other fragments use.
 */
package com.prirovia.audioengine.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.activities.AppActivity;

public class IntroFragment extends BaseFragment  {

    public SlidingConstraintLayout ourLayout;
    /**
     * Header height in pixels, measured once. As a field of a retained instance it survives view
     * recreation, and the zero check skips measuring again.
     */
    int headerHeight;
    /**
     * Must be set before the first layout, because the listener reads it once to choose the
     * screen's form.
     */
    public boolean isStartup;

    public IntroFragment() {
        this.TAG = Constants.introTag;
   }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        ourLayout = (SlidingConstraintLayout) view;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int colors[] = {Globals.backgroundTopColor, Globals.backgroundBottomColor};
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ourLayout.setBackground(gd);

                if( headerHeight == 0)
                    headerHeight = ourLayout.findViewById(R.id.header).getHeight();

                // Title text is 35% of the header height, so a 120 px header gives 42 px text.
                float textSize = headerHeight * 0.35F;
                TextView titleText = ourLayout.findViewById(R.id.title);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                titleText.setText( Globals.introHeader);

                Button backButton = ourLayout.findViewById(R.id.backButton);
                TextView backText = ourLayout.findViewById(R.id.backText);
                ImageView backImage = ourLayout.findViewById(R.id.backImage);
                ImageView titleImage = ourLayout.findViewById(R.id.titleImage);
                ImageView titleImage2 = ourLayout.findViewById(R.id.titleImage2);

                ConstraintLayout header = ourLayout.findViewById(R.id.header);
                ConstraintLayout titleHeader = ourLayout.findViewById( R.id.titleHeader);
                View separator = ourLayout.findViewById( R.id.separator);

                // In the startup form the back controls are removed with GONE, but the header is
                // only INVISIBLE, so it keeps its space in the layout.
                if( isStartup) {
                    //-----------------------------------
                    // header is not used if this is a
                    // startup (first instance) intro;
                    //-----------------------------------
                    backButton.setVisibility( View.GONE);
                    backText.setVisibility( View.GONE);
                    backImage.setVisibility( View.GONE);
                    header.setVisibility( View.INVISIBLE);

                    // With a title graphic, Globals.titleDrawable replaces the title text and
                    // separator. The startup form puts it in titleImage2 and the other form in
                    // titleImage, and the unused image is hidden.
                    if( Globals.useTitleGraphic) {
                        titleText.setVisibility( View.INVISIBLE);
                        titleImage2.setBackground(Globals.titleDrawable);
                        separator.setVisibility( View.INVISIBLE);
                    }
                    else {
                        titleImage2.setVisibility( View.INVISIBLE);
                    }
                }
                else {
                    // In this form the title header is removed entirely and the back header serves
                    // instead.
                    titleHeader.setVisibility( View.GONE);
                    backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //----------------------------------
                            // return to the previous fragment;
                            //----------------------------------
                            getFragmentManager().popBackStack();
                        }
                    });

                    if( Globals.useTitleGraphic) {
                        titleText.setVisibility( View.INVISIBLE);
                        separator.setVisibility( View.INVISIBLE);
                        titleImage.setBackground(Globals.titleDrawable);
                    }
                    else {
                        titleImage.setVisibility( View.INVISIBLE);
                    }
                }

                Button beginButton = ourLayout.findViewById(R.id.beginButton);
                if( isStartup) {
                    //----------------------------------
                    // this is an intro screen from
                    // first launch of app;
                    //----------------------------------
                    GradientDrawable gdButton = new GradientDrawable();
                    // A corner radius of half the measured height gives rounded pill ends. The
                    // height is nonzero here only because layout has run. Integer division drops
                    // half a pixel for odd heights.
                    gdButton.setCornerRadius(beginButton.getHeight()/2);
                    gdButton.setColor( Globals.introButtonBackgroundColor);
                    beginButton.setBackground(gdButton);
                    beginButton.setTextColor( Globals.introButtonTextColor);
                    beginButton.setText( "Begin");

                    // The click casts Globals.activityContext to AppActivity, so that global must
                    // hold an AppActivity when Begin is tapped.
                    beginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((AppActivity) Globals.activityContext).goToPlaylistFragmentFromIntro();
                        }
                    });
                }
                else {
                    beginButton.setVisibility( View.GONE);
                }

                WebView webView = ourLayout.findViewById(R.id.webView);
                // Both transparent settings let the gradient set on ourLayout show through behind
                // the page.
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setBackgroundResource(android.R.color.transparent);
                webView.setLayerType( View.LAYER_TYPE_HARDWARE, null);
                WebSettings webSettings = webView.getSettings();
                // Together these lay the page out at its own viewport width and zoom out so it
                // fits the view's width.
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort( true);
                // The page is read from the app's bundled assets folder.
                webView.loadUrl("file:///android_asset/html/Intro/Intro.html");

                ourLayout.getViewTreeObserver().removeOnGlobalLayoutListener( this);
            }

        });
        return view;
    }

}
