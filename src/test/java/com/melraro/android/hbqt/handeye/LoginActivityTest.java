/*
 * Drives LoginActivity through Robolectric against a Platform opened for each test, filling the
 * address, port, account and password fields and calling onLogin directly. A good login is checked
 * by the MainActivity start, TheApp's shared fields and the saved port; a failed one by the latest
 * toast and a TheApp.sMc that stays null. Each test ends by ending AppSession and closing the
 * platform, so one test's session does not carry into the next.
 */
package com.melraro.android.hbqt.handeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.melraro.channel.MCS;
import com.melraro.common.DisplayFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import host.HostClock;
import host.AppSession;
import host.Platform;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Platform mPlatform;
    private LoginActivity mLogin;

    @Before
    public void start() throws Exception {
        mPlatform = new Platform();
        mLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        AppSession.end();
        mPlatform.close();
    }

    /**
     * Fills all four fields from the platform's host, the given port and a fixed account, then
     * calls onLogin with a null view as a button tap would; the outcome arrives later and the
     * callers poll for it.
     */
    private void login(int port, String password) {
        ((EditText) mLogin.findViewById(R.id.login_address)).setText(mPlatform.host());
        ((EditText) mLogin.findViewById(R.id.login_port)).setText(String.valueOf(port));
        ((EditText) mLogin.findViewById(R.id.login_user)).setText("13800000001");
        ((EditText) mLogin.findViewById(R.id.login_pwd)).setText(password);
        mLogin.onLogin(null);
    }

    @Test
    public void aGoodLoginKeepsThePlatformAndOpensTheCameraList() {
        login(mPlatform.port(), "123456");
        // HostClock.runUntil polls the condition for up to 20000 ms; the activity finishing marks
        // the end of a good login.
        assertTrue(HostClock.runUntil(mLogin::isFinishing, 20000));
        assertEquals(MainActivity.class.getName(), shadowOf(mLogin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TheApp.sMc instanceof MCS);
        assertEquals("13800000001", TheApp.sEP);
        assertEquals(mPlatform.port(), TheApp.getPreferences().getInt(TheApp.KEY_PORT, 0));

        // the next start fills in the platform and the account
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A second activity built in the same test reads what the first login stored, so the
        // address and the account come back already filled in.
        assertEquals(mPlatform.host(), ((EditText) again.findViewById(R.id.login_address)).getText().toString());
        assertEquals("13800000001", ((EditText) again.findViewById(R.id.login_user)).getText().toString());
    }

    @Test
    public void aWrongPasswordOrADeadAddressShowsTheError() throws Exception {
        login(mPlatform.port(), "000000");
        // The expected text is DisplayFilter's translation of -3011, compared with the latest
        // toast.
        assertTrue(HostClock.runUntil(() -> DisplayFilter.translate(-3011).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertNull(TheApp.sMc);

        int closed;
        // Binding port 0 takes a free port, and closing the socket at once leaves that port with
        // no listener, so the login below cannot connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        login(closed, "123456");
        assertTrue(HostClock.runUntil(() -> DisplayFilter.translate(MCS.E_UNREACHABLE).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertNull(TheApp.sMc);
    }

    @Test
    public void aNewAccountComesBackFromRegistration() {
        mLogin.onRegister(null);
        Intent register = shadowOf(mLogin).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // receiveResult hands RegisterActivity's OK result back with its two extras, which the
        // login screen copies into the user and password fields.
        shadowOf(mLogin).receiveResult(register, Activity.RESULT_OK, new Intent()
                .putExtra("com.android.mycamera.LoginActivity.EMAIL", "13700000003")
                .putExtra("com.android.mycamera.LoginActivity.PASSWORD", "777777"));
        assertEquals("13700000003", ((EditText) mLogin.findViewById(R.id.login_user)).getText().toString());
        assertEquals("777777", ((EditText) mLogin.findViewById(R.id.login_pwd)).getText().toString());
    }
}
