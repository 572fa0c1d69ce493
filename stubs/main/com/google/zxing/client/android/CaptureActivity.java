package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.melraro.android.hbqt.handeye.R;

/**
 * Stand-in for the scanner screen of ZXing's Barcode Scanner app, which no registry serves: the
 * members the scan activities use. Its camera is a stand-in device whose frames are read from the
 * image file named by {@link #sCameraFrame} and decoded for real with zxing core; a frame without
 * a code is followed by the next one. A code found goes to handleDecodeInternally, which by default
 * shows the code's text; back then scans again.
 */
public class CaptureActivity extends AppCompatActivity {
    /** The stand-in camera: path of the image file that each frame is read from. */
    public static String sCameraFrame;
    private static final long FRAME_INTERVAL = 200;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mNextFrame = this::readFrame;
    private boolean mScanning;
    private Result mLastResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetStatusView();
        mScanning = true;
        mHandler.post(mNextFrame);
    }

    @Override
    protected void onPause() {
        mScanning = false;
        mHandler.removeCallbacks(mNextFrame);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mLastResult != null) {
            resetStatusView();
            mScanning = true;
            mHandler.post(mNextFrame);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Takes one frame from the camera and decodes it off the main thread. */
    private void readFrame() {
        final String path = sCameraFrame;
        new Thread(() -> {
            Bitmap frame = path == null ? null : BitmapFactory.decodeFile(path);
            Result result = frame == null ? null : decode(frame);
            runOnUiThread(() -> onFrame(frame, result));
        }, "capture-decode").start();
    }

    /** The code in a picture, or null. */
    public static Result decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return null;
        }
    }

    private void onFrame(Bitmap frame, Result result) {
        if (!mScanning) {
            return;
        }
        ((ImageView) findViewById(R.id.capture_preview)).setImageBitmap(frame);
        if (result == null) {
            mHandler.postDelayed(mNextFrame, FRAME_INTERVAL);
            return;
        }
        mScanning = false;
        mLastResult = result;
        handleDecodeInternally(result, frame);
    }

    /** Shows the decoded text under the status line. */
    protected void handleDecodeInternally(Result rawResult, Bitmap barcode) {
        TextView resultView = (TextView) findViewById(R.id.capture_result);
        resultView.setText(rawResult.getText());
        resultView.setVisibility(View.VISIBLE);
    }

    /** Back to the scanning state: the default prompt, no result, the confirm button shown. */
    protected void resetStatusView() {
        mLastResult = null;
        findViewById(R.id.capture_result).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.capture_status)).setText(R.string.msg_default_status);
        findViewById(R.id.capture_confirm).setVisibility(View.VISIBLE);
    }
}
