/*
 * Base for the app's full-screen fragments. It keeps each instance across configuration changes
 * and stores the attached Activity in a field. It can also build a margined container with a
 * gradient background inside a given parent.
 */
package com.prirovia.audioengine.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;

public class BaseFragment extends Fragment {

    public String TAG = "BaseFragment";
    RelativeLayout container;
    Activity  activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so fields set in subclasses outlive the view being rebuilt on
        // rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base, container, false);
        return view;
    }

    /**
     * Size, margins and colours all come from Globals, so those must be set before this runs. The
     * new layout is kept in the container field as well as added to parent and returned. Equal
     * side margins on left and right and the same top value on top and bottom centre it inside the
     * parent.
     */
    protected RelativeLayout createContainer(RelativeLayout parent) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Globals.viewWidth, Globals.viewHeight);
        layoutParams.setMargins(Globals.sideMargin, Globals.topMargin, Globals.sideMargin, Globals.topMargin);
        container = new RelativeLayout(Globals.applicationContext);

        int colors[] = {
                Globals.backgroundTopColor,
                Globals.backgroundBottomColor};

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        container.setBackground(gd);

        parent.addView(container, layoutParams);
        return container;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored so subclasses can reach the Activity without calling getActivity.
        this.activity = activity;
    }


}
