/*
 * Robolectric tests that open the live view of a camera unit, act on its controls, and check the
 * effects. login() grants storage and microphone permissions and signs in to a fresh Platform
 * before each test. open() builds the activity from a queried unit, and openShowing() also waits
 * on HostClock until the render shows a known colour. Assertions read back the Platform's unit
 * element attributes, files under TheApp.sRoot, shadowed audio, or the activity's preferences.
 * logout() destroys any activity still held, ends the session, then closes the platform.
 */
package com.melraro.android.hbqt.handeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.va.TSTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.IntStream;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import host.HostClock;
import host.AppSession;
import host.Platform;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    /**
     * Fresh per test; its unit elements and heardFrames() report what the app sent to each unit.
     */
    private Platform mPlatform;
    /**
     * Set by open(); a test that destroys the activity itself must null this so logout() does not
     * destroy it twice.
     */
    private ActivityController<aHandEyeLiveVideoActivity> mController;

    @Before
    public void login() throws Exception {
        mPlatform = new Platform();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // A nonzero return fails the test before any activity is built.
        assertEquals(0, AppSession.logIn(mPlatform, "13800000001", "123456"));
    }

    @After
    public void logout() throws Exception {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        AppSession.end();
        mPlatform.close();
    }

    /** Opens the live view of a unit as the camera list does. */
    private aHandEyeLiveVideoActivity open(String puid) throws Exception {
        PeerUnit[] unit = new PeerUnit[1];
        // The one-element array serves as an out parameter that queryOnePU fills; 0 means the unit
        // was found.
        assertEquals(0, MCHelper.queryOnePU(TheApp.sMc, puid, unit));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), aHandEyeLiveVideoActivity.class)
                .putExtra("extra_input_video", unit[0])
                .putExtra("key-fixed-address", (String) null)
                .putExtra("key-nat-ip", "")
                .putExtra("key-nat-port", 0);
        // setup() runs create, start and resume, and visible() attaches the window so views are
        // laid out and can report sizes and bitmaps.
        mController = Robolectric.buildActivity(aHandEyeLiveVideoActivity.class, intent).setup().visible();
        return mController.get();
    }

    /**
     * Samples pixel (4, 4) of the current frame and returns 0 while there is no bitmap, so a wait
     * for an opaque colour cannot match early.
     */
    private static int centerPixel(TextureView view) {
        Bitmap shown = view.getBitmap();
        return shown == null ? 0 : shown.getPixel(4, 4);
    }

    /**
     * Compares the blue, green and red bytes (shifts 0, 8, 16) and ignores alpha, each within 7;
     * for example 0xff2f7c2d against 0xff307a2e differs by 1, 2 and 1 and passes.
     */
    private static void assertNear(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 8);
        }
    }

    private aHandEyeLiveVideoActivity openShowing(String puid, int color) throws Exception {
        aHandEyeLiveVideoActivity a = open(puid);
        TextureView render = a.findViewById(R.id.live_video_render);
        // Polls for up to 15000 ms of HostClock time for an exact match and fails the test if it
        // never comes.
        assertTrue(HostClock.runUntil(() -> centerPixel(render) == color, 15000));
        return a;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time 0 and the current uptime serve for every action, and the event is recycled
        // once dispatched.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void theCamerasPictureIsShownAndItsSoundSwitchesOnAndOff() throws Exception {
        // A one-element array so the listener lambda can add up the bytes handed to any
        // AudioTrack.
        int[] played = {0};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);
        aHandEyeLiveVideoActivity a = openShowing("151000000000000001", 0xff2f7c2d);
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());

        View sound = a.findViewById(R.id.live_video_bar_enable_audio);
        sound.performClick();
        // The preference key is the prefix plus the unit id, so the sound state is kept per
        // camera.
        assertTrue(a.getPreferences(0).getBoolean("audio_state_pressed151000000000000001", false));
        assertTrue(IntStream.of(sound.getDrawableState()).anyMatch(s -> s == android.R.attr.state_pressed));
        int before = played[0];
        // More than 4000 bytes must play after the count taken at switch-on.
        assertTrue(HostClock.runUntil(() -> played[0] > before + 4000, 10000));

        sound.performClick();
        assertFalse(a.getPreferences(0).getBoolean("audio_state_pressed151000000000000001", true));
        assertFalse(IntStream.of(sound.getDrawableState()).anyMatch(s -> s == android.R.attr.state_pressed));
        // 500 ms lets any audio already queued finish; after that, a further 1000 ms must add
        // nothing.
        HostClock.runUntil(() -> false, 500);
        int silent = played[0];
        HostClock.runUntil(() -> false, 1000);
        assertEquals(silent, played[0]);
    }

    @Test
    public void fullScreenTurnsTheScreenAndShowsTheLandscapePanes() throws Exception {
        aHandEyeLiveVideoActivity a = openShowing("151000000000000001", 0xff2f7c2d);
        shadowOf(a).clickMenuItem(R.id.action_full_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // Requesting landscape does not change the configuration here, so the test sets the
        // qualifier and delivers the change itself to load the landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ptz_land_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.talk_land_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.live_video_toolbar).getVisibility());
    }

    @Test
    public void snapshotsAndRecordingsAreSavedForTheCamera() throws Exception {
        aHandEyeLiveVideoActivity a = openShowing("151000000000000001", 0xff2f7c2d);
        File snapshots = new File(TheApp.sRoot, "151000000000000001/Snapshot");
        a.findViewById(R.id.live_video_bar_take_picture).performClick();
        // Exactly one non-empty file must appear, so the directory has to hold no earlier
        // snapshot.
        assertTrue(HostClock.runUntil(() -> snapshots.list() != null && snapshots.list().length == 1
                && new File(snapshots, snapshots.list()[0]).length() > 0, 10000));
        Bitmap picture = BitmapFactory.decodeFile(snapshots.listFiles()[0].getPath());
        assertNear(0xff2f7c2d, picture.getPixel(2, 2));

        File records = new File(TheApp.sRoot, "151000000000000001/Record");
        View record = a.findViewById(R.id.live_video_bar_record);
        record.performClick();
        // About 2500 ms of recording between the start and stop clicks.
        HostClock.runUntil(() -> false, 2500);
        record.performClick();
        File[] mp4 = records.listFiles();
        assertEquals(1, mp4.length);
        assertTrue(mp4[0].getName().endsWith(".mp4"));
        // ISO-8859-1 maps each byte to one char, so the box names can be searched as text; "ftyp"
        // and "avc1" mark an MP4 file with H.264 video.
        String head = new String(Files.readAllBytes(mp4[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(head.contains("ftyp") && head.contains("avc1"));
    }

    @Test
    public void aSnapshotAskedForBeforeThePictureShowsIsTakenFromTheFirstFrame() throws Exception {
        File snapshots = new File(TheApp.sRoot, "151000000000000001/Snapshot");
        // Cleared first so that the later count of one is this test's file alone.
        deleteFilesIn(snapshots);
        aHandEyeLiveVideoActivity a = open("151000000000000001");
        TSTextureView render = a.findViewById(R.id.live_video_render);
        View take = a.findViewById(R.id.live_video_bar_take_picture);
        // Each poll clicks take-picture while the video width is still 0, so requests arrive
        // before any frame; yet only one file may appear afterwards.
        assertTrue(HostClock.runUntil(() -> {
            if (render.getVideoWidth() == 0) {
                take.performClick();
            }
            return render.getVideoWidth() > 0;
        }, 15000));
        assertTrue(HostClock.runUntil(() -> snapshots.list() != null && snapshots.list().length == 1, 10000));
        deleteFilesIn(snapshots);
    }

    private static void deleteFilesIn(File dir) {
        File[] files = dir.listFiles();
        // A missing directory gives a null array, which the loop condition turns into no work.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    @Test
    public void theJoystickZoomAndPresetsTurnTheCamera() throws Exception {
        aHandEyeLiveVideoActivity a = openShowing("151000000000000001", 0xff2f7c2d);
        ViewPager pager = a.findViewById(R.id.live_video_bottom_panel_container);
        // Moves to the second page without smooth scrolling, so the switch is immediate.
        pager.setCurrentItem(1, false);
        // The port pane of the pager; the landscape pane holds the same views.
        View port = a.getSupportFragmentManager().findFragmentById(R.id.ptz_fragment).getView();
        View pad = port.findViewById(R.id.pcv_ctrl);
        // The pad has no size until layout runs, and the touch points are derived from its size.
        assertTrue(HostClock.runUntil(() -> pad.getWidth() > 0, 5000));
        float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
        touch(pad, MotionEvent.ACTION_DOWN, cx, cy);
        // Drags up from the centre by a sixth, then a third, of the height and holds 1000 ms; an
        // upward drag must leave a negative Tilt.
        touch(pad, MotionEvent.ACTION_MOVE, cx, cy - pad.getHeight() / 6f);
        touch(pad, MotionEvent.ACTION_MOVE, cx, cy - pad.getHeight() / 3f);
        HostClock.runUntil(() -> false, 1000);
        touch(pad, MotionEvent.ACTION_UP, cx, cy - pad.getHeight() / 3f);
        Element unit = mPlatform.unit("151000000000000001");
        assertTrue(HostClock.runUntil(() -> unit.getAttribute("Tilt").startsWith("-"), 5000));
        // A tap on the knob lets go of it: a later drag beside the knob turns nothing.
        touch(pad, MotionEvent.ACTION_DOWN, cx, cy);
        touch(pad, MotionEvent.ACTION_UP, cx, cy);
        HostClock.runUntil(() -> false, 500);
        String tilt = unit.getAttribute("Tilt");
        touch(pad, MotionEvent.ACTION_DOWN, 2, 2);
        touch(pad, MotionEvent.ACTION_MOVE, cx, pad.getHeight() - 2);
        HostClock.runUntil(() -> false, 1000);
        touch(pad, MotionEvent.ACTION_UP, cx, pad.getHeight() - 2);
        // runUntil returns false when the condition stays false until the timeout, so Tilt must
        // stay unchanged for the whole second.
        assertFalse(HostClock.runUntil(() -> !tilt.equals(unit.getAttribute("Tilt")), 1000));

        View zoomIn = port.findViewById(R.id.zoom_in);
        // Holds zoom-in for 1200 ms; the unit's Zoom must then read "1".
        touch(zoomIn, MotionEvent.ACTION_DOWN, 1, 1);
        HostClock.runUntil(() -> false, 1200);
        touch(zoomIn, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(HostClock.runUntil(() -> "1".equals(unit.getAttribute("Zoom")), 5000));

        ViewGroup presets = port.findViewById(R.id.preset_pos_container);
        // A long click on the second preset opens a dialog; confirming it stores Preset2 on the
        // unit, so child index 1 maps to Preset2.
        presets.getChildAt(1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(HostClock.runUntil(() -> unit.hasAttribute("Preset2"), 5000));
        // Resetting Tilt to 0 means the negative Tilt seen next can only come from moving to the
        // saved preset.
        unit.setAttribute("Tilt", "0");
        presets.getChildAt(1).performClick();
        assertTrue(HostClock.runUntil(() -> unit.getAttribute("Tilt").startsWith("-"), 5000));
        // While the move runs, the other preset buttons are disabled.
        assertFalse(presets.getChildAt(0).isEnabled());

        // Leaving within that second: the buttons come back after the pane is gone.
        mController.pause().stop().destroy();
        // Already destroyed here, so logout() must skip it.
        mController = null;
        HostClock.runUntil(() -> false, 1500);
        // 1500 ms later the first button is enabled again, although its activity is gone.
        assertTrue(presets.getChildAt(0).isEnabled());
    }

    @Test
    public void holdingTheTalkButtonSendsTheMicrophoneToTheCamera() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (4000 * Math.sin(i / 3.0));
                }
                return sizeInShorts;
            }
        });
        aHandEyeLiveVideoActivity a = openShowing("151000000000000001", 0xff2f7c2d);
        View talk = a.findViewById(R.id.live_video_btn_press_talk);
        touch(talk, MotionEvent.ACTION_DOWN, 5, 5);
        // More than five talk frames must reach the unit while the button is held.
        assertTrue(HostClock.runUntil(() -> mPlatform.heardFrames("151000000000000001") > 5, 15000));
        touch(talk, MotionEvent.ACTION_UP, 5, 5);
        // 500 ms lets frames already sent arrive; after that, the count must not grow for a
        // further 1000 ms.
        HostClock.runUntil(() -> false, 500);
        int heard = mPlatform.heardFrames("151000000000000001");
        HostClock.runUntil(() -> false, 1000);
        assertEquals(heard, mPlatform.heardFrames("151000000000000001"));
    }

    @Test
    public void theStreamCanBeSwitched() throws Exception {
        aHandEyeLiveVideoActivity a = openShowing("151000000000000001", 0xff2f7c2d);
        TextView streamType = a.findViewById(R.id.live_video_bar_current_stream_type);
        // The stream label stays hidden until it becomes visible, and then it must show stream 0.
        assertTrue(HostClock.runUntil(() -> streamType.getVisibility() == View.VISIBLE, 5000));
        assertEquals(a.getString(R.string.stream0_desc), streamType.getText().toString());
        streamType.performClick();
        // The stream choices appear in a popup window, and stream_1 is taken from its content
        // view.
        View other = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.stream_1);
        other.performClick();
        Element unit = mPlatform.unit("151000000000000001");
        // The unit's Streaming attribute must turn to "1", and the label must then follow it.
        assertTrue(HostClock.runUntil(() -> "1".equals(unit.getAttribute("Streaming")), 10000));
        assertEquals(a.getString(R.string.stream1_desc), streamType.getText().toString());
    }

    @Test
    public void aPrivateCameraAsksForItsPatternThenPlays() throws Exception {
        // This unit makes the live view start SecuritySetting for a result instead of playing at
        // once.
        aHandEyeLiveVideoActivity a = open("151000000000000003");
        assertTrue(HostClock.runUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 15000));
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SecuritySetting.class.getName(), ask.getComponent().getClassName());

        SecuritySetting s = Robolectric.buildActivity(SecuritySetting.class, ask).setup().visible().get();
        View pattern = s.findViewById(R.id.security_setting_pattern);
        // The pattern is a 3 by 3 grid of cells a third of the width wide; moves go to the centres
        // of (column, row) (0,0), (0,1), (0,2), (1,2), (2,2), which, counted 1 to 9 row by row,
        // gives cells 1, 4, 7, 8, 9 and so "14789".
        float cell = pattern.getWidth() / 3f;
        int[][] points = {{0, 0}, {0, 1}, {0, 2}, {1, 2}, {2, 2}};
        touch(pattern, MotionEvent.ACTION_DOWN, cell / 2, cell / 2);
        for (int[] p : points) {
            touch(pattern, MotionEvent.ACTION_MOVE, (p[0] + 0.5f) * cell, (p[1] + 0.5f) * cell);
        }
        touch(pattern, MotionEvent.ACTION_UP, 2.5f * cell, 2.5f * cell);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent answer = shadowOf(s).getResultIntent();
        assertEquals("14789", answer.getStringExtra("extra-private-password"));

        // Hands the pattern's result back to the waiting live view, which then has to play.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, answer);
        TextureView render = a.findViewById(R.id.live_video_render);
        // Passes on either of two exact reds, or on any pixel whose red byte is above 0xb0.
        assertTrue(HostClock.runUntil(() -> centerPixel(render) == 0xffc62828 || centerPixel(render) == 0xffc52828
                || (centerPixel(render) >> 16 & 0xff) > 0xb0, 15000));
        // The live view must report RESULT_PERMISSION_GRANTED and pass the same password on in its
        // own result.
        assertEquals(aHandEyeLiveVideoActivity.RESULT_PERMISSION_GRANTED, shadowOf(a).getResultCode());
        assertEquals("14789", shadowOf(a).getResultIntent().getStringExtra("extra-private-password"));
    }
}
