package com.melraro.android.hbqt.handeye;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/**
 * Shows the QR code of the text in extra "extra-conent" at full brightness for a camera to read
 * from the screen; returns RESULT_OK once the user says the camera has read it.
 */
public class QRCodeGeneraterActivity extends AppCompatActivity {
    public static final String EXTRA_CONTENT = "extra-conent";
    private static final int SIZE = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_generater);
        try {
            ((ImageView) findViewById(R.id.ic_qr_code)).setImageBitmap(encodeAsBitmap(getIntent().getStringExtra(EXTRA_CONTENT)));
        } catch (WriterException e) {
            Toast.makeText(this, R.string.failed_to_create_qrcode, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.screenBrightness = 1;
        getWindow().setAttributes(p);
    }

    public void onScanQRCodeDone(View view) {
        setResult(RESULT_OK);
        finish();
    }

    /** The QR code of the text (UTF-8), black on white. */
    public static Bitmap encodeAsBitmap(String contents) throws WriterException {
        BitMatrix m = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, SIZE, SIZE,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                pixels[y * m.getWidth() + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
