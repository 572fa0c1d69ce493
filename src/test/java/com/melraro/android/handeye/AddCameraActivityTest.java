/*
 * Drives the add-camera screen in Robolectric against a Platform started and logged into before
 * each test. The helpers set the phone's Wi-Fi state through the connectivity and Wi-Fi shadows,
 * open the screen and pick a way to connect, then move on to the QR code. Each test reads the
 * shown code back with NewCamera.read, may join a camera with NewCamera.join, and waits on
 * HostClock.runUntil for the screen's asynchronous updates. The @After method tears the screen
 * down before it ends the session and closes the platform, and that order is kept on purpose.
 */
package com.melraro.android.handeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;

import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.TheApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.HostClock;
import host.NewCamera;
import host.AppSession;
import host.Platform;

@RunWith(RobolectricTestRunner.class)
public class AddCameraActivityTest {
    /**
     * The account logged into; every decoded code is expected to carry it as its second line.
     */
    private static final String ACCOUNT = "13800000001";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private Platform mPlatform;
    private ActivityController<AddCameraActivity> mScreen;

    @Before
    public void login() throws Exception {
        mPlatform = new Platform();
        // A return of 0 from logIn is taken as success; any other value fails the test before it
        // begins.
        assertEquals(0, AppSession.logIn(mPlatform, ACCOUNT, "123456"));
    }

    @After
    public void logout() throws Exception {
        // The screen listens on the app-wide LocalBroadcastManager until it is destroyed.
        if (mScreen != null) {
            // Runs before AppSession.end and mPlatform.close, in the pause, stop, destroy order an
            // activity's lifecycle requires.
            mScreen.pause().stop().destroy();
        }
        AppSession.end();
        mPlatform.close();
    }

    /** Puts the phone on Wi-Fi with the SSID, another network in reach; or off Wi-Fi for null. */
    private void wifi(String ssid) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no Wi-Fi at all; otherwise a connected TYPE_WIFI
        // network is reported, so the screen sees the phone on Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ssid == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        if (ssid == null) {
            return;
        }
        WifiManager wm = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
        // The connected SSID is listed in double quotes and with the stronger signal, -50 against
        // -60 for "shop"; one test replaces this list to put the SSID out of reach.
        shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance("shop", "02:00:00:00:00:01", "", -60, 2412),
                ShadowScanResult.newInstance("\"" + ssid + "\"", "02:00:00:00:00:02", "", -50, 2437)));
    }

    /** Opens the screen as the camera list's connect button does and picks the way to connect. */
    private AddCameraActivity start(int way) {
        // setup() takes the screen through create, start, resume and visible, so its buttons can
        // be clicked at once.
        mScreen = Robolectric.buildActivity(AddCameraActivity.class, new Intent(mApp, AddCameraActivity.class)).setup();
        AddCameraActivity a = mScreen.get();
        // The begin button comes first and opens the choice of way; the way button, such as
        // add_camera_1_by_wifi or add_camera_1_by_cable, is clicked second.
        a.findViewById(R.id.add_camera_0_begin).performClick();
        a.findViewById(way).performClick();
        return a;
    }

    /** Goes on to the QR code and returns it as the screen shows it. */
    private static Bitmap showCode(Activity a) {
        a.findViewById(R.id.add_camera_2_next_btn).performClick();
        View code = a.findViewById(R.id.qr_code_container);
        // The code appears only after background work, so the helper polls with a limit of 15000
        // and fails if the container never becomes visible.
        assertTrue(HostClock.runUntil(() -> code.getVisibility() == View.VISIBLE, 15000));
        // The bitmap is taken from the ImageView's drawable, so what is decoded is exactly what
        // the screen shows.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.ic_qr_code)).getDrawable()).getBitmap();
    }

    @Test
    public void theCameraReadsTheShownCodeAndIsAddedToTheAccount() throws Exception {
        wifi("home");
        AddCameraActivity a = start(R.id.add_camera_1_by_wifi);
        TextView ssid = a.findViewById(R.id.ap_list_spinner);
        // The spinner is filled asynchronously; the password is typed only after it shows the
        // connected "home".
        assertTrue(HostClock.runUntil(() -> "home".equals(ssid.getText().toString()), 10000));
        ((EditText) a.findViewById(R.id.add_camera_2_ssid_pwd)).setText("secret12");
        String code = NewCamera.read(showCode(a));
        // The code is newline-separated: a leading 0 for the Wi-Fi way, the account, the SSID and
        // the password, each ended by a newline.
        assertEquals("0\n" + ACCOUNT + "\nhome\nsecret12\n", code);

        a.findViewById(R.id.add_camera_3_done).performClick();
        TextView button = a.findViewById(R.id.wait_camera_online_time_desc);
        // While waiting for the camera, the wait button's text includes 120.
        assertTrue(button.getText().toString().contains("120"));
        // The camera joins with the code read from the screen, a new puid and the name "Porch".
        NewCamera.join(mPlatform, code, "151000000000000009", "Porch");
        assertTrue(HostClock.runUntil(() -> a.getString(R.string.done).equals(button.getText().toString()), 10000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_camera_status_success).getVisibility());
        // The joined camera becomes the account's first unit, read back through
        // TheApp.peerUnitAt(0).
        assertEquals("Porch", TheApp.peerUnitAt(0).getName());
        // Once the button reads done, clicking it finishes the screen.
        button.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aNetworkOutOfReachGivesWayToTheShownOneInTheCode() throws Exception {
        wifi("home");
        WifiManager wm = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // Only "shop" is left in the scan list, so the connected "home" is no longer in reach.
        shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance("shop", "02:00:00:00:00:01", "", -60, 2412)));
        AddCameraActivity a = start(R.id.add_camera_1_by_wifi);
        TextView ssid = a.findViewById(R.id.ap_list_spinner);
        // The spinner settles on "shop", the one network in reach, and the code carries it in
        // place of "home".
        assertTrue(HostClock.runUntil(() -> "shop".equals(ssid.getText().toString()), 10000));
        ((EditText) a.findViewById(R.id.add_camera_2_ssid_pwd)).setText("secret12");
        assertEquals("0\n" + ACCOUNT + "\nshop\nsecret12\n", NewCamera.read(showCode(a)));
    }

    @Test
    public void withoutWifiTheNameIsTypedAndAShortPasswordIsRefused() {
        // With no active network the screen shows a field to type the name in, not the spinner.
        wifi(null);
        AddCameraActivity a = start(R.id.add_camera_1_by_wifi);
        EditText name = a.findViewById(R.id.ap_edit_text);
        assertTrue(HostClock.runUntil(() -> name.getVisibility() == View.VISIBLE, 10000));
        a.findViewById(R.id.add_camera_2_next_btn).performClick();
        // Next with an empty name shows the input_wifi toast and goes no further.
        assertEquals(a.getString(R.string.input_wifi), ShadowToast.getTextOfLatestToast());

        name.setText("home");
        EditText pwd = a.findViewById(R.id.add_camera_2_ssid_pwd);
        // Seven characters is refused with the pwd_incorrect error on the field, while the
        // eight-character "secret12" in the other tests passes.
        pwd.setText("1234567");
        a.findViewById(R.id.add_camera_2_next_btn).performClick();
        assertEquals(a.getString(R.string.pwd_incorrect), pwd.getError().toString());
        // Child 2 is the page with the password field; still showing it proves the next step was
        // not taken.
        assertEquals(2, ((ViewAnimator) a.findViewById(R.id.add_camera_action_container)).getDisplayedChild());
    }

    @Test
    public void noCameraWithinTheWaitOffersToStartAgain() throws Exception {
        // The wait is cut short the way the code allows: its waiting thread is interrupted.
        List<Thread> workers = new CopyOnWriteArrayList<>();
        // Each AsyncTask gets its own new thread, recorded in workers, so the test can reach the
        // thread that waits for the camera.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread t = new Thread(r);
            workers.add(t);
            t.start();
        });
        AddCameraActivity a = start(R.id.add_camera_1_by_cable);
        // The cable way gives a shorter code: a leading 1 and the account, with no network or
        // password.
        assertEquals("1\n" + ACCOUNT + "\n", NewCamera.read(showCode(a)));
        a.findViewById(R.id.add_camera_3_done).performClick();
        // The last thread started is the one the done click began; interrupting it ends the wait
        // at once instead of after the full time.
        workers.get(workers.size() - 1).interrupt();

        assertTrue(HostClock.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog reports the problem, and the wait button now reads retry.
        assertEquals(a.getString(R.string.problem_occurs_during_add_camera), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(a.getString(R.string.retry), ((TextView) a.findViewById(R.id.wait_camera_online_time_desc)).getText().toString());
        // Confirming the dialog brings the pages back to child 0, the start.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewAnimator pages = a.findViewById(R.id.add_camera_action_container);
        assertTrue(HostClock.runUntil(() -> pages.getDisplayedChild() == 0, 10000));
    }
}
