/*
 * Tests the unit details screen against a Platform whose account is logged into and whose units
 * are listed before each test. open rebuilds the PeerUnit from a Parcel and hands it over as
 * "key_camera"; the tests then press controls and wait with HostClock.runUntil until the
 * platform's unit attributes, the returned PeerUnit or MCHelper queries show the change. Covered
 * are the guard switch and volume, the guard timer round trip through GuardTimerActivity, deleting
 * a unit and a firmware update.
 */
package com.melraro.android.hbqt.handeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melraro.client.MCHelper;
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

import host.HostClock;
import host.AppSession;
import host.Platform;

@RunWith(RobolectricTestRunner.class)
public class CameraInfoActivityTest {
    /**
     * GARAGE is the unit deleted; after that a query of the account expects two units.
     */
    private static final String FRONT_DOOR = "151000000000000001", GARAGE = "151000000000000002";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private Platform mPlatform;

    /** Logs in and lists the units, as the login and the camera list do. */
    @Before
    public void loginAndList() throws Exception {
        mPlatform = new Platform();
        assertEquals(0, AppSession.logIn(mPlatform, "13800000001", "123456"));
        AppSession.listUnits();
    }

    @After
    public void logout() throws Exception {
        AppSession.end();
        mPlatform.close();
    }

    /** Opens a unit's details as the camera list does; the unit crosses to the screen in a parcel. */
    private CameraInfoActivity open(String puid) {
        // The unit comes from the list TheApp holds after the @Before listing, and initPeerUnitEx
        // runs on it before it is written.
        PeerUnit unit = TheApp.findById(puid);
        TheApp.initPeerUnitEx(mApp, unit);
        Parcel p = Parcel.obtain();
        unit.writeToParcel(p, 0);
        // The Parcel is rewound to position 0 so createFromParcel reads the written data from its
        // start.
        p.setDataPosition(0);
        Intent intent = new Intent(mApp, CameraInfoActivity.class).putExtra("key_camera", PeerUnit.CREATOR.createFromParcel(p));
        // Recycled only once createFromParcel has finished reading it.
        p.recycle();
        return Robolectric.buildActivity(CameraInfoActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // Waits up to 5000 for any AlertDialog and presses its positive button, failing if none
        // appears.
        assertTrue(HostClock.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsTheUnitAndSendsItsChanges() {
        CameraInfoActivity a = open(FRONT_DOOR);
        String details = text(a, R.id.camera_info_details);
        // Only the start and the ":9100\nOnline" ending are compared, leaving the NAT host between
        // them unchecked.
        assertTrue(details, details.startsWith("Front door\nID: " + FRONT_DOOR + "\nModel: HE-C2, hardware 1.0, firmware 2.1.0\nNAT address: "));
        assertTrue(details, details.endsWith(":9100\nOnline"));
        assertEquals(a.getString(R.string.new_firmware_x, "2.2.0"), text(a, R.id.camera_info_firmware));
        assertEquals(80, ((SeekBar) a.findViewById(R.id.camera_info_volume)).getProgress());

        // The guard starts on; one click turns it off, which reaches the platform as EnableGuard
        // "0".
        a.findViewById(R.id.camera_info_guard).performClick();
        assertTrue(HostClock.runUntil(() -> "0".equals(mPlatform.unit(FRONT_DOOR).getAttribute("EnableGuard")), 10000));
        SeekBar volume = a.findViewById(R.id.camera_info_volume);
        volume.setProgress(30);
        // onStopTrackingTouch is called by hand, as the end of a drag would, because setProgress
        // does not end a touch.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertTrue(HostClock.runUntil(() -> "30".equals(mPlatform.unit(FRONT_DOOR).getAttribute("OutputVolume")), 10000));
        // The result's PeerUnit is fetched once and then polled until its extras show the volume
        // 30.
        PeerUnit returned = shadowOf(a).getResultIntent().getParcelableExtra("key_camera");
        assertTrue(HostClock.runUntil(() -> returned.getExtra().getInt(TheApp.F_OA_OutputVolume) == 30, 10000));

        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
        // Home finishes with RESULT_OK; the default true in the next check makes a missing guard
        // key fail.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertFalse(returned.getExtra().getBoolean(TheApp.F_ST_EnableGuard, true));
    }

    @Test
    public void theGuardScheduleEditedInTheTimerReachesTheCamera() {
        // EnableClock counts seconds of the day: 22 * 3600 = 79200, which the timer shows as
        // "22:00".
        mPlatform.unit(FRONT_DOOR).setAttribute("EnableClock", String.valueOf(22 * 3600));
        // Weekday has seven characters; clicking weekday6 turns on the last one, giving "0111111".
        mPlatform.unit(FRONT_DOOR).setAttribute("Weekday", "0111110");
        CameraInfoActivity a = open(FRONT_DOOR);
        a.findViewById(R.id.camera_info_guard_timer).performClick();
        assertTrue(HostClock.runUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 10000));
        // The intent the info screen started for a result is handed to a GuardTimerActivity built
        // by hand.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;

        GuardTimerActivity timer = Robolectric.buildActivity(GuardTimerActivity.class, started).setup().get();
        assertEquals("22:00", text(timer, R.id.enableclock_time));
        timer.findViewById(R.id.weekday6).performClick();
        shadowOf(timer).clickMenuItem(R.id.action_save);
        // The timer's result is fed back to the info screen as the system would after the timer
        // finished.
        shadowOf(a).receiveResult(started, shadowOf(timer).getResultCode(), shadowOf(timer).getResultIntent());

        assertTrue(HostClock.runUntil(() -> "0111111".equals(mPlatform.unit(FRONT_DOOR).getAttribute("Weekday")), 10000));
        // The untouched enable time is sent back unchanged.
        assertEquals(String.valueOf(22 * 3600), mPlatform.unit(FRONT_DOOR).getAttribute("EnableClock"));
        assertTrue(HostClock.runUntil(() -> a.getString(R.string.guard_timer_sent).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void aDeletedCameraLeavesThePlatform() throws Exception {
        CameraInfoActivity a = open(GARAGE);
        a.findViewById(R.id.camera_info_delete).performClick();
        confirm();
        assertTrue(HostClock.runUntil(a::isFinishing, 10000));
        // Deletion finishes with RESULT_DELETED and the unit is gone from the platform.
        assertEquals(CameraInfoActivity.RESULT_DELETED, shadowOf(a).getResultCode());
        assertNull(mPlatform.unit(GARAGE));
        PeerUnit[] units = new PeerUnit[10];
        // count carries the array's room of 10 in and is expected to come back as the 2 units
        // left.
        int[] count = {10};
        assertEquals(0, MCHelper.queryPUIDSets(TheApp.sMc, null, 0, count, units));
        assertEquals(2, count[0]);
    }

    @Test
    public void aFirmwareUpdateBringsTheCameraToTheNewVersion() throws Exception {
        CameraInfoActivity a = open(FRONT_DOOR);
        a.findViewById(R.id.camera_info_update).performClick();
        confirm();
        // The firmware line reads up to date once the update completes; the button is then GONE
        // and a fresh query reports 2.2.0, the version announced earlier.
        assertTrue(HostClock.runUntil(() -> a.getString(R.string.firmware_up_to_date).equals(text(a, R.id.camera_info_firmware)), 10000));
        assertEquals(View.GONE, a.findViewById(R.id.camera_info_update).getVisibility());
        PeerUnit[] out = new PeerUnit[1];
        assertEquals(0, MCHelper.queryOnePU(TheApp.sMc, FRONT_DOOR, out));
        assertEquals("2.2.0", out[0].getSoftwareVersion());
    }
}
