/*
 * Shows a background-music picker and saves the chosen track. After the inflated view's first
 * layout pass, one callback sets the gradient, sizes the text from the header height, creates and
 * loads the adapter, and wires the Save and Back buttons. It then removes itself. Save stores the
 * adapter's current item in UserDefaults. Back compares the current item with the original one. If
 * they differ, it asks whether to keep the change: keeping stores the current item, while
 * declining restores the original and restarts the playlist fragment's background player.
 * setMusicTitle and setRecyclerPosition use views that are assigned only inside that callback, so
 * neither may run before it.
 */
package com.prirovia.audioengine.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovia.audioengine.Adapters.MusicAdapter;
import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.audioengine.utilities.Utilities;

import java.lang.ref.WeakReference;

public class MusicFragment extends BaseFragment implements MusicAdapter.MusicListener {

    /**
     * adapter, recyclerView and chosenMusic stay null until the global layout callback in
     * onCreateView has run once.
     */
    MusicAdapter adapter;
    RecyclerView recyclerView;
    TextView chosenMusic;

    /**
     * Holds the inflated root, cast directly, so the root element of fragment_music_picker must be
     * a SlidingConstraintLayout or inflation here throws ClassCastException.
     */
    public SlidingConstraintLayout ourLayout;

    public MusicFragment() {
        // TAG is inherited from BaseFragment; this fragment identifies itself with the background
        // tag constant.
        TAG = Constants.backgroundTag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_music_picker, container, false);

        ourLayout = (SlidingConstraintLayout)v;

        // The adapter receives the fragment only through this weak reference, so the adapter alone
        // does not keep the fragment reachable.
        final WeakReference<MusicAdapter.MusicListener> weakMusicListener = new WeakReference<MusicAdapter.MusicListener>(this);

        // Setup waits for layout because the text sizes come from the header's measured height,
        // which is zero before the first layout pass.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                int[] colors = new int[]{Globals.backgroundTopColor, Globals.backgroundBottomColor};
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ourLayout.setBackground(gradient);


                View header = v.findViewById(R.id.header);
                // Every text size below is a fraction of this pixel height: a 120 px header gives
                // a 60 px title, 36 px back and chosen-track labels, and a 48 px Save label.
                float h = header.getHeight();

                TextView headerText = v.findViewById(R.id.headerText);
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, .5f * h);

                TextView backText = v.findViewById(R.id.backText);
                backText.setTextSize(TypedValue.COMPLEX_UNIT_PX, .3f * h);

                chosenMusic = v.findViewById(R.id.chosen);
                chosenMusic.setTextSize(TypedValue.COMPLEX_UNIT_PX, .3f * h);

                adapter = new MusicAdapter();

                recyclerView = v.findViewById(R.id.recyclerView);

                recyclerView.setAdapter(adapter);

                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(v.getContext());

                recyclerView.setLayoutManager(layoutManager);

                // The 50 dp fade length is converted to pixels with the system display density: at
                // density 2.0 it becomes 100 px, and the cast truncates any fraction.
                int heightPX = 50;

                final float scale =  Resources.getSystem().getDisplayMetrics().density;
                heightPX = (int) (heightPX * scale);

                recyclerView.setFadingEdgeLength(heightPX);

                // The listener is attached before loadData so the adapter already has it when
                // loading starts.
                adapter.musicListener = weakMusicListener;
                adapter.loadData();

                TextView save = v.findViewById(R.id.save);
                save.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * .4f);
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String currentItem = adapter.getCurrentItem();
                        UserDefaults.INSTANCE.setBackgroundMusic(currentItem);

                        // activity comes from BaseFragment and may be null once the fragment is
                        // detached; the confirmation alert is skipped in that case, but the
                        // selection is still saved.
                        if( activity != null){
                            Utilities.displaySimpleAlert("Selection Saved", "", activity);
                        }
                    }
                });

                Button backButton = v.findViewById(R.id.backButton);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // With no change from the original selection, Back pops the fragment
                        // without asking.
                        if( adapter.selectionHasChanged() ){

                            // The dialog is built on the shared activity context rather than on
                            // this fragment's own context.
                            AlertDialog alertDialog = new AlertDialog.Builder(Globals.activityContext).create();
                            alertDialog.setTitle("Background Music");
                            alertDialog.setMessage("Save Changes?");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    String currentItem = adapter.getCurrentItem();
                                    UserDefaults.INSTANCE.setBackgroundMusic(currentItem);

                                    dialog.dismiss();

                                    getFragmentManager().popBackStack();
                                }
                            });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    String originalItem = adapter.getOriginalItem();

                                    // Writing the original item back and restarting the background
                                    // player with true makes playback follow the stored choice
                                    // again; the cast requires Globals.activityContext to be an
                                    // AppActivity.
                                    UserDefaults.INSTANCE.setBackgroundMusic(originalItem);
                                    ((AppActivity)Globals.activityContext).getPlaylistFragment().startBackgroundPlayer(true);

                                    dialog.dismiss();

                                    getFragmentManager().popBackStack();
                                }
                            });
                            // Non-cancelable, so the user must answer YES or NO and the stored
                            // selection is always settled before the fragment is popped.
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                        else{
                            getFragmentManager().popBackStack();
                        }
                    }
                });

                // Removing the listener keeps this setup to a single run; otherwise every relayout
                // would build a new adapter and add new click handlers.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return v;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public void setMusicTitle( String title ){

        // chosenMusic is assigned only in the layout callback, so calling this earlier throws
        // NullPointerException.
        chosenMusic.setText(title);
    }

    public void setRecyclerPosition( int row ) {

        // Same precondition as setMusicTitle: recyclerView exists only after the first layout
        // pass.
        recyclerView.scrollToPosition(row);
    }
}
