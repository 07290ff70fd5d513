/*
 * Binds a list of AudioTrack items to rows inflated from track_adapter_holder, and each row's
 * height is a fixed share of Globals.viewHeight. setTracks must supply the list before the
 * RecyclerView asks for the item count. Every holder gets the same weak listener reference, so its
 * favorite and play buttons report the row index to one listener.
 */
package com.prirovia.audioengine.Adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.classes.AudioTrack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TrackAdapter extends RecyclerView.Adapter<TrackAdapterHolder> {

    ArrayList<AudioTrack> tracks;
    WeakReference<TrackAdapterHolder.TrackAdapterListener> trackAdapterListenerWeakReference;

    public TrackAdapter(WeakReference<TrackAdapterHolder.TrackAdapterListener> listener) {
        trackAdapterListenerWeakReference = listener;
    }

    /**
     * Keeps the caller's list rather than a copy and sends no change notification.
     */
    public void setTracks(ArrayList<AudioTrack>t) {
        tracks = t;
    }


    @Override
    public int getItemCount() {
        return (tracks.size());
    }

    @NonNull
    @Override
    public TrackAdapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final ConstraintLayout theView = (ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.track_adapter_holder, parent, false);

        // set height of individual row in track selection pager
        int h = (int) (Globals.viewHeight * 0.085);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, h);
        theView.setLayoutParams(lp);
        // The listener removes itself at the first global layout and does nothing else.
        theView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                theView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        TrackAdapterHolder holder = new TrackAdapterHolder(theView);
        // Without this assignment the holder's field stays null, and its button clicks never reach
        // a listener.
        holder.trackAdapterListenerWeakReference = trackAdapterListenerWeakReference;
        return(holder);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackAdapterHolder holder, int position)
    {
        holder.setParameters(tracks.get(position), position);
    }

}
