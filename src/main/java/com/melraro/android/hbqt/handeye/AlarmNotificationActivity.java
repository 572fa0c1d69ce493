/*
 * Shows one camera event as a sentence naming the camera, with a formatted time and an OK button
 * that closes the screen.
 */
package com.melraro.android.hbqt.handeye;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;

/**
 * Shows an event of a camera that no open screen took: what happened, on which camera, and when.
 */
public class AlarmNotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_notification);

        // The extra must be present, since event is used without a null check. Its mTime is in
        // seconds and is multiplied by 1000 below, because DateFormat.format takes milliseconds.
        TSEvent event = getIntent().getParcelableExtra(TheApp.KEY_EVENT);
        // If no known unit has this source ID, the raw ID is shown in place of a name.
        PeerUnit unit = TheApp.findById(event.mSrc.mSrcID);
        String name = unit != null ? unit.getName() : event.mSrc.mSrcID;
        String text;
        if ("E_ST_EmergentAlert".equals(event.mID)) {
            text = getString(R.string.x_controller_alarmed, name);
        } else if ("E_IV_MotionDetected".equals(event.mID)) {
            text = getString(R.string.x_video_motioned, name);
        } else if ("E_ST_WirelessAlarmIn".equals(event.mID)) {
            // The "Name" attribute of the event's description is added, or an empty string when
            // there is no description.
            text = getString(R.string.x_x_alarmed, name, event.mDesc == null ? "" : event.mDesc.getAttribute("Name"));
        } else if ("E_ST_InfraredBodyAlarm".equals(event.mID)) {
            text = getString(R.string.x_x_body, name);
        } else {
            // Any other event ID is shown raw after the camera name.
            text = name + ": " + event.mID;
        }
        ((TextView) findViewById(R.id.alarm_text)).setText(text);
        ((TextView) findViewById(R.id.alarm_time)).setText(DateFormat.format("yyyy-MM-dd HH:mm:ss", event.mTime * 1000));
    }

    public void onOK(View view) {
        finish();
    }
}
