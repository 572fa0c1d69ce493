/*
 * Scans another camera's QR code and returns its first line to the caller as a token. The caller
 * reads EXTRA_SCAN_RESULT_TOKEN and EXTRA_SCAN_RESULT_NAME from the result. EXTRA_SCAN_OTHER_PHONE
 * only changes the title.
 */
package com.melraro.android.hbqt.handeye;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.StringReader;

public class ScanOtherCameraActivity extends ScanCameraActivity {

    public static final String EXTRA_SCAN_RESULT_NAME = "extra-scan-result-name";
    public static final String EXTRA_SCAN_RESULT_TOKEN = "extra-scan-result-token";
    public static final String EXTRA_SCAN_OTHER_PHONE = "extra-scan-other-phone";

    protected String mDeviceId;
    protected String mName;

    boolean mScanOtherPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        // A missing extra defaults to true, which keeps the standard title; false switches to the
        // add-other-client title.
        mScanOtherPhone = data.getBooleanExtra(EXTRA_SCAN_OTHER_PHONE, true);

        TextView textView = (TextView) findViewById(R.id.capture_status);
        int resId = R.string.input_other_camera_qrcode_to_scan_frame;
        textView.setText(getString(resId));
        if (!mScanOtherPhone) {
            setTitle(getString(R.string.add_other_client));
        }
    }

    @Override
    protected void resetStatusView() {
        // Puts this screen's own prompt back after the parent resets the status area.
        super.resetStatusView();
        TextView textView = (TextView) findViewById(R.id.capture_status);
        int resId = R.string.input_other_camera_qrcode_to_scan_frame;
        textView.setText(getString(resId));
    }

    @Override
    protected boolean recognizeQRCode(String strResult) {
        // The first line becomes the token with no format check, so a non-empty scan finishes the
        // screen with RESULT_OK. Only an exception returns false, which leads the parent to show
        // unknown content.
        BufferedReader reader = new BufferedReader(new StringReader(strResult));

        try {
            mDeviceId = reader.readLine();

            Intent data = new Intent();
            data.putExtra(EXTRA_SCAN_RESULT_TOKEN, mDeviceId);
            data.putExtra(EXTRA_SCAN_RESULT_NAME, mName);
            setResult(RESULT_OK, data);
            finish();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
