/*
 * Exercises RegisterActivity's SMS-code registration against a Platform and an AccountServer built
 * on it, whose URL is stored in WebHelper.sServer before each test. Helpers type into fields, walk
 * to the code page with the right or a wrong code, and poll for an AlertDialog with a given
 * message. A finished registration is checked by logging in through AppSession with the new
 * password.
 */
package com.melraro.android.hbqt.handeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melraro.android.hbqt.handeye.web.WebHelper;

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
import host.AppSession;
import host.Platform;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private Platform mPlatform;
    private AccountServer mAccounts;

    @Before
    public void startServers() throws Exception {
        mPlatform = new Platform();
        mAccounts = new AccountServer(mPlatform);
        WebHelper.sServer = mAccounts.url();
    }

    @After
    public void stopServers() throws Exception {
        mAccounts.close();
        mPlatform.close();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Asks for a code for the phone and types the one the SMS would bring. */
    private RegisterActivity startWithCode(String phone, boolean rightCode) {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)).setup().get();
        type(a, R.id.verify_code_0_phone, phone);
        a.findViewById(R.id.verify_code_0_next).performClick();
        // Both conditions must hold before going on: the server must have a code for this phone to
        // type, and the ViewAnimator must show child 1, the code page, before onVerifyCodeGotten
        // runs.
        assertTrue(HostClock.runUntil(() -> mAccounts.lastCode(phone) != null
                && ((android.widget.ViewAnimator) a.findViewById(R.id.animator_root)).getDisplayedChild() == 1, 10000));
        // With rightCode false the literal "x" is typed, so the code check fails later on the
        // server side.
        type(a, R.id.verification_code_code, rightCode ? mAccounts.lastCode(phone) : "x");
        a.onVerifyCodeGotten(null);
        return a;
    }

    private static AlertDialog awaitDialog(String message) {
        // Polls up to 10000 ms for the latest dialog to be a showing AlertDialog whose
        // android.R.id.message text equals the message; a dialog with another text, such as the
        // one before it, keeps the wait going.
        assertTrue(HostClock.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((Dialog) ShadowDialog.getLatestDialog()).isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()), 10000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the login's result code, 0 on success as the tests assert, and ends the session at
     * once so nothing stays logged in after the check.
     */
    private int login(String phone, String password) throws Exception {
        int ret = AppSession.logIn(mPlatform, phone, password);
        AppSession.end();
        return ret;
    }

    @Test
    public void aNewPhoneRegistersWithItsSmsCodeAndLogsIn() throws Exception {
        RegisterActivity a = startWithCode("13700000003", true);
        type(a, R.id.register_pwd, "secret1");
        type(a, R.id.register_verify_pwd, "secret1");
        a.onRegisterUser(null);
        // After the success dialog's positive button the activity is expected to finish with
        // RESULT_OK and hand back the phone and password under the LoginActivity extra keys.
        awaitDialog(a.getString(R.string.registered_success)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(HostClock.runUntil(a::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("13700000003", result.getStringExtra("com.android.mycamera.LoginActivity.EMAIL"));
        assertEquals("secret1", result.getStringExtra("com.android.mycamera.LoginActivity.PASSWORD"));
        assertEquals(0, login("13700000003", "secret1"));
    }

    @Test
    public void aRegisteredPhoneMaySetANewPassword() throws Exception {
        // 13800000001 already has an account on the platform, so registering it shows the
        // already-registered dialog first and, once that is confirmed, the password-changed
        // dialog.
        RegisterActivity a = startWithCode("13800000001", true);
        type(a, R.id.register_pwd, "newpass");
        type(a, R.id.register_verify_pwd, "newpass");
        a.onRegisterUser(null);
        awaitDialog(a.getString(R.string.account_is_registered_already)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog(a.getString(R.string.pwd_is_changed_to_new)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(HostClock.runUntil(a::isFinishing, 10000));
        assertEquals(0, login("13800000001", "newpass"));
    }

    @Test
    public void backOnTheCodePageLeavesTheCodeToBeAskedForAgain() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)).setup().get();
        type(a, R.id.verify_code_0_phone, "13700000005");
        a.findViewById(R.id.verify_code_0_next).performClick();
        EditText code = a.findViewById(R.id.verification_code_code);
        // The hint is read once it is set by the first code request; back returns to the phone
        // page and the two clicks ask again, so a changed hint shows that a second request was
        // made.
        assertTrue(HostClock.runUntil(() -> code.getHint() != null, 10000));
        String first = code.getHint().toString();
        a.onBackPressed();
        a.findViewById(R.id.verify_code_requested).performClick();
        a.findViewById(R.id.verify_code_fetch_time_desc).performClick();
        assertTrue(HostClock.runUntil(() -> !first.equals(code.getHint().toString()), 10000));
    }

    @Test
    public void passwordsAndCodesAreChecked() {
        RegisterActivity a = startWithCode("13700000004", false);
        // Five characters set the length error on the password field; the next try is long enough
        // but differs in the last digit, so the error moves to the confirming field.
        type(a, R.id.register_pwd, "12345");
        a.onRegisterUser(null);
        assertEquals(a.getString(R.string.pwd_should_be_at_lest_6_length), ((EditText) a.findViewById(R.id.register_pwd)).getError());
        type(a, R.id.register_pwd, "123456");
        type(a, R.id.register_verify_pwd, "123457");
        a.onRegisterUser(null);
        assertEquals(a.getString(R.string.pwd_input_not_same), ((EditText) a.findViewById(R.id.register_verify_pwd)).getError());

        // With matching six-character passwords the local checks pass and the wrong code "x"
        // reaches the server, whose refusal shows as a toast while the activity stays open.
        type(a, R.id.register_verify_pwd, "123456");
        a.onRegisterUser(null);
        String wrongCode = "The verification code is wrong";
        assertTrue(HostClock.runUntil(() -> wrongCode.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(a.isFinishing());
    }
}
