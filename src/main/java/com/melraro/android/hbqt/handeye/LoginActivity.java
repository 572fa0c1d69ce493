package com.melraro.android.hbqt.handeye;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.common.DisplayFilter;
import com.melraro.common.MD5;

import java.util.ArrayList;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The launcher: the platform's address and port, the account and its password. A good login opens
 * MainActivity; RegisterActivity hands a new account back here.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Request code that ties the RegisterActivity result back to onActivityResult.
     */
    private static final int REQUEST_REGISTER = 1;

    private EditText mAddress, mPort, mUser, mPassword;
    private Disposable mLogin;

    /**
     * Logs in to the platform kept in the preferences (KEY_ADDRESS, KEY_PORT) with the account as
     * its own EPID; on success the channel and the account go into TheApp. Runs off the UI thread.
     */
    public static int doLogin(Context context, String user, String pwd) throws InterruptedException {
        // The address and port come from the preferences, not from the fields, so onLogin must
        // save them before calling this. An unset port reads as 0.
        SharedPreferences pref = TheApp.getPreferences();
        String address = pref.getString(TheApp.KEY_ADDRESS, "");
        int port = pref.getInt(TheApp.KEY_PORT, 0);
        TSChannel[] out = new TSChannel[1];
        // The password goes in twice, as the MD5 of its bytes in the platform's default charset
        // and as plain text. The account also stands in as the EPID. The channel comes back
        // through out[0].
        int ret = MCHelper.login(context, address, port, user, MD5.encrypt(pwd.getBytes()), user, false,
                new ArrayList<String>(), pwd, out);
        // TheApp is only touched on success. A failed login leaves the previous session's values
        // in place.
        if (ret == 0) {
            TheApp.sUser = user;
            TheApp.sWebPwd = pwd;
            TheApp.sPassword = pwd;
            TheApp.sEP = user;
            TheApp.sNumber = user;
            TheApp.sAddress = address;
            TheApp.sPort = port;
            TheApp.sRefreshPeerUnit = true;
            TheApp.sMc = out[0];
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mAddress = (EditText) findViewById(R.id.login_address);
        mPort = (EditText) findViewById(R.id.login_port);
        mUser = (EditText) findViewById(R.id.login_user);
        mPassword = (EditText) findViewById(R.id.login_pwd);
        SharedPreferences pref = TheApp.getPreferences();
        mAddress.setText(pref.getString(TheApp.KEY_ADDRESS, ""));
        int port = pref.getInt(TheApp.KEY_PORT, 0);
        // A port of 0 means none was saved, so the field is left empty.
        if (port != 0) mPort.setText(String.valueOf(port));
        mUser.setText(pref.getString(TheApp.KEY_EPID, ""));
    }

    public void onLogin(View view) {
        final String user = mUser.getText().toString(), pwd = mPassword.getText().toString();
        int port;
        try {
            // An empty or non-numeric port is saved and used as 0.
            port = Integer.parseInt(mPort.getText().toString());
        } catch (NumberFormatException e) {
            port = 0;
        }
        // Saved before the login starts, because doLogin reads the address and port back from
        // these preferences. The account is also what onCreate shows next time.
        TheApp.getPreferences().edit().putString(TheApp.KEY_ADDRESS, mAddress.getText().toString())
                .putInt(TheApp.KEY_PORT, port).putString(TheApp.KEY_EPID, user).commit();
        // Indeterminate and not cancelable. Both outcomes below dismiss it.
        final ProgressDialog dlg = ProgressDialog.show(this, null, getString(R.string.please_waiting), true, false);
        // The application context is handed to the background call so it does not hold this
        // activity.
        final Context context = getApplicationContext();
        // The login runs on an io thread and its result comes back on the main thread.
        mLogin = Single.fromCallable(() -> doLogin(context, user, pwd))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(code -> {
                    dlg.dismiss();
                    if (code == 0) {
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    } else {
                        // A nonzero code is shown as DisplayFilter's text for it.
                        Toast.makeText(this, DisplayFilter.translate(code), Toast.LENGTH_LONG).show();
                    }
                }, e -> {
                    dlg.dismiss();
                    // String.valueOf turns a null message into "null" instead of passing null to
                    // the toast.
                    Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                });
    }

    public void onRegister(View view) {
        startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_REGISTER == requestCode && RESULT_OK == resultCode && data != null) {
            // These extra keys must match the ones RegisterActivity puts in its result.
            mUser.setText(data.getStringExtra("com.android.mycamera.LoginActivity.EMAIL"));
            mPassword.setText(data.getStringExtra("com.android.mycamera.LoginActivity.PASSWORD"));
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing stops the callbacks from reaching an activity that has been destroyed.
        if (null != mLogin) mLogin.dispose();
        super.onDestroy();
    }
}
