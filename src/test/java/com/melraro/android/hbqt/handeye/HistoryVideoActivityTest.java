/*
 * Tests playback of a camera's stored recordings, opening the screen with a ResInfo for the front
 * door unit and waiting until today's three files are listed. showsTheCamera samples the rendered
 * TextureView near the top middle and compares it with a reference color, telling the tests that
 * decoded video is on screen. One test walks the date spinner and the file list; the other sets a
 * privacy password on the platform's unit and answers the screen's request for it.
 */
package com.melraro.android.hbqt.handeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.TextureView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melraro.client.MCHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import host.HostClock;
import host.AppSession;
import host.Platform;

/** Front door's recordings (stubs/platform.xml): yesterday 23:50:00 to 00:00:06, today 00:01-00:05 and 00:20-00:30 (an alarm's). */
@RunWith(RobolectricTestRunner.class)
public class HistoryVideoActivityTest {
    private static final String PUID = "151000000000000001";
    /**
     * Reference ARGB color; only its red, green and blue bytes are compared, each with a tolerance
     * of 40.
     */
    private static final int FRONT_DOOR = 0xFF2E7D32;
    private Platform mPlatform;
    private ActivityController<HistoryVideoActivity> mController;
    private HistoryVideoActivity mActivity;
    private ListView mFiles;

    @Before
    public void login() throws Exception {
        mPlatform = new Platform();
        assertEquals(0, AppSession.logIn(mPlatform, "13800000001", "123456"));
    }

    @After
    public void logout() throws Exception {
        // Torn down before the session ends and the platform closes.
        mController.pause().stop().destroy();
        AppSession.end();
        mPlatform.close();
    }

    /** Opens the recordings of the camera and waits for today's files. */
    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryVideoActivity.class)
                .putExtra("extra-res-info", new MCHelper.ResInfo(PUID, "IV", 0));
        mController = Robolectric.buildActivity(HistoryVideoActivity.class, intent).setup().visible();
        mActivity = mController.get();
        mFiles = mActivity.findViewById(R.id.replay_files);
        // The three are today's two files plus the one that began yesterday at 23:50:00 and ran
        // past midnight.
        assertTrue(HostClock.runUntil(() -> mFiles.getCount() == 3, 20000));
    }

    private boolean showsTheCamera() {
        Bitmap shown = ((TextureView) mActivity.findViewById(R.id.replay_render)).getBitmap();
        // No bitmap yet means nothing has been drawn.
        if (shown == null) {
            return false;
        }
        // Sampled at half width and one eighth height, for example (320, 60) in a 640x480 frame.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 8);
        // Shifts 0, 8 and 16 take the blue, green and red bytes, leaving alpha out; any channel
        // off by more than 40 fails.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((pixel >> shift & 0xff) - (FRONT_DOOR >> shift & 0xff)) > 40) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void theDaysAndTheFilesOfADayAreListedAndTheChosenOnePlays() {
        open();
        Spinner dates = mActivity.findViewById(R.id.replay_dates);
        Calendar day = Calendar.getInstance();
        // Two dates, today first, written by %tF as year-month-day.
        assertEquals(2, dates.getCount());
        assertEquals(String.format("%tF", day), dates.getItemAtPosition(0).toString());
        // Newest first, the alarm's recording too.
        assertTrue(mFiles.getItemAtPosition(0).toString().contains(" 00:20:00-"));
        assertTrue(mFiles.getItemAtPosition(2).toString().contains(" 23:50:00-"));

        // Position 1 is the 00:01 file in the newest-first list, so the play time starts with
        // "00:01:0".
        mFiles.performItemClick(null, 1, 1);
        TextView time = mActivity.findViewById(R.id.replay_time);
        assertTrue(HostClock.runUntil(() -> showsTheCamera() && time.getText().toString().startsWith("00:01:0"), 20000));

        // The second date is yesterday, which holds only the 23:50 file.
        dates.setSelection(1);
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(String.format("%tF", day), dates.getSelectedItem().toString());
        assertTrue(HostClock.runUntil(() -> mFiles.getCount() == 1, 20000));
    }

    @Test
    public void aPrivateCameraAsksForItsPatternThenPlays() {
        // With a privacy password on the unit, playing first asks for it.
        mPlatform.unit(PUID).setAttribute("PrivacyPassword", "14789");
        open();
        mFiles.performItemClick(null, 1, 1);
        ShadowActivity shadow = shadowOf(mActivity);
        assertTrue(HostClock.runUntil(() -> shadow.peekNextStartedActivityForResult() != null, 20000));
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(SecuritySetting.class.getName(), ask.intent.getComponent().getClassName());
        // The pattern screen is started with request code 100.
        assertEquals(100, ask.requestCode);

        // Answering with the same password in "extra-private-password" lets playback go on.
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("extra-private-password", "14789"));
        assertTrue(HostClock.runUntil(this::showsTheCamera, 20000));
    }
}
