/*
 * Barcode scanning screen built on the ZXing capture activity, which subclasses customize through
 * recognizeQRCode. Each decoded text is trimmed and passed to that hook. If the hook does not
 * accept it, the status reports unknown content, the confirm button is hidden and the library's
 * default handling runs.
 */
package com.melraro.android.hbqt.handeye;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

public class ScanCameraActivity extends CaptureActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate so it is in place when the parent
        // builds the window content.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        findViewById(R.id.capture_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 设置标题返回按钮的监听器
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void handleDecodeInternally(Result rawResult, Bitmap barcode) {
        TextView statusTextView = (TextView) findViewById(R.id.capture_status);
        String strResult = rawResult.getText();
        // Empty text skips the hook and the unknown-content message.
        if (TextUtils.isEmpty(strResult)) {
            super.handleDecodeInternally(rawResult, barcode);
            return;
        }
        if (recognizeQRCode(strResult.trim())) {
            return;
        }

        statusTextView.setText("扫描到了未知信息");
        // 隐藏确认按钮
        findViewById(R.id.capture_confirm).setVisibility(View.GONE);
        super.handleDecodeInternally(rawResult, barcode);
    }

    /**
     * The default accepts nothing; a subclass returns true once it has consumed the text.
     */
    protected boolean recognizeQRCode(final String strResult) {
        return false;
    }
}
