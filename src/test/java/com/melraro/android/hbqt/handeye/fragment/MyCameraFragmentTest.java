/*
 * Drives MainActivity under Robolectric against a local Platform and AccountServer to check the
 * camera list as a user sees it. Each test logs in through open, which builds the activity only
 * after the login succeeds. Because rows, thumbnails and guard text fill in asynchronously, each
 * test polls with HostClock.runUntil for a list state before clicking views and checking started
 * activities, toasts, dialogs or platform unit attributes. The state shared across tests is
 * WebHelper.sServer, TheApp's session and units, and the platform's unit data. start sets it up
 * before each test and stop takes it down afterwards. The Front door camera is found by name in
 * the UI and by PUID 151000000000000001 on the platform.
 */
package com.melraro.android.hbqt.handeye.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.android.handeye.AddCameraActivity;
import com.melraro.android.hbqt.handeye.CameraInfoActivity;
import com.melraro.android.hbqt.handeye.EventHandlerService;
import com.melraro.android.hbqt.handeye.LocalFileActivity;
import com.melraro.android.hbqt.handeye.MainActivity;
import com.melraro.android.hbqt.handeye.QRCodeGeneraterActivity;
import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.RenameCameraActivity;
import com.melraro.android.hbqt.handeye.TheApp;
import com.melraro.android.hbqt.handeye.WebViewActivity;
import com.melraro.android.hbqt.handeye.aHandEyeLiveVideoActivity;
import com.melraro.android.hbqt.handeye.cloud.CloudVideoActivity;
import com.melraro.android.hbqt.handeye.web.WebHelper;
import com.melraro.android.update.CheckUpdateIntentService;
import com.melraro.channel.TSChannel;
import com.melraro.client.PeerUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import host.AccountServer;
import host.HostClock;
import host.NewCamera;
import host.AppSession;
import host.Platform;
import host.UpdateServer;

/** The camera list as the app shows it: logged in, MainActivity hosting MyCameraFragment. */
@RunWith(RobolectricTestRunner.class)
public class MyCameraFragmentTest {
    /**
     * Rebuilt for every test. It serves both the login and the units, and tests change its unit
     * attributes to mimic changes made on the device side.
     */
    private Platform mPlatform;
    private AccountServer mAccounts;
    /**
     * Set only by open, so every view helper below needs open to have run first.
     */
    private MainActivity mMain;

    @Before
    public void start() throws Exception {
        mPlatform = new Platform();
        mAccounts = new AccountServer(mPlatform);
        // WebHelper.sServer is static, so it must point at this test's server before MainActivity
        // is built, or the app's web calls would go elsewhere.
        WebHelper.sServer = mAccounts.url();
    }

    @After
    public void stop() throws Exception {
        // The session is ended first, logging out over TheApp.sMc and clearing the units, while
        // the platform it talks to is still open; this keeps static app state from leaking into
        // the next test.
        AppSession.end();
        mAccounts.close();
        mPlatform.close();
    }

    private ListView list() {
        // Looked up afresh on every call rather than cached, so it always reads the current
        // activity's list.
        return mMain.findViewById(android.R.id.list);
    }

    private void open(String user, String password) throws Exception {
        // A login code of 0 means success; the assertion fails the test before any activity exists
        // if the login is refused.
        assertEquals(0, AppSession.logIn(mPlatform, user, password));
        // setup() takes the activity through create, start and resume, so the fragment starts its
        // unit query with a live session.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The row that shows the camera of that name, once its extras are in (null till then). */
    private View row(String name) {
        // Only attached child views are scanned, not adapter items, so a unit whose row is not
        // laid out is not found.
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            TextView label = row.findViewById(R.id.camera_item_camera_name);
            // A name match alone is not enough: the guard text must also be non-empty, so a row
            // that is drawn but not yet filled reads as not ready and callers keep polling.
            if (name.equals(label.getText().toString()) && row.findViewById(R.id.alarm_guard_info) != null
                    && ((TextView) row.findViewById(R.id.alarm_guard_info)).getText().length() > 0) {
                return row;
            }
        }
        return null;
    }

    private String guardOf(String name) {
        View row = row(name);
        // An empty string instead of null lets polling comparisons such as " armed".equals(...)
        // simply fail until the row is ready, instead of throwing.
        return row == null ? "" : ((TextView) row.findViewById(R.id.alarm_guard_info)).getText().toString();
    }

    private String started(View click) {
        click.performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so successive calls
        // see each started screen in turn; if the click started nothing, intent is null and the
        // next line throws.
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    @Test
    public void theListShowsEachCameraWithStatusThumbnailAndGuardAndOpensItsScreens() throws Exception {
        // The test expects this account to hold three units: Front door first and an offline
        // Garage third.
        open("13800000001", "123456");
        // Row text, guard info and thumbnail arrive separately, so all three are waited for
        // together; the thumbnail counts as loaded once the view's background is a BitmapDrawable.
        assertTrue(HostClock.runUntil(() -> list().getChildCount() == 3 && row("Front door") != null
                && row("Front door").findViewById(R.id.camera_item_camera).getBackground() instanceof BitmapDrawable, 20000));
        assertEquals(" armed", guardOf("Front door"));
        assertEquals("Front door", ((PeerUnit) list().getItemAtPosition(0)).getName());
        assertEquals("Garage", ((PeerUnit) list().getItemAtPosition(2)).getName());
        // Taking child 2 as adapter position 2 relies on all three rows being laid out from the
        // top.
        View garage = list().getChildAt(2);
        // The offline camera's name is disabled, and tapping its thumbnail is expected to show a
        // toast rather than start the live view.
        assertFalse(garage.findViewById(R.id.camera_item_camera_name).isEnabled());
        garage.findViewById(R.id.camera_item_camera).performClick();
        assertEquals(mMain.getString(R.string.device_is_not_online), ShadowToast.getTextOfLatestToast());

        View front = row("Front door");
        assertTrue(front.findViewById(R.id.camera_item_camera_name).isEnabled());
        // Each click consumes one started intent, so the five checks each see only the screen
        // their own button opened.
        assertEquals(aHandEyeLiveVideoActivity.class.getName(), started(front.findViewById(R.id.camera_item_camera)));
        assertEquals(CloudVideoActivity.class.getName(), started(front.findViewById(R.id.camera_item_history_record)));
        assertEquals(LocalFileActivity.class.getName(), started(front.findViewById(R.id.camera_item_local_record)));
        assertEquals(CameraInfoActivity.class.getName(), started(front.findViewById(R.id.camera_item_more)));
        assertEquals(RenameCameraActivity.class.getName(), started(front.findViewById(R.id.camera_item_camera_name)));
    }

    @Test
    public void aPullOnTheListRenewsEachCamera() throws Exception {
        open("13800000001", "123456");
        assertTrue(HostClock.runUntil(() -> " armed".equals(guardOf("Front door")), 20000));
        // The guard is switched off on the platform only after the list has shown it armed, so a
        // disarmed row can only come from a renewed query.
        mPlatform.unit("151000000000000001").setAttribute("EnableGuard", "0");

        ListView list = list();
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // The touch starts in the horizontal middle of the list, 10 pixels below its top edge, in
        // window coordinates.
        float x = at[0] + list.getWidth() / 2f, y = at[1] + 10;
        long down = SystemClock.uptimeMillis();
        // Step 0 is DOWN, steps 1–10 are MOVE and step 11 is UP. Each step lowers y by a twentieth
        // of the list height, capped at step 10, so the drag covers half the list. For a list 800
        // high, y goes from top+10 to top+410 in 40-pixel steps, and UP repeats the last position.
        for (int step = 0; step <= 11; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            mMain.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x,
                    y + Math.min(step, 10) * list.getHeight() / 20f, 0));
            // The main looper is idled after each event so the list handles one motion before the
            // next one arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(HostClock.runUntil(() -> " disarmed".equals(guardOf("Front door")), 20000));
        // After the refresh there are still three units: the renewed query is expected to replace
        // the entries, not add to them.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void anEmptyAccountOffersToBuyOrConnectACamera() throws Exception {
        // Creates an account the test expects to hold no cameras, so the list is empty.
        mPlatform.setAccount("13700000003", "111111");
        open("13700000003", "111111");
        // The buy container is looked up once, before it is shown, so it must already be in the
        // layout while hidden.
        View buy = mMain.findViewById(R.id.buy_container);
        assertTrue(HostClock.runUntil(() -> buy.getVisibility() == View.VISIBLE, 20000));
        assertEquals(WebViewActivity.class.getName(), started(mMain.findViewById(R.id.btn_buy)));
        assertEquals(AddCameraActivity.class.getName(), started(mMain.findViewById(R.id.btn_connect)));
    }

    /** Runs the update check that the main screen started, till the service has done. */
    private void runUpdateCheck(Intent started) {
        // Robolectric only records startService calls, so the service is built from the recorded
        // intent and given start command flags 0 and start id 1 to make it actually run.
        Service service = Robolectric.buildService(CheckUpdateIntentService.class, started).create().startCommand(0, 1).get();
        assertTrue(HostClock.runUntil(() -> shadowOf(service).isStoppedBySelf(), 20000));
    }

    @Test
    public void aNewerReleaseBringsUpTheUpdatePromptWhoseDownloadStarts() throws Exception {
        UpdateServer updates = new UpdateServer();
        // URL1 is static; the finally block clears it so later tests do not reach this closed
        // server.
        com.melraro.android.update.WebHelper.URL1 = updates.url();
        try {
            String app = RuntimeEnvironment.getApplication().getPackageName();
            // The published newest version equals the app's running 1.0, so the first check must
            // bring up no prompt.
            updates.publish(app, "1.0", "1.0", "", new byte[1024]);
            open("13800000001", "123456");
            // The intent the main screen sent at startup is kept and replayed for the second
            // check, after 1.2 is published.
            Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            runUpdateCheck(check);
            assertNull(ShadowDialog.getLatestDialog());

            updates.publish(app, "1.2", "1.0", "Faster video", new byte[1024]);
            runUpdateCheck(check);
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The installer is started only after the download, so the test polls for it instead
            // of checking straight after the click.
            assertTrue(HostClock.runUntil(() -> shadowOf(mMain).peekNextStartedActivity() != null, 20000));
            assertEquals("application/vnd.android.package-archive", shadowOf(mMain).getNextStartedActivity().getType());
        } finally {
            updates.close();
            com.melraro.android.update.WebHelper.URL1 = "";
        }
    }

    @Test
    public void theGuardButtonArmsAndDisarmsACamera() throws Exception {
        open("13800000001", "123456");
        assertTrue(HostClock.runUntil(() -> " armed".equals(guardOf("Front door")), 20000));
        // Two separate buttons are used: camera_item_alarm_guard disarms an armed camera and
        // camera_item_alarm_guard2 rearms it. Each result is checked in the toast, the platform
        // attribute and the row text.
        row("Front door").findViewById(R.id.camera_item_alarm_guard).performClick();
        assertTrue(HostClock.runUntil(() -> "Front door disarmed".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals("0", mPlatform.unit("151000000000000001").getAttribute("EnableGuard"));
        assertEquals(" disarmed", guardOf("Front door"));

        row("Front door").findViewById(R.id.camera_item_alarm_guard2).performClick();
        assertTrue(HostClock.runUntil(() -> "Front door armed".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals("1", mPlatform.unit("151000000000000001").getAttribute("EnableGuard"));
        assertEquals(" armed", guardOf("Front door"));
    }

    @Test
    public void unitEventsRedrawTheListAndALostConnectionIsRebuilt() throws Exception {
        open("13800000001", "123456");
        assertTrue(HostClock.runUntil(() -> row("Front door") != null, 20000));
        // The unit is marked offline on the platform before its event is pushed, so the app reads
        // a state that matches the event.
        mPlatform.unit("151000000000000001").setAttribute("OnlineFlag", "0");
        mPlatform.pushEvent("E_PU_Offline", mPlatform.unit("151000000000000001"));
        assertTrue(HostClock.runUntil(() -> {
            // the device runs the service the event is handed to
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && EventHandlerService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(EventHandlerService.class, started).create().handleIntent();
            }
            // Row 0 is Front door, as the first test shows, so its name becoming disabled marks
            // the unit as shown offline.
            return !list().getChildAt(0).findViewById(R.id.camera_item_camera_name).isEnabled();
        }, 20000));

        // The old channel is kept so the test can prove a new one was built after the sessions are
        // dropped, rather than the old one reused.
        TSChannel before = TheApp.sMc;
        mPlatform.dropSessions();
        assertTrue(HostClock.runUntil(() -> mMain.getString(R.string.connection_lost).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(HostClock.runUntil(() -> TheApp.sMc != null, 20000));
        assertNotSame(before, TheApp.sMc);
        // The rebuilt connection is expected to keep all three units in the list.
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void theMenuOpensTheAddCameraDialog() throws Exception {
        open("13800000001", "123456");
        shadowOf(mMain).clickMenuItem(R.id.action_add_camera);
        // Idling the looper lets the menu action commit the dialog fragment before it is looked up
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DialogFragment dialog = (android.app.DialogFragment) mMain.getFragmentManager().findFragmentByTag("config-camera");
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.config_camera_by_cable).performClick();
        // The cable option starts its screen for a result, so the test waits for that request and
        // not for a plain start.
        assertTrue(HostClock.runUntil(() -> shadowOf(mMain).peekNextStartedActivityForResult() != null, 20000));
        Intent qr = shadowOf(mMain).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeGeneraterActivity.class.getName(), qr.getComponent().getClassName());
        QRCodeGeneraterActivity code = Robolectric.buildActivity(QRCodeGeneraterActivity.class, qr).setup().get();
        // The QR bitmap on the built screen is read back and compared with the content the test
        // expects it to encode.
        assertEquals("heheheheeh", NewCamera.read(((BitmapDrawable) ((ImageView) code.findViewById(R.id.ic_qr_code)).getDrawable()).getBitmap()));
        code.onBackPressed();

        // The result code the QR screen set on back press is fed back to MainActivity as its
        // returned result, and the dialog's fourth step is then expected to show the cancel text.
        shadowOf(mMain).receiveResult(qr, shadowOf(code).getResultCode(), null);
        TextView desc = dialog.getView().findViewById(R.id.config_camera_progress_four_desc);
        assertTrue(HostClock.runUntil(() -> mMain.getString(R.string.add_camera_canceled).equals(desc.getText().toString()), 20000));
    }

    @Test
    public void aRenameOrADeleteReturnedByTheCameraScreensShowsInTheList() throws Exception {
        open("13800000001", "123456");
        assertTrue(HostClock.runUntil(() -> row("Front door") != null, 20000));
        row("Front door").findViewById(R.id.camera_item_camera_name).performClick();
        // The rename screen's answer is faked as RESULT_OK with the new name in extra_new_name,
        // and the row is then expected to show under that name.
        shadowOf(mMain).receiveResult(shadowOf(mMain).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("extra_new_name", "Porch"));
        assertTrue(HostClock.runUntil(() -> row("Porch") != null, 20000));

        row("Porch").findViewById(R.id.camera_item_more).performClick();
        // Result code 7 from the camera info screen is expected to remove the unit from both the
        // list (three down to two) and TheApp.
        shadowOf(mMain).receiveResult(shadowOf(mMain).getNextStartedActivity(), 7, null);
        assertTrue(HostClock.runUntil(() -> list().getAdapter().getCount() == 2, 20000));
        assertEquals(null, TheApp.findPeerUnit("151000000000000001"));
    }
}
