/*
 * Scans a family member's phone or PC QR code made of a name line and a device-id line, checks the
 * id, and returns both to the caller. EXTRA_SCAN_OTHER_PHONE, defaulting to true, picks the phone
 * or PC prompt and title. The prompt is reapplied whenever the parent resets the status view. A
 * code that fails the check falls back to the parent's unknown-content handling.
 */
package com.melraro.android.hbqt.handeye;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.StringReader;

public class ScanOtherFamilyMemberActivity extends ScanCameraActivity {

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
        mScanOtherPhone = data.getBooleanExtra(EXTRA_SCAN_OTHER_PHONE, true);

        TextView textView = (TextView) findViewById(R.id.capture_status);
        // true selects the phone prompt; false selects the PC prompt, and the next lines set the
        // add-PC title.
        int resId = mScanOtherPhone
                ? R.string.input_other_phone_qrcode_to_scan_frame
                : R.string.input_other_pc_phone_to_scan_frame;
        textView.setText(getString(resId));
        if (!mScanOtherPhone) {
            setTitle(getString(R.string.add_pc_client));
        }
    }

    @Override
    protected void resetStatusView() {
        super.resetStatusView();
        TextView textView = (TextView) findViewById(R.id.capture_status);
        // Recomputed from mScanOtherPhone so a reset shows the same prompt as onCreate.
        int resId = mScanOtherPhone
                ? R.string.input_other_phone_qrcode_to_scan_frame
                : R.string.input_other_pc_phone_to_scan_frame;
        textView.setText(getString(resId));
    }

    @Override
    protected boolean recognizeQRCode(String strResult) {
        // Line one is read as the display name and line two as the device id.
        BufferedReader reader = new BufferedReader(new StringReader(strResult));

        try {
            mName = reader.readLine();
            String devId = reader.readLine();
            // validates that the id is 16 hex-encoded bytes
            short[] deviceIdBytes = new short[16];
            // Each pass parses two characters in base 16, so "0a" gives 10. An id shorter than 32
            // characters throws from substring, a missing second line throws on null, and non-hex
            // text throws NumberFormatException. Characters past the 32nd are not checked, and the
            // parsed values serve only as the check.
            for (int i = 0; i < deviceIdBytes.length; ++i) {
                deviceIdBytes[i] = Short.parseShort(devId.substring(i * 2, (i + 1) * 2), 16);
            }
            mDeviceId = devId;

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
