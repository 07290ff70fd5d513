package com.prirovia.audioengine.Adapters;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.classes.AudioTrack;

import java.lang.ref.WeakReference;

/**
 * One track row with a title, a favorite or lock icon, and play and favorite buttons that report
 * idx to the listener.
 */
public class TrackAdapterHolder extends RecyclerView.ViewHolder {
    View parent;
    TextView trackTitle;
    ImageView favoriteImage;
    Typeface typeface;
    int idx;

    WeakReference<TrackAdapterListener> trackAdapterListenerWeakReference;

    /**
     * True only when the app sets an unlocked count (Globals.unlocked greater than 0) and the
     * purchase flag has not been stored as unlocked.
     */
    boolean needToCheckLock()
    {
        //only check for locked state if app uses that feature
        if (Globals.unlocked > 0 && !UserDefaults.INSTANCE.getUnlocked()) {
            //if the track index is gtr. than unlocked then that indicates track is locked
            //and has a locked icon instead of a favorite icon
            return (true);
        } else {
            return (false);
        }
    }

    public TrackAdapterHolder(@NonNull View itemView) {
        super(itemView);
        parent = itemView;

        trackTitle = itemView.findViewById(R.id.trackTitle);
        typeface = trackTitle.getTypeface();
        favoriteImage = itemView.findViewById(R.id.favoriteImage);
        favoriteImage.setScaleType(ImageView.ScaleType.FIT_XY);
        Button favoriteButton = itemView.findViewById(R.id.favoriteButton);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the reference is checked, so a listener that has been garbage collected
                // causes a NullPointerException.
                if (trackAdapterListenerWeakReference != null)
                    trackAdapterListenerWeakReference.get().onFavorite(idx);
            }
        });
        Button playButton = itemView.findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trackAdapterListenerWeakReference != null)
                    trackAdapterListenerWeakReference.get().onPlay(idx);

            }
        });
    }

    /**
     * idx must be updated on every bind because holders are recycled and the click handlers read
     * it.
     */
    public void setParameters(AudioTrack track, int index) {

        // adjust text size for trackTitle label
        int textSize = (int)(Globals.viewHeight *
                        0.085F *
                        0.33F);
        trackTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        idx = index;
        if (track.selected) {
            trackTitle.setTypeface(typeface, Typeface.BOLD);
        } else {
            trackTitle.setTypeface(typeface, Typeface.NORMAL);
        }

        trackTitle.setText(track.displayTitle);

        //favoriteImage or favoriteLocked image determined by index of track position and unlocked state of inapp purchase
        if ( needToCheckLock() ) { //test if track position is greater than unlocked index

            // need to consider if the feature is locked or unlocked
            if (index >= Globals.unlocked) {
                favoriteImage.setImageDrawable(Globals.favoriteLocked);
            } else {
                if (track.favorite) {
                    favoriteImage.setImageDrawable(Globals.favoriteOn);
                } else {
                    favoriteImage.setImageDrawable(Globals.favoriteOff);
                }
            }
        } else {
            //or just display the favorite status (if any)
            if (track.favorite) {
                favoriteImage.setImageDrawable(Globals.favoriteOn);
            } else {
                favoriteImage.setImageDrawable(Globals.favoriteOff);
            }
        }

    }

    public interface TrackAdapterListener {
        void onFavorite(int index);

        void onPlay(int index);
    }
}
