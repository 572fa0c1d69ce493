/*
 * Landscape PTZ control pane that only inflates fragment_ptz_ctrl_land into the inherited view
 * field and leaves all other behavior to BasePTZCtrlPaneFragment.
 */
package com.melraro.android.hbqt.handeye.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melraro.android.hbqt.handeye.R;

public class PTZCtrlLandFragment extends BasePTZCtrlPaneFragment {


    public PTZCtrlLandFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_ptz_ctrl_land, container, false);
        return view;
    }


}
