package com.melraro.android.hbqt.handeye;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melraro.android.hbqt.handeye.util.SquaredPassWordView;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;

/**
 * Asks for the privacy password of a camera whose owner keeps it private, drawn as a pattern on
 * the nine points. Started with the camera's ST resource as "extra-res-info"; returns RESULT_OK
 * with the pattern as "extra-private-password", which the caller sends with its requests.
 */
public class SecuritySetting extends AppCompatActivity implements SquaredPassWordView.PasswordCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_setting);
        MCHelper.ResInfo resInfo = getIntent().getParcelableExtra("extra-res-info");
        PeerUnit unit = resInfo == null ? null : TheApp.findById(resInfo.getPuid());
        ((TextView) findViewById(R.id.security_setting_desc)).setText(
                getString(R.string.draw_privacy_password_of_x, unit != null ? unit.getName() : ""));
        ((SquaredPassWordView) findViewById(R.id.security_setting_pattern)).setOnPasswordGottenCallback(this);
    }

    @Override
    public void onPasswordGotten(String password) {
        setResult(RESULT_OK, new Intent().putExtra("extra-private-password", password));
        finish();
    }

    @Override
    public void onPasswordBegin() {
    }
}
