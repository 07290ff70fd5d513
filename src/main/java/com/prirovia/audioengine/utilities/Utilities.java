/*
 * Static helpers shared across the app: they show an alert, convert dp to pixels, size layout
 * containers, check connectivity, split delimited strings, read CSV and text assets, load image
 * assets into ImageViews and forward alarm calls. Most of them read shared state from Globals: the
 * contexts, resources and the measured view size and margins. calculateContainerParameters fills
 * Globals.viewWidth and viewHeight. createContainer and getScaledValue read those fields, so they
 * depend on it (or other code) having set them first. Failures to read assets are logged or
 * ignored, never thrown.
 */
package com.prirovia.audioengine.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Utilities {
    /**
     * Tag used for every Log call in this class.
     */
    static String TAG = "Utilities";

    public static void displaySimpleAlert(String title, String message, Context context) {
        AlertDialog alert = new AlertDialog.Builder( context ).
                setMessage( message ).
                setTitle(title).
                setNegativeButton("OK", (dialog, id) -> dialog.cancel()).create();
        // Without this the dialog could also be dismissed with the back key or an outside tap, so
        // only the OK button closes it.
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * applyDimension multiplies dp by the display density and the cast drops the fraction, e.g. 3
     * dp at density 1.5 gives 4.5, returned as 4.
     */
    public static int dpToPixels(int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Globals.resources.getDisplayMetrics());
    }

    /**
     * Builds a new RelativeLayout sized to Globals.viewWidth x viewHeight, with the shared side
     * and top margins on each edge. It adds the layout to the given layout and returns the new
     * child, which callers then fill with views.
     */
    public static RelativeLayout createContainer(RelativeLayout layout, RelativeLayout container) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( Globals.viewWidth, Globals.viewHeight  );
        params.setMargins(Globals.sideMargin, Globals.topMargin, Globals.sideMargin, Globals.topMargin);

        RelativeLayout cont = new RelativeLayout(Globals.applicationContext);
        layout.addView(cont, params);

        return cont;
    }

    public static void calculateContainerParameters(RelativeLayout container) {
        // Runs only while viewWidth is not yet positive, so the first measured container fixes the
        // view size for later calls. getWidth and getHeight are 0 before the first layout pass, so
        // calling this too early leaves viewWidth at 0 and the next call tries again.
        if(!(Globals.viewWidth > 0) ) {

            int width = container.getWidth();
            int height = container.getHeight();

            Globals.viewWidth = width;
            Globals.viewHeight = height;
            // Margins are zeroed because the measured container already is the whole drawing area.
            Globals.topMargin = 0;
            Globals.sideMargin = 0;
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) Globals.applicationContext.getSystemService( Context.CONNECTIVITY_SERVICE );
        // getActiveNetworkInfo returns null when there is no default network, which is handled
        // below as not connected.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        boolean connected = false;
        if(networkInfo != null) {
            connected = (networkInfo.isConnected());
        }

        return connected;
    }

    /**
     * Copies the array and drops only entries exactly equal to "", e.g. {"a", "", "b"} gives [a,
     * b]. Whitespace-only entries are kept, and a null element throws NullPointerException.
     */
    public static ArrayList<String> stringArrayToArrayList(String[] strings) {
        ArrayList<String> newArray = new ArrayList<>();
        for(int i = 0; i < strings.length; i++) {
            if(!strings[i].equals("")) {
                newArray.add(strings[i]);
            }
        }
        return newArray;
    }

    public static ArrayList<String> stringToArrayList(String string) {
        // String.split treats the delimiter as a regular expression and drops trailing empty
        // pieces. Empty pieces left in the middle or at the front are then removed by
        // stringArrayToArrayList.
        String[] strings = string.split(Constants.ACTIVITIES_DELIMITER);
        return stringArrayToArrayList(strings);
    }


    /**
     * Opens the asset through the activity context, so that context must already be set. On an
     * IOException the error is logged and the rows read so far are returned, which may be an empty
     * list.
     */
    public static ArrayList<ArrayList<String>> readCSVFileFromAssets(String filename, boolean removeColNames)  {

        ArrayList<ArrayList<String>> array = new ArrayList<>();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader( new InputStreamReader( Globals.activityContext.getAssets().open( filename) ) );
            // parseCSVFile closes the reader itself; the second close in finally has no effect on
            // an already closed BufferedReader.
            parseCSVFile( reader, array, removeColNames );
        } catch( IOException ex ) {
            Log.e(TAG, "error accessing csv file");
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch( IOException e ) {

                }
            }
        }

        return array;
    }

    /**
     * Appends one list of trimmed cells per non-empty line to the given array and returns that
     * same array. It always closes the reader it is given, so callers must not use it afterwards.
     */
    public static ArrayList<ArrayList<String>> parseCSVFile(  BufferedReader reader, ArrayList<ArrayList<String>> array,  boolean removeColNames ) {
        try {
            String line;

            // The first line is skipped unread when it holds column names.
            if(removeColNames) {
                reader.readLine();
            }
            line = reader.readLine();
            while( line != null ) {
                // Splits on every comma with no quote handling. Trailing empty cells are dropped,
                // e.g. "a, b,," gives [a, b] after trimming.
                String[] tokens = line.split(",");
                // A line of only commas, such as ",,,", splits into zero tokens and is skipped
                // here. An empty line splits into one token "" and is skipped by the next check.
                if(tokens.length> 0) {
                    if(!line.equals("")) {

                        ArrayList<String> row = new ArrayList<>();
                        for(int i = 0; i < tokens.length; i++) {
                            tokens[i] = tokens[i].trim();
                            row.add(tokens[i]);
                        }
                        array.add(row);
                    }
                }

                line = reader.readLine();
            }

        } catch( IOException ex ) {
            Log.e(TAG, "error accessing csv file");
        } finally {
            if( reader != null ) {
                try {
                    reader.close();
                } catch( IOException e ) {
                }
            }
        }

        return array;
    }


    /**
     * Looks for the PNG under soundfarm/ first and falls back to soundgame/. If neither opens, the
     * ImageView keeps whatever image it had.
     */
    public static void setImageViewBitmap(ImageView imageView, String imageName) {
        Drawable drawable = null;
        try {
            InputStream ims = Globals.applicationContext.getAssets().open("soundfarm/" + imageName + ".png" );
            drawable = Drawable.createFromStream( ims, null );
            ims.close();
            imageView.setImageDrawable(drawable);
        } catch(IOException ex) {
            try {
                InputStream ims = Globals.applicationContext.getAssets().open("soundgame/" + imageName + ".png" );
                drawable = Drawable.createFromStream( ims, null );
                ims.close();
                imageView.setImageDrawable(drawable);
            } catch( IOException ex_ ) {

            }
        } 
    }

    /**
     * Loads only from rhyme/; a missing file leaves the ImageView unchanged.
     */
    public static void setImageViewBitmapRhyme(ImageView imageView, String imageName) {
        Drawable drawable = null;
        try {
            InputStream ims = Globals.applicationContext.getAssets().open("rhyme/" + imageName + ".png" );
            drawable = Drawable.createFromStream( ims, null );
            ims.close();
            imageView.setImageDrawable(drawable);
        } catch(IOException ex) {

        } 
    }

    /**
     * Loads only from gofetch/; a missing file leaves the ImageView unchanged.
     */
    public static void setImageViewBitmapGoFetch(ImageView imageView, String imageName) {
        Drawable drawable = null;
        try {
            InputStream ims = Globals.applicationContext.getAssets().open("gofetch/" + imageName + ".png" );
            drawable = Drawable.createFromStream( ims, null );
            ims.close();
            imageView.setImageDrawable(drawable);
        } catch(IOException ex) {

        } 
    }

    public static void setImageViewBitmapForPDF(ImageView imageView, String name) {
        Drawable drawable = null;

        // Strips the last four characters, e.g. "page1.pdf" becomes "page1" and "page1.jpg" is
        // opened from the assets root. A name shorter than four characters throws
        // StringIndexOutOfBoundsException.
        String imgName = name.substring( 0, name.length() - 4 );
        try {
            InputStream ims = Globals.applicationContext.getAssets().open( imgName + ".jpg" );
            drawable = Drawable.createFromStream( ims, null );
            ims.close();
            imageView.setImageDrawable(drawable);
        } catch(IOException ex) {

        }
    }

    public static String ReadJSONFileFromAssets(String filename)  {

        StringBuilder returnString = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader( new InputStreamReader( Globals.activityContext.getAssets().open( filename) ) );

            String line = "";

            line = reader.readLine();
            while( line != null ) {
                // Lines are joined without their line breaks, which a JSON parser accepts because
                // breaks between tokens are only whitespace. On failure the text read so far,
                // possibly "", is returned.
                returnString.append(line);
                line = reader.readLine();
            }

        } catch( IOException ex ) {
            Log.e(TAG, "error accessing csv file");
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch( IOException e ) {

                }
            }
        }
        return returnString.toString();
    }


    /**
     * Same filtering as stringArrayToArrayList: only entries equal to "" are dropped.
     */
    public static ArrayList<String> removeEmptyStrings(String[] strings) {
        ArrayList<String> resultArray = new ArrayList<>();
        for(int i = 0; i < strings.length; i++) {
            if(!strings[i].equals("")) {
                resultArray.add(strings[i]);
            }
        }
        return resultArray;
    }

    public static int getScaledValue( int pixels, boolean width) {
        float finalValue;
        if(width) {
            // Maps a design-space value to view pixels, e.g. 100 with viewWidth 1080 and
            // xNormalization 1000 gives 108. The float cast keeps the product from being truncated
            // by integer arithmetic before the division.
            finalValue = ((float) pixels * Globals.viewWidth)/Globals.xNormalization;
        } else {
            finalValue = ((float) pixels * Globals.viewHeight)/Globals.yNormalization;
        }

        return (int)finalValue;
    }

    public static void setAlarm(int hour, int minute, Context ctx) {
        // Delegates to the shared Globals.setCancelAlarm object, which must be assigned before
        // this is called.
        Globals.setCancelAlarm.setAlarm( hour, minute, ctx);
    }

    public static void cancelAlarm() {
        Globals.setCancelAlarm.cancelAlarm();
    }

}
