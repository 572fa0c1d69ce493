/*
 * Runs CheckUpdateIntentService against a local UpdateServer. check() starts the service through
 * startCheckUpdate with a ResultReceiver on the main looper, runs the recorded intent by hand, and
 * polls until an answer arrives. Tests then inspect the result Bundle, the cache keys in the
 * default SharedPreferences, and the static helpers that decide whether an update exists, show the
 * tip dialog, and download and launch the APK. WebHelper.URL1 is static and is pointed at each
 * test's server before the test and cleared after.
 */
package com.melraro.android.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import host.HostClock;
import host.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateIntentServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Half a megabyte, filled with the byte 7 before each test, so the downloaded file can be
     * compared byte for byte.
     */
    private final byte[] mApk = new byte[500 * 1024];
    private UpdateServer mServer;
    /**
     * Overwritten by every answer, including with null, so after check() it always holds the
     * latest result.
     */
    private Bundle mResult;
    private int mResultCode;

    @Before
    public void startServer() throws Exception {
        Arrays.fill(mApk, (byte) 7);
        mServer = new UpdateServer();
        WebHelper.URL1 = mServer.url();
    }

    @After
    public void stopServer() {
        mServer.close();
        WebHelper.URL1 = "";
    }

    /** Starts the check as startCheckUpdate does and waits for the receiver's answer. */
    private void check() {
        // Zeroing the code is what lets the wait notice a new answer; this relies on
        // RESULT_CHECK_NEW_VERSION_DONE being non-zero.
        mResultCode = 0;
        CheckUpdateIntentService.startCheckUpdate(mApp, null, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                mResultCode = resultCode;
                mResult = resultData;
            }
        });
        // startCheckUpdate only records the intent under Robolectric, so the service is built and
        // started from it here.
        Intent started = shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(CheckUpdateIntentService.class, started).create().startCommand(0, 1);
        assertTrue(HostClock.runUntil(() -> mResultCode != 0, 20000));
        // This code is expected even when there is nothing newer; that case is told apart by a
        // null Bundle.
        assertEquals(CheckUpdateIntentService.RESULT_CHECK_NEW_VERSION_DONE, mResultCode);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    @Test
    public void aNewerVersionIsReportedCachedDownloadedAndOfferedForInstall() throws Exception {
        mServer.publish(mApp.getPackageName(), "1.2", "1.0", "Faster video", mApk);
        check();
        assertEquals("1.2", mResult.getString(CheckUpdateIntentService.EXTRA_NEW_VERSION_VERSIONNAME));
        assertEquals("Faster video", mResult.getString(CheckUpdateIntentService.EXTRA_NEW_VERSION_UPDATE_LOG));
        String url = mResult.getString(CheckUpdateIntentService.EXTRA_NEW_VERSION_DOWNLOAD_URL);
        // The download address is cached in preferences together with request version 1.0, which
        // the helpers below read without asking the server again.
        assertEquals(url, prefs().getString(CheckUpdateIntentService.KEY_CACHED_URL, null));
        assertEquals("1.0", prefs().getString(CheckUpdateIntentService.KEY_CACHED_REQUEST_VERSION, null));

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(CheckUpdateIntentService.helperNewVersionAvailable(a));
        CheckUpdateIntentService.helperTipAndUpdate(a);
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        // The tip dialog's message is expected to be "What is new:" followed by the update log on
        // a new line.
        assertEquals("What is new:\nFaster video", ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(HostClock.runUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 20000));
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is expected in the external Downloads folder under the name HandEye_ plus the
        // version name plus .apk.
        File apk = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), "HandEye_1.2.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(mApk, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aServerWithoutANewerVersionReportsNoneAndClearsTheCache() {
        // A cached version is seeded so the test can show that a check against an empty server
        // clears it.
        prefs().edit().putString(CheckUpdateIntentService.KEY_CACHED_VERSION, "1.1").commit();
        check();
        assertNull(mResult);
        assertNull(prefs().getString(CheckUpdateIntentService.KEY_CACHED_VERSION, null));

        // the server's newest is the running version: reported, but nothing to update
        mServer.publish(mApp.getPackageName(), "1.0", "1.0", "", mApk);
        check();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Version 1.0 is reported, but since it equals the running version both helpers answer
        // false.
        assertEquals("1.0", mResult.getString(CheckUpdateIntentService.EXTRA_NEW_VERSION_VERSIONNAME));
        assertFalse(CheckUpdateIntentService.helperNewVersionAvailable(a));
        assertFalse(CheckUpdateIntentService.helperCheckCached(a));

        // versions compare part by part: 1.10 is newer than 1.9
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = "1.9";
        // The app's version is set to 1.9 first. Compared part by part, 1 equals 1 and then 10
        // beats 9; a plain string comparison would put "1.10" below "1.9".
        mServer.publish(mApp.getPackageName(), "1.10", "1.0", "", mApk);
        check();
        assertTrue(CheckUpdateIntentService.helperNewVersionAvailable(a));
    }

    @Test
    public void anUnreachableServerReportsNoneAndAFailedDownloadIsShown() {
        mServer.publish(mApp.getPackageName(), "1.2", "1.0", "", mApk);
        check();
        // The server is closed after a successful check, so the cached download address now points
        // at nothing.
        mServer.close();

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CheckUpdateIntentService.helperDoUpdate(a, null);
        // The download failure is expected to appear as a dialog whose message names the network
        // error.
        assertTrue(HostClock.runUntil(() -> "下载文件未成功（Network error）".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()), 20000));

        // With the server gone, the check is expected to report nothing and drop the cached
        // address.
        check();
        assertNull(mResult);
        assertNull(prefs().getString(CheckUpdateIntentService.KEY_CACHED_URL, null));
    }
}
