/*
 * Builds the settings screen. After the first layout pass gives the rows their heights, it gathers
 * eleven row containers, eleven labels and eleven buttons into lists in one fixed order. It then
 * colours and sizes them and hides optional rows whose Globals content is absent. One shared
 * listener handles every row button and picks its action from the button's tag. A tapped row that
 * opens another screen is dimmed, and onHiddenChanged restores full opacity when this fragment is
 * shown again. The review row starts MarketThread, which requests a reply from a server, checks
 * its MD5 signature and launches the intent the reply describes; its Handler then closes the
 * progress dialog and reports failure. The static helpers supply hashing, the encoded device
 * identifier and a time-limited read.
 */
package com.prirovia.audioengine.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.activities.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class SettingsFragment extends BaseFragment {

    ArrayList<ConstraintLayout> cells = new ArrayList<ConstraintLayout>();
    ArrayList<TextView> textViews = new ArrayList<TextView>();
    ArrayList<Button> buttons = new ArrayList<>();

    public SettingsFragment() {

        TAG = Constants.settingsTag;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        // Rows are dimmed to 0.35 alpha when tapped, and here they return to full opacity once the
        // fragment becomes visible again.
        if( !hidden && (cells != null) ){

            for (ConstraintLayout cell : cells) {
                cell.setAlpha(1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_settings, container, false);

        int[] colors = new int[]{Globals.backgroundTopColor, Globals.backgroundBottomColor};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // The gradient goes on the parent container rather than the inflated view, so the parent's
        // background shows behind this screen.
        container.setBackground(gradient);

        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                // Rows are collected inside the layout callback, which runs once per created view
                // because it removes itself at the end.
                ConstraintLayout reminderView = v.findViewById(R.id.reminderView);
                cells.add(reminderView);

                ConstraintLayout instructionsView = v.findViewById(R.id.instructionsView);
                cells.add(instructionsView);

                ConstraintLayout reviewView = v.findViewById(R.id.reviewView);
                cells.add(reviewView);

                ConstraintLayout inviteView = v.findViewById(R.id.inviteView);
                cells.add(inviteView);

                ConstraintLayout supportView = v.findViewById(R.id.supportView);
                cells.add(supportView);

                ConstraintLayout aboutArtistView = v.findViewById(R.id.aboutArtistView);
                cells.add(aboutArtistView);

                ConstraintLayout aboutOMView = v.findViewById(R.id.aboutOMView);
                cells.add(aboutOMView);

                ConstraintLayout aboutPublisherView = v.findViewById(R.id.aboutPublisher);
                cells.add(aboutPublisherView);

                ConstraintLayout aboutMusicView = v.findViewById(R.id.aboutMusicView);
                cells.add(aboutMusicView);

                ConstraintLayout copyrightView = v.findViewById(R.id.copyrightView);
                cells.add(copyrightView);

                ConstraintLayout moreAppsView = v.findViewById(R.id.moreAppsView);
                cells.add(moreAppsView);

                for (ConstraintLayout cell : cells) {
                    cell.setBackgroundColor(Globals.groupColor);
                }

                // Hidden rows stay in cells, so the index mapping used by the click handler is
                // unchanged whether or not optional rows are shown.
                if( Globals.publisherEntry == null ){
                    aboutPublisherView.setVisibility(View.GONE);
                }
                if( Globals.aboutAuthorHeader == null ){
                    aboutArtistView.setVisibility(View.GONE);
                }
                if( !Globals.backgroundMusic ){
                    aboutMusicView.setVisibility(View.GONE);
                }

                TextView reminderText = v.findViewById(R.id.reminderText);
                textViews.add(reminderText);

                TextView instructionsText = v.findViewById(R.id.instructionsText);
                textViews.add(instructionsText);

                TextView reviewText = v.findViewById(R.id.reviewText);
                textViews.add(reviewText);

                TextView inviteText = v.findViewById(R.id.inviteText);
                textViews.add(inviteText);

                TextView supportText = v.findViewById(R.id.supportText);
                textViews.add(supportText);

                TextView aboutArtistText = v.findViewById(R.id.aboutArtistText);
                aboutArtistText.setText(Globals.aboutAuthorHeader);
                textViews.add(aboutArtistText);

                TextView aboutOMText = v.findViewById(R.id.aboutOMText);
                textViews.add(aboutOMText);

                TextView aboutPublisherText = v.findViewById(R.id.aboutPublisherText);
                aboutPublisherText.setText(Globals.publisherEntry);
                textViews.add(aboutPublisherText);

                TextView aboutMusicText = v.findViewById(R.id.aboutMusicText);
                textViews.add(aboutMusicText);

                TextView copyrightText = v.findViewById(R.id.copyrightText);
                textViews.add(copyrightText);

                TextView moreAppsText = v.findViewById(R.id.moreAppsText);
                textViews.add(moreAppsText);

                // Row labels are sized at 40% of the reminder row's pixel height: a 100 px row
                // gives 40 px text.
                View cell = v.findViewById(R.id.reminderView);
                float h = cell.getHeight();
                float ts = .4f * h;

                for (TextView textView : textViews) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
                }

                View header = v.findViewById(R.id.header);
                // h is reused for the header: a 120 px header gives a 60 px title and 36 px back
                // and version labels.
                h = header.getHeight();

                TextView headerText = v.findViewById(R.id.settingsText);
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, .5f*h);

                TextView backText = v.findViewById(R.id.backText);
                backText.setTextSize(TypedValue.COMPLEX_UNIT_PX, .3f*h);

                TextView versionText = v.findViewById(R.id.versionText);
                ts = .3f * h;
                versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);

                PackageInfo pInfo;

                // If the package lookup throws, the version label keeps whatever text the layout
                // gave it.
                try {
                    pInfo = Globals.activityContext.getPackageManager().getPackageInfo(Globals.activityContext.getPackageName(), 0);
                    String version = pInfo.versionName;
                    versionText.setText("v  " + version);
                }
                catch( Exception e ){

                }

                Button reminderButton = v.findViewById(R.id.reminderButton);
                buttons.add(reminderButton);

                Button instructionsButton = v.findViewById(R.id.instructionsButton);
                buttons.add(instructionsButton);

                Button reviewButton = v.findViewById(R.id.reviewButton);
                buttons.add(reviewButton);

                Button inviteButton = v.findViewById(R.id.inviteButton);
                buttons.add(inviteButton);

                Button supportButton = v.findViewById(R.id.supportButton);
                buttons.add(supportButton);

                Button aboutArtistButton = v.findViewById(R.id.aboutArtistButton);
                buttons.add(aboutArtistButton);

                Button aboutOMButton = v.findViewById(R.id.aboutOMButton);
                buttons.add(aboutOMButton);

                Button aboutPublisherButton = v.findViewById(R.id.aboutPublisherButton);
                buttons.add(aboutPublisherButton);

                Button aboutMusicButton = v.findViewById(R.id.aboutMusicButton);
                buttons.add(aboutMusicButton);

                Button copyrightButton = v.findViewById(R.id.copyrightButton);
                buttons.add(copyrightButton);

                Button moreAppsButton = v.findViewById(R.id.moreAppsButton);
                buttons.add(moreAppsButton);

                // One listener serves all eleven buttons and picks the action from the view tag
                // set in the layout; a button with no tag, or with a tag not listed here, does
                // nothing.
                View.OnClickListener buttonListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();

                        if( tag != null ){
                            if( tag.equals("reminder") ){
                                ((AppActivity)Globals.activityContext).goToDailyReminderFragment(SettingsFragment.this);
                                // Dimming marks the row that opened another screen;
                                // onHiddenChanged undoes it when this fragment is shown again.
                                cells.get(0).setAlpha(.35f);
                            }
                            else if( tag.equals("review") ){
                                try {
                                    // The dialog is handed to the thread, whose Handler dismisses
                                    // it. Building MarketThread here on the click thread also
                                    // binds that Handler to this thread's Looper.
                                    ProgressDialog marketProgressDialog = ProgressDialog.show(Globals.activityContext, "Harbor Lane Studio", "Connecting...");
                                    MarketThread marketThread = new MarketThread();
                                    marketThread.marketProgressDialog = marketProgressDialog;
                                    marketThread.product = Globals.projectName;
                                    // trackingID is sent as the "as" query parameter of the
                                    // request.
                                    marketThread.trackingID = 2;
                                    marketThread.start();
                                }
                                catch( Exception e ){

                                }
                            } else if (tag.equals("invite")) {

                                // Plain-text share: the invite message becomes the subject and the
                                // invite URL becomes the body, offered through the system chooser.
                                final Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, Globals.inviteMessage);
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, Globals.inviteURL);
                                startActivity(Intent.createChooser(intent, "Share via"));
                            } else if (tag.equals("support")) {

                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.publisher.example"));
                                startActivity(myIntent);
                            } else if (tag.equals("instructions")) {

                                ((AppActivity)Globals.activityContext).goToIntroFragment(SettingsFragment.this);
                                // Each navigating branch records a webview constant in
                                // Globals.whichWebview right after starting the navigation, then
                                // dims its row by index.
                                Globals.whichWebview = Constants.WEBVIEW_ARTIST;
                                cells.get(1).setAlpha(.35f);
                            } else if (tag.equals("aboutOM")) {

                                AppActivity activity = (AppActivity)Globals.activityContext;
                                activity.goToWebViewFragment(SettingsFragment.this, "Bright Horizons", "file:///android_asset/html/About OM/AboutOM.html");
                                Globals.whichWebview = Constants.WEBVIEW_ARTIST;
                                cells.get(6).setAlpha(.35f);
                            } else if (tag.equals("aboutArtist")) {

                                ((AppActivity)Globals.activityContext).goToWebViewFragment(SettingsFragment.this, Globals.aboutAuthorHeader, "file:///android_asset/html/About Author/AboutAuthor.html");
                                Globals.whichWebview = Constants.WEBVIEW_OM;
                                cells.get(5).setAlpha(.35f);
                            } else if( tag.equals("aboutPublisher") ) {

                                ((AppActivity)Globals.activityContext).goToWebViewFragment(SettingsFragment.this, Globals.publisherEntry, "file:///android_asset/html/About Publisher/AboutPublisher.html");
                                Globals.whichWebview = Constants.WEBVIEW_ARTIST;
                                cells.get(7).setAlpha(.35f);
                            } else if( tag.equals("aboutMusic") ) {

                                ((AppActivity)Globals.activityContext).goToWebViewFragment(SettingsFragment.this, "About Music", "file:///android_asset/html/About Music/Music.html");
                                Globals.whichWebview = Constants.WEBVIEW_ARTIST;
                                cells.get(8).setAlpha(.35f);
                            }  else if( tag.equals("copyright") ) {

                                ((AppActivity)Globals.activityContext).goToWebViewFragment(SettingsFragment.this, "Copyright", "file:///android_asset/html/Copyright/Copyright.html");
                                Globals.whichWebview = Constants.WEBVIEW_ARTIST;
                                cells.get(9).setAlpha(.35f);
                            } else if( tag.equals("moreApps") ) {

                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://brighthorizons.example"));
                                startActivity(myIntent);
                            }
                        }
                    }
                };

                // All eleven collected buttons share the tag-routed listener.
                for (Button button : buttons) {
                    button.setOnClickListener(buttonListener);
                }

                Button backButton = v.findViewById(R.id.backButton);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        getFragmentManager().popBackStack();
                    }
                });

                // Removing the listener keeps the list-building above to one run; a second run
                // would append duplicate entries and shift nothing, but would double the work and
                // listeners.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return v;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Worker that performs the review request off the click thread. The caller sets
     * marketProgressDialog, product and trackingID before start(). run writes success, and the
     * Handler reads it after the completion message, which run sends exactly once on every path,
     * including failures.
     */
    static class MarketThread extends Thread {
        ProgressDialog marketProgressDialog;
        long trackingID;
        String product;
        boolean success = false;

        public void run() {
            try {
                // The query carries the product name, tracking id, Globals.store and the encoded
                // device identifier, substituted into the format string as they are.
                String urlString = String.format("https://www.publisher.example/android/market2.php?p=%s&as=%d&st=%s&do=%s", this.product, this.trackingID, Globals.store, Obfuscate(GetDeviceID()));
                URL url = new URL(urlString);

                byte[] data;
                // null means the connection failed or the read exceeded its time limit; success
                // then stays false.
                data = ReadFromConnection(url);
                if( data != null ) {
                    String resource = new String(data, "UTF-8");
                    // The reply must contain exactly one "{$$$}" separator, splitting it into
                    // parameters and signature; any other count launches nothing and leaves
                    // success false.
                    String items[] = resource.split("\\{\\$\\$\\$\\}");
                    if( items.length == 2 ) {
                        String parameters = items[0];
                        String signature = items[1];
                        // The signature must equal the lowercase hex MD5 of a fixed prefix joined
                        // with the parameters; a mismatch leaves success false.
                        String expectedSignature = Md5("bla" + parameters);

                        if( signature.equals(expectedSignature) ) {
                            // A parameters string starting with "uri:" has those four characters
                            // stripped, and the rest is opened as a VIEW intent.
                            if( parameters.indexOf("uri:") == 0 ) {
                                String s = parameters.substring(4);

                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                                Globals.activityContext.startActivity(myIntent);
                            }
                            else {

                                // Otherwise the parameters have the form
                                // action{$$}key{$}value{$$}key{$}value…: the first segment is the
                                // intent action and each later segment adds one string extra. A
                                // segment without "{$}" throws ArrayIndexOutOfBoundsException,
                                // which the catch below turns into the failure dialog.
                                String items2[] = parameters.split("\\{\\$\\$\\}");

                                Intent myIntent = new Intent(items2[0]);
                                for( int i = 1; i < items2.length; i++ ) {
                                    String item2 = items2[i];
                                    String items3[] = item2.split("\\{\\$\\}");
                                    String key = items3[0];
                                    String value = items3[1];
                                    myIntent.putExtra(key, value);
                                }

                                Globals.activityContext.startActivity(myIntent);
                            }

                            this.success = true;
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception still sends the completion message; since success is false, the
                // user sees the failure dialog.
                this.handler.sendEmptyMessage(0);

                return;
            }

            this.handler.sendEmptyMessage(0);
        }

        /**
         * Created with the thread object, so it runs on the Looper of the thread that constructed
         * MarketThread, here the UI thread. That is where the dialog can safely be dismissed and
         * the failure alert shown.
         */
        private Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                marketProgressDialog.dismiss();
                marketProgressDialog = null;
                if( !success ) {
                    ShowFailureDialog();
                }
            }
        };
    }

    /**
     * Encodes each UTF-8 byte, taken as 0..255, by XOR with a counter that starts at 169 and rises
     * by one per byte. The result is split into two characters: 103 plus the high nibble, then 117
     * minus the low nibble. Example: "A" (65) XOR 169 gives 232 (0xE8), which becomes 117 and 109,
     * i.e. "um". Output is two characters per byte, from 'g'..'v' and 'f'..'u', and empty input
     * returns "".
     */
    static String Obfuscate(String input) {
        String encoded = "";
        try {
            byte[] b = input.getBytes("UTF-8");
            int last = 169;
            int i = 0;
            while( i < b.length ) {
                int x = b[i];
                if( x < 0 ) {
                    x += 256;
                }
                x ^= (last++);
                int h = 103 + (x >> 4);
                int l = 117 - (x & 0x0F);
                encoded += String.format("%c%c", h, l);
                i++;
            }
        }
        catch(UnsupportedEncodingException e) {
        }
        return encoded;
    }

    static String Md5(String input) {
        // getBytes() with no argument uses the platform default charset.
        return Md5Bytes(input.getBytes());
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or "" if the MD5 algorithm is
     * unavailable.
     */
    static String Md5Bytes(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(data);
            byte[] digest = md.digest();
            StringBuffer buf = new StringBuffer();
            for( int i = 0; i < digest.length; i++ ) {
                // & 0xFF maps the signed byte into 0..255. A single digit is zero-padded, so 0x0A
                // becomes "0a" and every byte yields exactly two characters.
                String x = Integer.toHexString(digest[i] & 0xFF);
                if( x.length() == 1 ) {
                    x = "0" + x;
                }
                buf.append(x);
            }
            return buf.toString();
        }
        catch( NoSuchAlgorithmException e ) {
        }
        return "";
    }

    static String SHA1(String input) {
        return SHA1Bytes(input.getBytes());
    }

    /**
     * Same hex conversion as Md5Bytes but with SHA-1, giving 40 characters, or "" if the algorithm
     * is unavailable.
     */
    static String SHA1Bytes(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(data);
            byte[] digest = md.digest();
            StringBuffer buf = new StringBuffer();
            for( int i = 0; i < digest.length; i++ ) {
                String x = Integer.toHexString(digest[i] & 0xFF);
                if( x.length() == 1 ) {
                    x = "0" + x;
                }
                buf.append(x);
            }
            return buf.toString();
        }
        catch( NoSuchAlgorithmException e ) {
        }
        return "";
    }

    static String GetDeviceID() {
        // Reads Settings.Secure.ANDROID_ID through the shared activity context's content resolver.
        String android_id = Settings.Secure.getString(Globals.activityContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    /**
     * Returns the whole response body, or null on an IOException or when reading runs past the
     * time budget. The connect timeout is 10 s. The 15 s read budget is elapsed wall time since
     * the stream opened, checked only between reads.
     */
    static byte[] ReadFromConnection(URL url) {
        int timeout = 1000 * 10;
        int readTimeout = 1000 * 15;
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int chunk;
        try {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(timeout);
            is = connection.getInputStream();
            long start = System.currentTimeMillis();
            long timeRead = 0;
            // a chunk read after the time limit is discarded
            while( (chunk = is.read(buffer, 0, buffer.length)) > 0 && timeRead < readTimeout ) {
                baos.write(buffer, 0, chunk);
                timeRead = System.currentTimeMillis() - start;
            }
            // Over the budget, the partial body is dropped and null is returned, so the caller
            // treats it like a failed connection.
            if( timeRead > readTimeout ) {
                return null;
            }
            is.close();
        }
        catch( IOException e ) {
            return null;
        }
        finally {
            // finally closes the stream on every exit path, including the early null returns.
            if( is != null ) {
                try {
                    is.close();
                } catch( IOException e ) {
                }
            }
        }
        return baos.toByteArray();
    }

    /**
     * Uses the shared activity context and must run on a thread with a Looper; here it runs from
     * MarketThread's Handler. OK only dismisses the dialog.
     */
    static void ShowFailureDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(Globals.activityContext).create();
        alertDialog.setTitle("Connection Error");
        alertDialog.setMessage("Unable to Connect to Market");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                "OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }
}
