/*
 * Runs a camera scan screen that accepts a QR code only when the first 32 characters of its first
 * line parse as 16 base-16 pairs. On a match, it returns that whole line to the caller as the
 * EXTRA_SCAN_RESULT_TOKEN result extra and finishes.
 */
package com.melraro.android.handeye;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.ScanCameraActivity;

import java.io.BufferedReader;
import java.io.StringReader;

public class ScanTVQRCodeActivity extends ScanCameraActivity {

    public static final String EXTRA_SCAN_RESULT_TOKEN = "extra-scan-result-token";
    private String mToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView status = (TextView) findViewById(R.id.capture_status);
        status.setText(R.string.scan_tv_qr_code);
    }

    @Override
    protected boolean recognizeQRCode(String content) {
        BufferedReader reader = new BufferedReader(new StringReader(content));
        String xml;
        try {
            xml = reader.readLine();
            short[] tagb = new short[16];
            for (int i = 0; i < 16; i++) {
                // Each two-character pair must parse as a base-16 short; a null line, a line
                // shorter than 32 characters or a non-hex pair throws, and the method returns
                // false.
                tagb[i] = Short.parseShort(xml.substring(i * 2, i * 2 + 2), 16);
            }
            mToken = xml;

            Intent data = new Intent();
            data.putExtra(EXTRA_SCAN_RESULT_TOKEN, mToken);
            setResult(RESULT_OK, data);
            finish();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void resetStatusView() {
        super.resetStatusView();
        TextView status = (TextView) findViewById(R.id.capture_status);
        // Restores the scan prompt after the base class resets the status view.
        status.setText(R.string.scan_tv_qr_code);
    }
}
