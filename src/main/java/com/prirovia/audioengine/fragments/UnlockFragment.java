/*
 * Shows the unlock screen, where the user types a secret word to open locked audio tracks.
 * onViewCreated styles the views and wires the listeners, and it leaves size-dependent styling and
 * config text to a global layout listener that runs once. An editor action or a tap on the unlock
 * image calls checkSecretWord. That method first tries the app-wide code in Globals.unlockCode,
 * then the per-track words in Globals.unlockedItems for each entry of tracksToUnlock. Successes
 * are saved through UserDefaults, the playlist or track list is rebuilt, an alert is shown and the
 * fragment pops itself off the back stack.
 */
package com.prirovia.audioengine.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.audioengine.classes.AudioTrack;
import com.prirovia.audioengine.utilities.Utilities;

import java.util.ArrayList;

public class UnlockFragment extends BaseFragment {

    View ourView;
    Button learnMoreButton;
    TextView topLabel;
    TextView questionLabel;
    EditText secretWordText;
    /**
     * Tracks the caller offers for unlocking, each matched against its own secret word; when this
     * is null the per-track check is skipped.
     */
    public ArrayList<AudioTrack> tracksToUnlock;
    /**
     * Key into Globals.unlockedItems, a track name without its .mp3 extension, used to pick the
     * message shown above the field.
     */
    public String trackToUnlock;
    /**
     * Set in onCreateView from the container, so hideKeyboard only works after the view has been
     * created.
     */
    Context context;
    Button backButton;
    /**
     * Heights from the first layout, where zero means not yet measured; because the instance is
     * retained, a recreated view keeps the first measured values.
     */
    int textHeight = 0;
    int buttonHeight = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = container.getContext();
        // A retained instance keeps these fields, including the tracks and key set by the caller,
        // across configuration changes.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_unlock, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ourView = view;
        // Measured heights are zero before layout, so this styling waits for the first global
        // layout and removes its listener at the end, running once per view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (textHeight == 0) {
                    textHeight = secretWordText.getHeight();
                }
                TextView titleText = (TextView)view.findViewById(R.id.title);
                if (Globals.unlockTitle != null) {
                    titleText.setText(Globals.unlockTitle);
                }
                View header = view.findViewById(R.id.header);
                int headerHeight = header.getHeight();
                // Title text is 40% of the header height, e.g. a 100 px header gives 40 px text,
                // and the field's corner radius is half of that, 20 px.
                float markerTextSize = (float)headerHeight * .4F;
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, markerTextSize);


                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius( markerTextSize / 2);
                shape.setColor(Color.WHITE);

                secretWordText.setBackground(shape);

                learnMoreButton = (Button)view.findViewById(R.id.learnMoreBtn);

                if (buttonHeight == 0) {
                    buttonHeight = learnMoreButton.getHeight();
                }

                GradientDrawable shape2 = new GradientDrawable();
                // Integer division halves the button height, e.g. 97 px gives a 48 px radius,
                // which rounds the ends fully.
                shape2.setCornerRadius(buttonHeight / 2);
                shape2.setColor(0xff9e70c7);

                learnMoreButton.setBackground(shape2);
                TextView topText = (TextView) view.findViewById(R.id.topLabel);

                // The part after "|" in the unlock item holds the message shown for this track
                String itemValue = Globals.unlockedItems.get(UnlockFragment.this.trackToUnlock);
                if (itemValue != null) {
                    // The bar is escaped because split takes a regex; the config writes line
                    // breaks as a literal backslash-n, which replace turns into real newlines, and
                    // with no bar the layout's default label text stays.
                    String[] parts = itemValue.split("\\|");
                    if (parts.length > 1)
                        topText.setText(parts[1].replace("\\n", "\n"));
                }

                TextView subLabel = (TextView)view.findViewById(R.id.notEnrolledLabel);
                // The sub message replaces the layout's default text only when it is configured.
                if (Globals.unlockSubMessage != null)
                    subLabel.setText(Globals.unlockSubMessage);


                view. getViewTreeObserver(). removeOnGlobalLayoutListener(this);
            }
        });

        // The screen background is a vertical gradient from the configured top color to the bottom
        // color.
        int []colors = new int[]{Globals.backgroundTopColor,Globals.backgroundBottomColor};

        view.setBackground( new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors));

        // Label and field text is sized from the view height, e.g. 2000 px gives 2000 × 0.085 ×
        // 0.33 = 56.1, truncated to 56 px.
        int textSize = (int)(Globals.viewHeight * .085F * .33F);
        topLabel = (TextView)view.findViewById(R.id.topLabel);
        topLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        questionLabel = (TextView)view.findViewById(R.id.notEnrolledLabel);
        questionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        secretWordText = (EditText)view.findViewById(R.id.unlockTextField);
        secretWordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The password variation masks the typed characters.
        secretWordText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        secretWordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
            // Any editor action, such as Done on the keyboard, submits the word, and returning
            // true consumes that action.
            checkSecretWord();
                return true;
            }
        });

        secretWordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field hides the soft keyboard.
                if( v == secretWordText && ! hasFocus ) {
                    hideKeyboard();
                }
            }
        });

        // This is the same view as learnMoreButton, and with no configured URL a tap does nothing.
        Button buyButton = (Button) view.findViewById(R.id.learnMoreBtn);
        buyButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globals.unlockLearnMoreURL != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Globals.unlockLearnMoreURL));
                    startActivity(browserIntent);
                }
            }
        });

        ImageView unlockImage = (ImageView) view.findViewById(R.id.unlockImage);
        unlockImage.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the unlock image submits the word, just like the keyboard action.
                checkSecretWord();
            }
        });

        backButton = (Button) view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before popping so it is not left open after this screen
                // is gone.
                hideKeyboard();
                getFragmentManager().popBackStack();
            }
        });



    }


    /**
     * Needs the window token of secretWordText, so both context and the field must already be set.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(secretWordText.getWindowToken(), 0);
    }
    /**
     * The app-wide code is checked first, and only if it fails is each offered track's own word
     * tried, so a word that matches both unlocks everything and skips the per-track saving.
     */
    void checkSecretWord() {

       // Need to close the keyboard
        hideKeyboard();

        // Check if secret word is correct
        String secretWord = secretWordText.getText().toString();
        boolean success = false;
        if (secretWord.equals(Globals.unlockCode)) {
            success = true;
            secretWordText.setVisibility(View.GONE);
            // Saves the global unlock, then reloads the playlist through the activity before this
            // screen is popped.
            UserDefaults.INSTANCE.setUnlocked(true);
            ((AppActivity)Globals.activityContext).reloadPlaylist();
            getFragmentManager().popBackStack();
            // Alerts are shown only while activity is set.
            if (activity != null)
                Utilities.displaySimpleAlert("Tracks Unlocked","",activity);
        }
        else {
            ArrayList<AudioTrack> successTracks = new ArrayList();
            if (tracksToUnlock != null) {

                for (AudioTrack track : tracksToUnlock) {
                    // Config keys drop the extension, e.g. ocean.mp3 is looked up as ocean, but
                    // the saved list stores the full name.
                    String trackName = track.trackName.replace(".mp3", "");
                    String itemValue = Globals.unlockedItems.get(trackName);
                    // The typed word must equal the whole stored value for the track.
                    if (itemValue != null && secretWord.equals(itemValue)) {
                        String existingValue = UserDefaults.INSTANCE.getUnlockedItems();
                        // Saved names form a comma-separated list, e.g. a.mp3 plus b.mp3 gives
                        // a.mp3,b.mp3; an empty or null list starts over with just this name, and
                        // a word that matches several tracks appends each of them.
                        if (existingValue != null && existingValue.length() > 0) {
                            existingValue = existingValue + "," + track.trackName;
                            UserDefaults.INSTANCE.setUnlockedItems(existingValue);
                        } else {
                            UserDefaults.INSTANCE.setUnlockedItems(track.trackName);
                        }
                        successTracks.add(track);
                        success = true;
                    }
                }
            }
            if (!success) {
                if (activity != null)
                    Utilities.displaySimpleAlert("Secret Word", "The secret word is incorrect", activity);
            }
            else {

                // The track list is rebuilt so the newly saved unlocks take effect.
                Globals.audioTracks.initialize();
                String title;
                hideKeyboard();
                // The message starts with a blank line, followed by one display title per line.
                String message = "\n";
                for ( AudioTrack track : successTracks) {
                    message += track.displayTitle + "\n";
                }

                // The title is plural only for two or more tracks.
                if (successTracks.size() > 1)
                    title = "Tracks Unlocked";
                else
                    title = "Track Unlocked";

                AlertDialog theAlert = (new AlertDialog.Builder(Globals.activityContext)).create();
                theAlert.setTitle(title);
                theAlert.setMessage(message);
                theAlert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface thisDialog, int which) {
                                thisDialog.dismiss();
                                getFragmentManager().popBackStack();
                            }
                        });
                // The dialog can't be cancelled, so the only way out is OK, which also pops this
                // fragment.
                theAlert.setCancelable(false);
                theAlert.show();


            }
        }
    }
}
