/*
 * Shows the sorted titles of Globals.backgroundTracks as a single-choice list and highlights the
 * selected row with a rounded rectangle. loadData must run first: it builds the list, finds the
 * title stored in UserDefaults, and reports a title and a scroll position to the listener. A row
 * click moves the selection and previews the clicked title, while the stored title ends up as it
 * was before the click. Callers compare selectedRow with origSelectedRow through
 * selectionHasChanged, and getCurrentItem makes the current row the new original.
 */
package com.prirovia.audioengine.Adapters;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.activities.AppActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Track titles from the values of Globals.backgroundTracks, sorted in loadData; every row
     * index in this adapter refers to this order.
     */
    ArrayList<String> music = new ArrayList<>();
    /**
     * Held weakly, so the adapter does not keep the listener reachable, and get() can return null
     * once the listener is collected.
     */
    public WeakReference<MusicListener> musicListener;
    public int selectedRow;
    /**
     * Row that was selected when loadData ran or when getCurrentItem last ran; selectionHasChanged
     * compares selectedRow against it.
     */
    public int origSelectedRow;

    GradientDrawable selectedGd;
    GradientDrawable notSelectedGd;

    public void loadData() {

        selectedGd = new GradientDrawable();
        selectedGd.setShape(GradientDrawable.RECTANGLE);
        selectedGd.setColor(Globals.selectedMusicColor);
        float dp = 8.f;
        // Converts 8dp to pixels with the system display density; for example, density 2.75 gives
        // a 22px corner radius.
        float fpixels = Resources.getSystem().getDisplayMetrics().density * dp;
        selectedGd.setCornerRadius(fpixels);

        for (Map.Entry<String, String> entry : Globals.backgroundTracks.entrySet()) {
            String value = entry.getValue();
            music.add(value);
        }

        // sort background tracks by title
        Collections.sort(music);

        //default to first row in case there is no selected track
        selectedRow = 0;
        String backgroundItem = UserDefaults.INSTANCE.getBackgroundMusic();

        if (backgroundItem.length() > 0) { //check for empty value
            // indexOf uses equals, so the stored title must match a list title exactly, and if two
            // tracks share a title the first one is chosen.
            selectedRow = music.indexOf(backgroundItem);
            if (selectedRow == -1) { //check for no entry found (where indexOf returns -1)
                //selected row not found (user track list changed)
                selectedRow = 0;
                if (musicListener != null && musicListener.get() != null)
                    musicListener.get().setMusicTitle(music.get(0));
            } else {
                if (musicListener != null && musicListener.get() != null)
                    musicListener.get().setMusicTitle(backgroundItem);
            }
        } else { //there is no track backgroundItem
            if (musicListener != null && musicListener.get() != null)
                musicListener.get().setMusicTitle(music.get(0));
        }

        //save original position of selection at activation
        origSelectedRow = selectedRow;

        if (musicListener != null) {
            // this ensures the selectedRow will be 1 row from top of recycler voew
            int t = selectedRow;
            // Example: with 10 rows and selectedRow 4, the target position is 5; rows 0 and 9 are
            // passed through unchanged.
            if (selectedRow > 0 && selectedRow < music.size() - 1) {
                t = selectedRow + 1;
            }
            musicListener.get().setRecyclerPosition(t);
        }

        notifyDataSetChanged();

    }

    /**
     * Also copies selectedRow into origSelectedRow, so selectionHasChanged returns false after
     * this call until another row is clicked.
     */
    public String getCurrentItem() {
        origSelectedRow = selectedRow;
        return (music.get(selectedRow)); // return track backgroundItem associated with selected row
    }

    public String getOriginalItem() {
        return (music.get(origSelectedRow));
    }

    public boolean selectionHasChanged() {
        //was audio track changed?
        return !(selectedRow == origSelectedRow);
    }

    @Override
    public int getItemCount() {
        return music.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BackgroundViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.music_selection_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only BackgroundViewHolder instances.
        BackgroundViewHolder viewHolder = (BackgroundViewHolder) holder;

        viewHolder.title.setText(music.get(position));

        // Both branches set the background because a recycled view can still carry the highlight
        // from an earlier row.
        if (position == selectedRow) {
            viewHolder.layout.setBackground(selectedGd);
        } else {
            viewHolder.layout.setBackground(null);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // position is the value captured when this row was bound, and each bind installs a
                // fresh listener.
                selectedRow = position;

                // Clicking the original row only redraws the list, with no preview and no title
                // change.
                if (selectedRow != origSelectedRow) {
                    //User selected a new track background
                    //Save current player track title for later restore
                    String restoreItem = UserDefaults.INSTANCE.getBackgroundMusic();
                    String selectedItem = music.get(selectedRow);
                    // The stored title is swapped to the clicked one only around the
                    // startBackgroundPlayer(true) call and is written back right after, so the
                    // saved preference is the same after the click as before it.
                    UserDefaults.INSTANCE.setBackgroundMusic(selectedItem);
                    ((AppActivity) Globals.activityContext).getPlaylistFragment().startBackgroundPlayer(true); //preview the selected title

                    //Now restore the original background playlist title
                    UserDefaults.INSTANCE.setBackgroundMusic(restoreItem);

                    if (musicListener != null) {
                        musicListener.get().setMusicTitle(selectedItem);
                    }
                }

                // Rebinds every row, so the old highlight is cleared and the new one is drawn.
                notifyDataSetChanged();
            }
        });

    }

    class BackgroundViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        TextView title;

        public BackgroundViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            layout = itemView.findViewById(R.id.layout);
        }
    }

    public interface MusicListener {
        void setMusicTitle(String title);

        void setRecyclerPosition(int index);
    }
}
