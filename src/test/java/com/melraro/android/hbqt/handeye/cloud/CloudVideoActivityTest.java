/*
 * Opens CloudVideoActivity for the first listed unit with the extras the camera list passes, after
 * logging in to a Platform opened per test, and waits for the pause button before any test runs.
 * Tests read the screen: the colour of the shown video frame, the time line drawn into a bitmap
 * and sampled at pixel offsets from its centre pointer, the play-time text and toasts. Touch
 * events, a date picked in the dialog and a configuration change drive the player; afterwards the
 * activity is finished, the session ended and the platform closed.
 */
package com.melraro.android.hbqt.handeye.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.TheApp;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.media.widget.TimeLineView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import host.HostClock;
import host.AppSession;
import host.Platform;

/** Front door's recordings (stubs/platform.xml): yesterday 23:50:00 to 00:00:06, today 00:01-00:05 and 00:20-00:30. */
@RunWith(RobolectricTestRunner.class)
public class CloudVideoActivityTest {
    /**
     * FRONT_DOOR is compared with a tolerance against the video frame, while SPAN must match a
     * drawn time-line pixel exactly.
     */
    private static final int FRONT_DOOR = 0xFF2E7D32, SPAN = 0xFF12B0F9;
    private Platform mPlatform;
    private CloudVideoActivity mActivity;
    private ActivityController<CloudVideoActivity> mController;

    @Before
    public void startAsTheCameraListDoes() throws Exception {
        mPlatform = new Platform();
        assertEquals(0, AppSession.logIn(mPlatform, "13800000001", "123456"));
        PeerUnit unit = AppSession.listUnits().get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudVideoActivity.class)
                .putExtra("key_camera_name", unit.getName())
                .putExtra("key_camera", new MCHelper.ResInfo(unit.getPuid(), "IV", unit.getResIdx()))
                .putExtra("key_fixed_address", TheApp.sFixAddress ? TheApp.sAddress : null)
                .putExtra("key_nat_ip", unit.getExtra().getString("F_ST_NATExternalIP"))
                .putExtra("key_nat_port", unit.getExtra().getInt("F_ST_NATExternalPort", 0));
        mController = Robolectric.buildActivity(CloudVideoActivity.class, intent).setup();
        mActivity = mController.get();
        // A visible pause button is taken as the player having started, which every test builds
        // on.
        assertTrue(HostClock.runUntil(() -> mActivity.findViewById(R.id.ib_pause_btn).getVisibility() == View.VISIBLE, 20000));
    }

    @After
    public void stop() throws Exception {
        mActivity.finish();
        AppSession.end();
        mPlatform.close();
    }

    private static boolean near(int pixel, int color) {
        // Compares the three low bytes at shifts 0, 8 and 16 and ignores alpha; a pixel counts as
        // near when each byte differs by at most 40, so 0xFF3A7D32 against 0xFF2E7D32 passes with
        // a difference of 12 in the top byte of the three.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((pixel >> shift & 0xff) - (color >> shift & 0xff)) > 40) {
                return false;
            }
        }
        return true;
    }

    private boolean showsTheCamera() {
        Bitmap shown = ((TextureView) mActivity.findViewById(R.id.tv_video_display)).getBitmap();
        // Samples the middle column one eighth down the frame; a null bitmap means nothing is
        // shown yet.
        return shown != null && near(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 8), FRONT_DOOR);
    }

    /** Whether the time line shows a span at these distances (px) right of its pointer. */
    private boolean[] spansAt(int... offsets) {
        View line = mActivity.findViewById(R.id.time_line);
        // Draws the view into an ARGB_8888 bitmap and reads the row 4 px above its bottom, offset
        // from the horizontal centre where the pointer sits; a negative offset looks left of it.
        Bitmap bitmap = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(bitmap));
        boolean[] spans = new boolean[offsets.length];
        for (int i = 0; i < offsets.length; i++) {
            spans[i] = bitmap.getPixel(line.getWidth() / 2 + offsets[i], line.getHeight() - 4) == SPAN;
        }
        return spans;
    }

    private String playTime() {
        return ((TextView) mActivity.findViewById(R.id.tv_play_time)).getText().toString();
    }

    @Test
    public void theDaysRecordingsShowAsSpansAndPlayFromMidnightOneAfterAnother() {
        // 30 s a pixel: 00:01-00:05 lies 2-10 px right of the pointer, 00:20-00:30 40-60 px.
        assertEquals("[true, false, true]", Arrays.toString(spansAt(6, 25, 50)));
        assertTrue(HostClock.runUntil(this::showsTheCamera, 20000));
        // Playing starts at the day's first moment, inside yesterday's recording that runs to
        // 00:00:06, so the time reads between 00:00:00 and 00:00:06.
        assertTrue(HostClock.runUntil(() -> playTime().matches("00:00:0[0-6]"), 10000));

        String next = mActivity.getString(R.string.play_next_record);
        // When that piece ends the activity toasts that it plays the next record and moves on to
        // 00:01, with the camera still shown.
        assertTrue(HostClock.runUntil(() -> next.equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(HostClock.runUntil(() -> playTime().startsWith("00:01:0"), 20000));
        assertTrue(showsTheCamera());
    }

    @Test
    public void draggingTheTimeLineSeeksToTheRecordingUnderThePointer() {
        TimeLineView line = mActivity.findViewById(R.id.time_line);
        long t = SystemClock.uptimeMillis();
        float y = line.getHeight() - 10;
        // Moving 48 px to the left at 30 s a pixel moves the time about 1440 s, so from near
        // midnight the pointer ends around 00:24, inside the 00:20-00:30 recording; the bounds
        // below are in seconds.
        line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, y, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 176, y, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 152, y, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 152, y, 0));
        int dropped = line.getSecond();
        assertTrue(dropped > 20 * 60 && dropped < 30 * 60);

        // For 1440 s this gives "00:24:", the prefix the play time must reach.
        String from = String.format("%02d:%02d:", dropped / 3600, dropped / 60 % 60);
        assertTrue(HostClock.runUntil(() -> playTime().startsWith(from) && showsTheCamera(), 20000));
    }

    @Test
    public void aDoubleTapOnTheTimeLineZoomsInAroundThePointer() {
        TimeLineView line = mActivity.findViewById(R.id.time_line);
        int second = line.getSecond();
        long t = SystemClock.uptimeMillis();
        float x = line.getWidth() / 2f, y = line.getHeight() - 10;
        // Two taps 100 ms apart at the pointer, each lasting 50 ms, make the double tap.
        for (long at : new long[]{0, 100}) {
            line.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at, MotionEvent.ACTION_DOWN, x, y, 0));
            line.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // 15 s a pixel: 00:01-00:05 lies 4-20 px right of the pointer, 00:20-00:30 80-120 px.
        assertEquals("[true, false, true]", Arrays.toString(spansAt(12, 50, 100)));
        // Zooming keeps the second under the pointer within 15 s, one pixel at the new scale.
        assertTrue(Math.abs(line.getSecond() - second) <= 15);
    }

    @Test
    @Config(qualifiers = "land")
    public void openedInLandscapeThePlayerKeepsItsSizeWhenTurnedUpright() {
        View player = mActivity.findViewById(R.id.vp_video_player);
        // The height set while opened in landscape is read from the layout params and compared
        // after the switch to portrait.
        int height = player.getLayoutParams().height;
        RuntimeEnvironment.setQualifiers("port");
        mController.configurationChange();
        assertEquals(height, player.getLayoutParams().height);
    }

    @Test
    public void aDayWithoutRecordingsShowsNoRecordFile() {
        mActivity.findViewById(R.id.rl_choose_date).performClick();
        // Robolectric's showDialog asks only onCreateDialog(int); a device asks onCreateDialog(int, Bundle), as here.
        assertEquals(Integer.valueOf(0), shadowOf(mActivity).getLastShownDialogId());
        // onCreateDialog(0, null) is called by hand to get the date picker the activity would
        // build on a device.
        DatePickerDialog dialog = (DatePickerDialog) mActivity.onCreateDialog(0, null);
        dialog.show();
        Calendar day = Calendar.getInstance();
        // Two days back lies before both recorded days, so the search for that day should find
        // nothing.
        day.add(Calendar.DAY_OF_MONTH, -2);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String none = mActivity.getString(R.string.no_record_file);
        assertTrue(HostClock.runUntil(() -> none.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // %tF formats the chosen day as year-month-day, the form the date label is expected to
        // show.
        assertEquals(String.format("%tF", day), ((TextView) mActivity.findViewById(R.id.tv_date)).getText().toString());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ib_play_btn).getVisibility());
        // No span appears left or right of the pointer at any of the sampled offsets.
        assertEquals("[false, false, false]", Arrays.toString(spansAt(-5, 6, 50)));
    }
}
