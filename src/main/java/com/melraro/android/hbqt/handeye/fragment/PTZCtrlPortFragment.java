/*
 * Portrait PTZ pane that wires the numbered buttons in preset_pos_container. A tap sends
 * MCHelper.movePTZ2Position for the number on the button and locks every preset button for one
 * second. A long press asks for confirmation before sending MCHelper.setPTZPosition for that
 * number. Both commands use the inherited mChannel and mResInfo and are skipped while either is
 * null. initPtzPos runs from onViewCreated, after onCreateView has stored the layout in view.
 */
package com.melraro.android.hbqt.handeye.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.melraro.android.hbqt.handeye.R;
import com.melraro.client.MCHelper;

import javax.xml.parsers.ParserConfigurationException;

public class PTZCtrlPortFragment extends BasePTZCtrlPaneFragment implements View.OnClickListener {

    private Button presetPosMoreBtn;

    public PTZCtrlPortFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_ptz_ctrl_port, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Relies on the view field set by onCreateView, which holds the preset container.
        initPtzPos();
    }

    private void initPtzPos() {
        ViewGroup container = (ViewGroup) view.findViewById(R.id.preset_pos_container);
        presetPosMoreBtn = (Button) view.findViewById(R.id.preset_pos_more);
        // Clicks on the more button go to this fragment's onClick.
        presetPosMoreBtn.setOnClickListener(this);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Button btn = (Button) v;
                // The button text must be a plain integer, for example "3" selects preset 3; other
                // text throws NumberFormatException.
                int pos = Integer.parseInt(btn.getText().toString());
                btn.setEnabled(false);
                //移动云台到预置位
                movePresetPos(pos);

                // Every container child is cast to Button here, so the container must hold only
                // buttons.
                for (int i = 0; i < container.getChildCount(); ++i) {
                    Button p = (Button) container.getChildAt(i);
                    p.setEnabled(false);
                    p.setTextColor(getResources().getColor(R.color.disabled_text));
                }

                // re-enable all preset buttons after one second
                btn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < container.getChildCount(); ++i) {
                            Button p = (Button) container.getChildAt(i);
                            p.setEnabled(true);
                            // Colors come from the button's resources rather than the fragment's,
                            // so the delayed run does not need the fragment still attached a
                            // second later.
                            p.setTextColor(p.getResources().getColor(R.color.holo_blue_light));
                        }
                    }
                }, 1000);
            }
        };

        View.OnLongClickListener longListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //设置预置位
                TextView tv = (TextView) v;
                // Only opens the confirmation dialog; the preset is sent when OK is pressed.
                setPresetPos(Integer.parseInt(tv.getText().toString()));
                return true;
            }
        };

        for (int i = 0; i < container.getChildCount(); ++i) {
            View child = container.getChildAt(i);
            child.setOnClickListener(listener);
            child.setOnLongClickListener(longListener);
        }
    }

    private void setPresetPos(final int i) {

        new AlertDialog.Builder(this.getActivity())
                .setMessage(String.format(getString(R.string.sure_to_set_preset_pos_x), i))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            // setPTZPosition is declared to throw ParserConfigurationException,
                            // which is only logged here.
                            if (mChannel != null && mResInfo != null) {
                                MCHelper.setPTZPosition(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), i);
                            }
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setTitle(R.string.set_preset_pos)
                .show();
    }

    private void movePresetPos(int i) {
        //移动摄像头
        Toast.makeText(getActivity(), String.format(getString(R.string.move_to_position_x), i), Toast.LENGTH_SHORT).show();
        if (mChannel != null && mResInfo != null) {
            MCHelper.movePTZ2Position(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), i);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        int direction = configuration.orientation;
    }

    @Override
    public void onClick(View v) {

    }
}
