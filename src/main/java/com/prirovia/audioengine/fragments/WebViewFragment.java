/*
 * Shows a titled page from a URL inside a WebView, with a header back button that pops the
 * fragment. setUrl must be called before the view is laid out, because title and url are read only
 * in the first global layout callback. That callback sizes the header text, sets up and loads the
 * WebView, then removes itself. Links tapped in the page go to an external app instead of loading
 * in place.
 */
package com.prirovia.audioengine.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.R;

public class WebViewFragment extends BaseFragment {
    String title;
    String url;
    /**
     * True only while a link is being handed off, so a nested call during that hand-off is
     * ignored.
     */
    boolean loadingResource;
    public WebViewFragment() {
        // TAG, inherited from BaseFragment, identifies this fragment by Constants.webViewTag.
        TAG = Constants.webViewTag;
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View header = view.findViewById(R.id.header);
                int headerHeight = header.getHeight();
                TextView settingsText = view.findViewById(R.id.settingsText);
                // The header title is 40% and the back text 30% of the header height, e.g. a 120
                // px header gives 48 px and 36 px.
                float markerTextSize = headerHeight * .4F;
                settingsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, markerTextSize);
                settingsText.setText(WebViewFragment.this.title);

                TextView backText = view.findViewById(R.id.backText);

                markerTextSize = headerHeight * .3F;
                backText.setTextSize(TypedValue.COMPLEX_UNIT_PX, markerTextSize);

                final WebView webView = view.findViewById(R.id.webView);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setBackgroundColor(Color.TRANSPARENT);
                // The WebView stays invisible until onPageFinished, so a half-loaded page is never
                // shown over the background.
                webView.setVisibility(View.INVISIBLE);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onLoadResource(WebView view, final String url) {
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        webView.setVisibility(View.VISIBLE);
                    }

                    // Always returns true, so the WebView never navigates by itself; each link is
                    // sent to ACTION_VIEW, and the flag is set and cleared around that hand-off
                    // within this call.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView wv, final String url) {
                        // Links open in the external browser instead of the web view
                        if (!WebViewFragment.this.loadingResource) {
                            WebViewFragment.this.loadingResource = true;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException e) {
                                // No installed app opens this link, so the page stays as it is.
                            }
                            WebViewFragment.this.loadingResource = false;
                        }
                        return true;
                    }
                });
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setBackgroundResource( android.R.color.transparent );

                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Together these fit wide pages to the screen width and honor a page's viewport
                // tag.
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);


                webView.loadUrl(WebViewFragment.this.url);
                Button backButton = view.findViewById(R.id.backButton);
                backButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                });
                view. getViewTreeObserver(). removeOnGlobalLayoutListener(this);
            }
        });
        return view;
    }

    /**
     * Stores the values read on the first layout, so it must be called before the fragment is
     * shown.
     */
    public void setUrl(String title,String url) {
        this.title = title;
        this.url = url;
    }
}
