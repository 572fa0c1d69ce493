/*
 * Turns touches on a PTZCtrlView and two zoom buttons into PTZ command strings sent through
 * MCHelper.turnPTZ to the channel and resource stored by setChannel. A press or a new direction
 * sends a start command, and a release, cancel or touch end sends the matching stop command. Every
 * listener reads mChannel and mResInfo when the event arrives, so setChannel may run before or
 * after the view is created. Until both are set, gestures send nothing.
 */
package com.melraro.android.hbqt.handeye.fragment;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.view.PTZCtrlView;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;

public class BasePTZCtrlPaneFragment extends Fragment implements com.melraro.android.hbqt.handeye.view.PTZCtrlView.OnDirectionChangedListener
        , PTZCtrlView.OnTouchEndListener {

    private ImageButton imageButtonZoomIn;
    private ImageButton imageButtonZoomOut;
    private PTZCtrlView ptzCtrlView;
    protected View view;
    protected TSChannel mChannel;
    protected MCHelper.ResInfo mResInfo;

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        imageButtonZoomIn = view.findViewById(R.id.zoom_in);
        imageButtonZoomOut = view.findViewById(R.id.zoom_out);
        ptzCtrlView = view.findViewById(R.id.pcv_ctrl);

        // Registers this fragment for both callbacks, so direction changes and the end of a touch
        // on the pad reach onDirectionChanged and onTouchEnd below.
        ptzCtrlView.setDirectionChangedListener(BasePTZCtrlPaneFragment.this);
        ptzCtrlView.setTouchEndListener(this);


        // Pressing starts zooming out. Release or cancel sends the stop, so zooming also halts
        // when the gesture is taken from the button. Returning false leaves the event unconsumed,
        // so the button still gets its normal touch handling.
        imageButtonZoomOut.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (null != mChannel && null != mResInfo) {
                        MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_ZoomOutPicture");
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (null != mChannel && null != mResInfo) {
                        MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopPictureZoom");
                    }
                }

                return false;
            }
        });


        // Mirrors the zoom-out handler with the zoom-in start command and shares the same stop
        // command.
        imageButtonZoomIn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (null != mChannel && null != mResInfo) {
                        MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_ZoomInPicture");
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (null != mChannel && null != mResInfo) {
                        MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopPictureZoom");
                    }
                }

                return false;
            }
        });

    }

    /**
     * Both values are read only when events arrive, so replacing them redirects later commands to
     * the new channel and resource.
     */
    public void setChannel(TSChannel channel, MCHelper.ResInfo resInfo) {
        this.mChannel = channel;
        this.mResInfo = resInfo;
    }

    @Override
    public void onDirectionChanged(PTZCtrlView.OnDirectionChangedListener.Direction direction) {
        // Each of the four directions maps to one start-turn command. Any other direction leaves
        // cmnId null, and that null is passed to turnPTZ unchanged.
        String cmnId = null;
        if (PTZCtrlView.OnDirectionChangedListener.Direction.UP == direction) {
            cmnId = "C_PTZ_StartTurnUp";
        } else if (PTZCtrlView.OnDirectionChangedListener.Direction.DOWN == direction) {
            cmnId = "C_PTZ_StartTurnDown";
        } else if (PTZCtrlView.OnDirectionChangedListener.Direction.LEFT == direction) {
            cmnId = "C_PTZ_StartTurnLeft";
        } else if (PTZCtrlView.OnDirectionChangedListener.Direction.RIGHT == direction) {
            cmnId = "C_PTZ_StartTurnRight";
        }


        if (null != mChannel && null != mResInfo) {
            MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), cmnId);
        }
    }

    @Override
    public void onTouchEnd() {
        // One stop command ends turning in any direction, since the pad reports only that the
        // touch ended.
        String cmdId = "C_PTZ_StopTurn";
        if (null != mChannel && null != mResInfo) {
            MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), cmdId);
        }
    }
}
