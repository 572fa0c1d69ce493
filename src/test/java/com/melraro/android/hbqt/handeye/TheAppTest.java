/*
 * Tests TheApp's start-up state and how it follows platform events once AppSession has logged in
 * to a Platform opened per test and listed the account's units. Changes made on the platform side,
 * such as adding, sharing or deleting units and pushing alarms, are polled for in TheApp's unit
 * list or in the services and activities started on the Robolectric application. Renaming goes
 * through RenameCameraActivity and is read back from the platform with MCHelper.queryOnePU.
 */
package com.melraro.android.hbqt.handeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.HostClock;
import host.AppSession;
import host.Platform;

@RunWith(RobolectricTestRunner.class)
public class TheAppTest {
    private Platform mPlatform;

    @Before
    public void startPlatform() throws Exception {
        mPlatform = new Platform();
    }

    @After
    public void stopPlatform() throws Exception {
        AppSession.end();
        mPlatform.close();
    }

    /** Logs in as the account of stubs/platform.xml and lists its units, as the login and camera list do. */
    private void loginAndList() throws Exception {
        // 0 is logIn's success result; listing afterwards fills TheApp's unit list, three units
        // for this account.
        assertEquals(0, AppSession.logIn(mPlatform, "13800000001", "123456"));
        AppSession.listUnits();
    }

    @Test
    public void theAppStartsItsHttpClientAndSettings() throws Exception {
        TheApp app = (TheApp) RuntimeEnvironment.getApplication();
        assertNotNull(TheApp.HTTP_CLIENT);
        // The default given is false, so this passes only if start-up stored true under the
        // gesture-hint key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key-ptz-tip-gesture-hint", false));
        assertEquals(app.getString(R.string.alarmer_phone_contacts_name), app.mContactName);
    }

    @Test
    public void platformEventsKeepTheUnitList() throws Exception {
        loginAndList();
        assertEquals(3, TheApp.peerUnitSize());

        // A unit is described by key/value pairs; this one is owned by the account and is expected
        // at index 0, ahead of the three listed units.
        mPlatform.addUnit("PUID", "151000000000000009", "Owner", "13800000001", "Name", "Porch", "OnlineFlag", "1",
                "Type", "WENC", "Audio", "1", "Talk", "0", "PTZ", "0");
        assertTrue(HostClock.runUntil(() -> TheApp.peerUnitSize() == 4, 10000));
        PeerUnit added = TheApp.peerUnitAt(0);
        assertEquals("151000000000000009", added.getPuid());
        assertEquals("Porch", added.getName());
        assertTrue(added.isWENC());
        assertEquals(0, added.getTalk());

        // A unit of another owner reaches the list only after it is shared with the account, and
        // then lands at the end, index 4; its OnlineFlag of 0 reads as offline.
        mPlatform.addUnit("PUID", "151000000000000010", "Owner", "13900000002", "Name", "Barn", "OnlineFlag", "0");
        mPlatform.shareUnit("151000000000000010", "13800000001");
        assertTrue(HostClock.runUntil(() -> TheApp.peerUnitSize() == 5, 10000));
        assertEquals("Barn", TheApp.peerUnitAt(4).getName());
        assertFalse(TheApp.peerUnitAt(4).isOnline());

        // Deleting brings the count back to four, and findById returns null for the removed PUID.
        mPlatform.deleteUnit("151000000000000009");
        assertTrue(HostClock.runUntil(() -> TheApp.peerUnitSize() == 4, 10000));
        assertNull(TheApp.findById("151000000000000009"));
    }

    @Test
    public void anAlarmOfAnOwnCameraShowsItsNameAndOneOfASharedCameraNothing() throws Exception {
        loginAndList();
        // Shop is shared with the account, Front door is its own: Shop's alarm comes first and starts nothing
        mPlatform.pushEvent("E_IV_MotionDetected", mPlatform.unit("151000000000000003"));
        mPlatform.pushEvent("E_IV_MotionDetected", mPlatform.unit("151000000000000001"));
        // Each poll runs at most one started service by building EventHandlerService with its
        // intent and calling handleIntent, and stops once any activity has been started; peek
        // leaves that activity for the next line to take.
        assertTrue(HostClock.runUntil(() -> {
            // the device runs the service the event is handed to
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                Robolectric.buildIntentService(EventHandlerService.class, service).create().handleIntent();
            }
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        }, 10000));
        Intent alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AlarmNotificationActivity a = Robolectric.buildActivity(AlarmNotificationActivity.class, alarm).setup().get();
        // The text names the own camera, so the shared camera's earlier alarm must not have
        // started an activity of its own.
        assertEquals("Front door: motion detected", ((TextView) a.findViewById(R.id.alarm_text)).getText().toString());
    }

    private RenameCameraActivity startRename(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RenameCameraActivity.class)
                .putExtra("extra_camera_puid", "151000000000000001")
                .putExtra("extra_name", "Front door");
        RenameCameraActivity a = Robolectric.buildActivity(RenameCameraActivity.class, intent).setup().get();
        ((EditText) a.findViewById(android.R.id.text1)).setText(name);
        // onOK is called directly with a null view; an empty name is refused at once with a toast,
        // any other name goes to the platform.
        a.onOK(null);
        return a;
    }

    @Test
    public void aRenamedCameraIsRenamedOnThePlatform() throws Exception {
        loginAndList();
        RenameCameraActivity a = startRename("Back door");
        assertTrue(HostClock.runUntil(a::isFinishing, 10000));
        assertEquals(RenameCameraActivity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Back door", shadowOf(a).getResultIntent().getStringExtra(RenameCameraActivity.EXTRA_NEW_NAME));

        // queryOnePU fills the one-element array as an out parameter and returns 0 on success, so
        // the name checked comes from the platform, not from the activity.
        PeerUnit[] out = new PeerUnit[1];
        assertEquals(0, MCHelper.queryOnePU(TheApp.sMc, "151000000000000001", out));
        assertEquals("Back door", out[0].getName());
    }

    @Test
    public void anEmptyNameIsRefusedAndAFailureIsShown() throws Exception {
        // No login happens in this test, so TheApp holds no channel for the second rename below.
        RenameCameraActivity a = startRename("");
        assertEquals(a.getString(R.string.plz_input_camera_name), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // Without a platform channel the rename fails and the screen stays.
        String failed = a.getString(R.string.mdy_camera_name_failed);
        RenameCameraActivity b = startRename("Back door");
        assertTrue(HostClock.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(b.isFinishing());
    }
}
