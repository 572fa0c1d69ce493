/*
 * Runs a multi-page wizard for adding a camera, held in a ViewAnimator: the user picks Wi-Fi or
 * cable, enters the network details, is shown a QR code that encodes them on a brightened screen,
 * and then waits up to two minutes for a local broadcast saying the camera came online. Two
 * AsyncTask fields hold the shared state: mTask1 builds the QR bitmap, sometimes after a scan
 * animation, and mTask2 counts down the wait. clear() cancels both tasks and restores the screen
 * brightness saved in onCreate, and every page switch runs it. mCameraOnline is set by the
 * broadcast receiver and read by the countdown's background loop to end the wait early. When no
 * countdown is running, the receiver jumps straight to the last page itself.
 */
package com.melraro.android.handeye;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.WriterException;
import com.melraro.android.hbqt.handeye.QRCodeGeneraterActivity;
import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.TheApp;
import com.melraro.android.hbqt.handeye.fragment.Wifi;

import java.util.ArrayList;
import java.util.List;

/**
 * Each public onX(View) method is a view callback; several ignore their argument, and onTryAgain
 * is also called with null by the QR task when encoding fails.
 */
public class AddCameraActivity extends AppCompatActivity {

    /**
     * Timeout in seconds, 2 * 60 = 120; the countdown loop does at most this many one-second
     * sleeps, and its label shows this value minus the elapsed step index.
     */
    public static final int ADD_CAMERA_TIME_OUT_SECOND = 2 * 60;

    /**
     * Wizard pages; child 0 is the start page and the last child is the wait/success page that the
     * receiver jumps to directly.
     */
    private ViewAnimator mActionAnimator;
    private TextView mWifiText;
    /**
     * SSID put into the QR payload; it comes from the scan task, the picker dialog in
     * onSwitchWifi, or the manual text field read in getNetinfoString, and has surrounding quotes
     * stripped.
     */
    private String mSSID;
    /**
     * Chooses the QR payload format in getNetinfoString and lets the cable path skip SSID and
     * password checks.
     */
    private boolean mConnectWired;


    /**
     * Countdown task from waitCameraOnline; while it is non-null, back asks for confirmation and
     * onAddCameraSuccess does nothing. It is reset to null at the end of its onPostExecute or by
     * clear().
     */
    private AsyncTask<Object, Integer, Integer> mTask2;
    /**
     * QR generation task; its own monitor is used for wait/notify so that GIF completion or
     * onCancelPlayScanGif can end its wait early.
     */
    private AsyncTask<String, Void, Bitmap> mTask1;
    /**
     * Set only by the receiver and never set back to false here, so once it is true any later
     * countdown ends at once with success.
     */
    private boolean mCameraOnline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera);

        mActionAnimator = (ViewAnimator) findViewById(R.id.add_camera_action_container);
        mWifiText = (TextView) findViewById(R.id.ap_list_spinner);

        /**
         * 为无声音设置链接样式
         */
        TextView noSound = (TextView) findViewById(R.id.add_camera_0_no_sound);
        // ORs the underline flag into the existing paint flags so the text looks like a link
        // without dropping other flags.
        noSound.setPaintFlags(noSound.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        /**
         * 为其他问题设置连接式样,在二维码未打开前
         */
        TextView tryAgain = (TextView) findViewById(R.id.add_camera_try_again);
        tryAgain.setPaintFlags(tryAgain.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        TextView playScanGifAgain = (TextView) findViewById(R.id.add_camera_3_play_scan_gif_again);
        playScanGifAgain.setPaintFlags(playScanGifAgain.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        TextView cancelPlayScanGif = (TextView) findViewById(R.id.add_camera_3_play_scan_gif_cancel);
        cancelPlayScanGif.setPaintFlags(cancelPlayScanGif.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        ViewGroup qr_code_gif_container = ((ViewGroup) findViewById(R.id.qr_code_gif_container));
        // Animates the visibility swaps between the scan GIF and the QR image made by
        // generateQRCode.
        qr_code_gif_container.setLayoutTransition(new LayoutTransition());

        // Saves the starting window brightness so clear() can undo the full brightness set when a
        // QR code is shown.
        windowsBrightNess = getWindow().getAttributes().screenBrightness;


        ((ViewGroup) findViewById(R.id.add_camera_status_container))
                .setLayoutTransition(new LayoutTransition());

        // Sets the flag first so that a running countdown sees it within a second and finishes
        // through its own onPostExecute; only when no countdown exists does the receiver switch
        // pages and show success itself.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCameraOnline = true;
                if (mTask2 == null) {
                    clear();
                    /** 跳到最后一页显示 */
                    mActionAnimator.setInAnimation(AddCameraActivity.this, R.anim.slide_in_right);
                    mActionAnimator.setOutAnimation(AddCameraActivity.this, R.anim.slide_out_left);
                    mActionAnimator.setDisplayedChild(mActionAnimator.getChildCount() - 1);
                    initViewAsSuccessed();
                }
            }
        };

        // Registered here and unregistered in onDestroy, so the broadcast is honoured at any point
        // in the activity's life, even before the wait page.
        IntentFilter f = new IntentFilter();
        f.addAction("E_MCS_ForkAddPU");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, f);

        // The Up arrow is mapped to onBackPressed in onOptionsItemSelected.
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(false);
    }

    public BroadcastReceiver mReceiver;

    /**
     * Written in onCreate and restored to the window by clear().
     */
    private float windowsBrightNess = 0;

    /**
     * Forward slide; the clear() after it cancels pending tasks and restores brightness, so
     * leaving the QR page dims the screen again.
     */
    private void showNext() {
        mActionAnimator.setInAnimation(this, R.anim.slide_in_right);
        mActionAnimator.setOutAnimation(this, R.anim.slide_out_left);
        mActionAnimator.showNext();
        clear();
    }

    /**
     * cancel(true) also interrupts a task thread that is sleeping or waiting in doInBackground;
     * nulling the fields makes the later mTask1/mTask2 checks read as idle. Repeated calls only
     * rewrite the same brightness.
     */
    private void clear() {
        if (mTask1 != null) {
            mTask1.cancel(true);
            mTask1 = null;
        }
        if (mTask2 != null) {
            mTask2.cancel(true);
            mTask2 = null;
        }

        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.screenBrightness = windowsBrightNess;
        getWindow().setAttributes(p);
    }

    /**
     * Reverse slide direction for stepping back one page, with the same cleanup as showNext.
     */
    private void showPrevious() {
        mActionAnimator.setInAnimation(this, android.R.anim.slide_in_left);
        mActionAnimator.setOutAnimation(this, android.R.anim.slide_out_right);
        mActionAnimator.showPrevious();
        clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        // Routes the Up button through onBackPressed so it gets the same confirmation and one-page
        // stepping.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onAddCameraBegin(View view) {
        showNext();
    }

    /**
     * Shows the Wi-Fi form, then fills the SSID picker from a background lookup; the Next button
     * stays hidden until the lookup ends or is cancelled.
     */
    public void onAddCameraByWifi(View view) {
        mConnectWired = false;
        showNext();
        findViewById(R.id.add_camera_wifi_container).setVisibility(View.VISIBLE);
        findViewById(R.id.add_camera_cable_container).setVisibility(View.INVISIBLE);

        // Run on the thread pool so it does not queue behind the serial AsyncTask executor. Its
        // result is null, which switches to the manual SSID field, or a non-empty String[] with
        // the current network first.
        new AsyncTask<Object, Integer, Object>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mActionAnimator.getCurrentView().findViewById(R.id.add_camera_2_next_btn)
                        .setVisibility(View.GONE);
                findViewById(R.id.ap_spiner_container).setVisibility(View.VISIBLE);
                findViewById(R.id.ap_edit_text).setVisibility(View.GONE);
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // A non-null result always has at least one entry because doInBackground returns
                // null on an empty list, so names[0] exists; the full list goes in the tag for
                // onSwitchWifi.
                if (o != null) {
                    String[] names = ((String[]) o);
                    View v = findViewById(R.id.ap_spiner_container);
                    mSSID = names[0];
                    mWifiText.setText(mSSID);
                    v.setTag(names);
                } else {
                    findViewById(R.id.ap_spiner_container).setVisibility(View.GONE);
                    findViewById(R.id.ap_edit_text).setVisibility(View.VISIBLE);
                }
                mActionAnimator.getCurrentView().findViewById(R.id.add_camera_2_next_btn)
                        .setVisibility(View.VISIBLE);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mActionAnimator.getCurrentView().findViewById(R.id.add_camera_2_next_btn)
                        .setVisibility(View.VISIBLE);
            }

            @Override
            protected Object doInBackground(Object... params) {
                if (isCancelled()) {
                    return null;
                }

                ConnectivityManager conn = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = conn.getActiveNetworkInfo();

                // Only an active Wi-Fi connection has a current SSID to preselect; any other
                // network type returns null.
                if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
                    /** 当前没有连接到 WIFI 不处理! */
                    return null;
                }

                WifiManager wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                // Any Wi-Fi state other than 3 returns null, which leads to manual SSID entry.
                if (wifiManager.getWifiState() != 3) {
                    /** WIFI 状态错误,到时候会提示手动输入wifi ssid */
                    return null;
                }

                mSSID = Wifi.getCurrentSSID(AddCameraActivity.this);
                // Strips one double quote from each end, e.g. "\"Home\"" becomes Home, so it can
                // match the stripped scan names below.
                if (!TextUtils.isEmpty(mSSID)) {
                    if (mSSID.startsWith("\"")) {
                        mSSID = mSSID.substring(1);
                    }
                    if (mSSID.endsWith("\"")) {
                        mSSID = mSSID.substring(0, mSSID.length() - 1);
                    }
                }

                // The list is read right after the scan request, so it holds whatever results are
                // already cached.
                wifiManager.startScan();
                List<ScanResult> results = wifiManager.getScanResults();
                List<String> idlist = new ArrayList<String>();
                String name = null;
                int index = -1;
                // Scan names are stripped the same way; duplicates are kept, and index ends at the
                // last entry equal to mSSID.
                for (ScanResult r : results) {
                    name = r.SSID;
                    if (name.startsWith("\"")) {
                        name = name.substring(1);
                    }

                    if (name.endsWith("\"")) {
                        name = name.substring(0, name.length() - 1);
                    }

                    if (name.equals(mSSID)) {
                        index = idlist.size();
                    }

                    idlist.add(name);
                }

                // Moves the current network to the front, e.g. [A, Home, B] with mSSID Home gives
                // index 1 and then [Home, A, B], so onPostExecute preselects it.
                if (index != -1) {
                    idlist.add(0, idlist.remove(index));
                }

                // An empty scan clears mSSID and falls back to manual entry even when a network is
                // connected.
                if (idlist.isEmpty()) {
                    mSSID = null;
                    return null;
                }

                String[] ids = new String[idlist.size()];
                idlist.toArray(ids);

                return ids;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cable path: only the cable panel is shown, and getNetinfoString will skip the SSID and
     * password checks.
     */
    public void onAddCameraByCable(View view) {
        mConnectWired = true;
        showNext();
        findViewById(R.id.add_camera_wifi_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.add_camera_cable_container).setVisibility(View.VISIBLE);
    }

    /**
     * The one-element array acts as an out-parameter. generateQRCode must run after showNext,
     * because the clear() inside showNext would otherwise cancel the new mTask1.
     */
    public void onGenerateQRCode(View v) {
        String[] netstring = new String[1];
        if (getNetinfoString(netstring)) {
            showNext();
            generateQRCode(netstring[0]);
        }
    }

    /**
     * Builds the newline-separated QR payload: Wi-Fi gives "0\n" + sNumber + "\n" + ssid + "\n" +
     * pwd + "\n", cable gives "1\n" + sNumber + "\n". It returns false after a toast or field
     * error when the input is rejected.
     */
    private boolean getNetinfoString(String[] outString) {
        if (!mConnectWired) {
            EditText edit = (EditText) findViewById(R.id.ap_edit_text);
            // When the manual field is visible, its text overrides any scanned or picked SSID.
            if (edit.getVisibility() == View.VISIBLE) {
                mSSID = edit.getText().toString();
            }
            if (TextUtils.isEmpty(mSSID)) {
                Toast.makeText(this, R.string.input_wifi, Toast.LENGTH_SHORT).show();
                edit.requestFocus();
                return false;
            }

            String ssid = mSSID;

            edit = (EditText) findViewById(R.id.add_camera_2_ssid_pwd);
            edit.setError(null);
            String pwd = edit.getText().toString();

            // An empty password is accepted, otherwise at least 8 characters are required: "" and
            // "abcdefgh" pass, "abc" is rejected.
            if (pwd.length() != 0 && pwd.length() < 8) {
                edit.setError(getString(R.string.pwd_incorrect));
                edit.requestFocus();
                return false;
            }
            /** 二维码第一个字节为 0 表示连接 WIFI 的方式 */
            outString[0] = String.format("%s\n%s\n%s\n%s\n",
                    "0", TheApp.sNumber, ssid, pwd);
        } else {
            /** 二维码第一个字节为1 表示连接网线的方式 */
            outString[0] = String.format("%s\n%s\n",
                    "1", TheApp.sNumber);
        }
        return true;
    }

    /**
     * 以 netInfo 信息生成二维码并展示在二维码区域
     *
     * @param netInfo
     */
    private void generateQRCode(String netInfo) {
        // Cancels an earlier generation so two tasks never update the same views; its onCancelled
        // stops the GIF.
        if (mTask1 != null) {
            mTask1.cancel(true);
            mTask1 = null;
        }

        mTask1 = new AsyncTask<String, Void, Bitmap>() {

            // Written in onPreExecute on the main thread and read in doInBackground to decide
            // whether to wait.
            GifView mGif;
            boolean mShouldPlayAnim = false;
            long mGifDuration = 0;

            // The listener locks mTask1, the same object that doInBackground waits on as this, so
            // this notify wakes that wait once the animation finishes.
            GifView.OnCompletionListener mListener = new GifView.OnCompletionListener() {
                @Override
                public boolean onCompleted(GifView view) {
                    synchronized (mTask1) {
                        mTask1.notify();
                    }
                    return false;
                }
            };

            @Override
            protected Bitmap doInBackground(String... params) {
                try {
                    // When the animation is playing, waits up to mGifDuration milliseconds so the
                    // code appears only after it; a notify ends the wait early, and a duration of
                    // 0 or less skips it. An interrupt from cancel(true) lands in the catch, and
                    // the isCancelled check then returns null.
                    if (mShouldPlayAnim) {
                        /** 等待动画完成 */
                        try {
                            if (mGifDuration > 0) {
                                synchronized (this) {
                                    wait(mGifDuration);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (isCancelled()) {
                            return null;
                        }
                        /** wait for animation end, then return qr code */
                        return QRCodeGeneraterActivity.encodeAsBitmap(params[0]);
                    } else {
                        return QRCodeGeneraterActivity.encodeAsBitmap(params[0]);
                    }
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                return null;
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Hides and empties the previous QR image before the new one is built.
                findViewById(R.id.qr_code_container).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.ic_qr_code)).setImageBitmap(null);
                mGif = (GifView) findViewById(R.id.gif_scan_qr_gif);
                /** 首先显示等待动画 */
                mGifDuration = mGif.getDuration();

                // The animation plays only when its container is visible; onPostExecute hides it
                // after a success, and onPlayScanGifAgain shows it again.
                mShouldPlayAnim = (findViewById(R.id.gif_scan_qr_gif_container)
                        .getVisibility() == View.VISIBLE);
                if (mShouldPlayAnim) {
                    mGif.setOnCompleteListener(mListener);
                    mGif.start();
                }
            }

            // A cancelled task gets this call instead of onPostExecute, so the GIF is stopped
            // here; whoever cancelled it clears mTask1.
            @Override
            protected void onCancelled(Bitmap bitmap) {
                super.onCancelled(bitmap);
                mGif.stop();
            }

            // A null bitmap shows a toast and the retry dialog. Otherwise the QR image replaces
            // the GIF and brightness is forced to 1, the top of the 0 to 1 range, until clear()
            // restores it.
            @Override
            protected void onPostExecute(Bitmap b) {
                super.onPostExecute(b);
                mGif.stop();
                mTask1 = null;
                if (b == null) {
                    Toast.makeText(AddCameraActivity.this, R.string.failed_to_create_qrcode, Toast.LENGTH_SHORT).show();
                    onTryAgain(null);
                } else {
                    ImageView v = (ImageView) findViewById(R.id.ic_qr_code);
                    v.setScaleType(ImageView.ScaleType.FIT_XY);
                    v.setImageBitmap(b);
                    findViewById(R.id.qr_code_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.gif_scan_qr_gif_container).setVisibility(View.GONE);

                    WindowManager.LayoutParams p = getWindow().getAttributes();
                    p.screenBrightness = 1;
                    getWindow().setAttributes(p);
                }
            }
        }.execute(netInfo);
    }

    @Override
    public void onBackPressed() {
        if (mTask2 != null) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.camera_no_add_warnning)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AddCameraActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        if (mActionAnimator.getDisplayedChild() != 0) {
            showPrevious();
        } else {
            super.onBackPressed();
        }
    }

    /**
     *
     * 二维码扫描完毕
     */
    public void onScanQRCodeDone(View view) {
        showNext();
        waitCameraOnline();
    }

    /**
     * Writes the first label showing the full 120 seconds, starts the waiting GIF, then starts the
     * countdown task.
     */
    private void waitCameraOnline() {
        final TextView desc = (TextView) findViewById(R.id.wait_camera_online_time_desc);

        int start, end;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        start = builder.length();
        builder.append(getString(R.string.camera_is_about_to_online_in));
        end = builder.length();
        // The label has three spans: a black prefix, a yellow number and a black suffix; each span
        // covers exactly the text just appended.
        builder.setSpan(new ForegroundColorSpan(Color.BLACK),
                start,
                end,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        start = end;
        // %3d pads to width 3, e.g. 120 gives "120" and 5 gives "  5", so the label width stays
        // steady.
        builder.append(String.format("%3d", ADD_CAMERA_TIME_OUT_SECOND));
        end = builder.length();
        builder.setSpan(new ForegroundColorSpan(Color.YELLOW),
                start,
                end,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        start = end;
        builder.append(getString(R.string.camera_is_about_to_online_in_seconds));
        end = builder.length();
        builder.setSpan(new ForegroundColorSpan(Color.BLACK),
                start,
                end,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);


        desc.setText(builder);
        findViewById(R.id.add_camera_try_again).setVisibility(View.VISIBLE);

        final GifView gif = (GifView) findViewById(R.id.gif_waiting_online_gif);
        gif.start();

        // Each step sleeps one second before publishing its index i, and the label shows 120 - i;
        // the first update comes after one second and still shows 120, and the last (i = 119)
        // shows 1.
        mTask2 = new AsyncTask<Object, Integer, Integer>() {
            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                SpannableStringBuilder builder = new SpannableStringBuilder();
                int start, end;
                start = builder.length();
                builder.append(getString(R.string.camera_is_about_to_online_in));
                end = builder.length();
                builder.setSpan(new ForegroundColorSpan(Color.BLACK),
                        start,
                        end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                start = end;
                builder.append(String.format("%3d", ADD_CAMERA_TIME_OUT_SECOND - values[0]));
                end = builder.length();
                builder.setSpan(new ForegroundColorSpan(Color.YELLOW),
                        start,
                        end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                start = end;
                builder.append(getString(R.string.camera_is_about_to_online_in_seconds));
                end = builder.length();
                builder.setSpan(new ForegroundColorSpan(Color.BLACK),
                        start,
                        end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                desc.setText(builder);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                gif.stop();
            }

            // sec is 0 when the camera came online and 1 on timeout; a cancelled task calls
            // onCancelled instead, so null never reaches this unboxing. On timeout a dialog offers
            // a return to page 0 or finishing the activity.
            @Override
            protected void onPostExecute(Integer sec) {
                super.onPostExecute(sec);
                gif.stop();
                if (sec == 0) {
                    initViewAsSuccessed();
                } else {
                    new AlertDialog.Builder(AddCameraActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.problem_occurs_during_add_camera)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mActionAnimator.setInAnimation(AddCameraActivity.this, android.R.anim.slide_in_left);
                                    mActionAnimator.setOutAnimation(AddCameraActivity.this, android.R.anim.slide_out_right);
                                    mActionAnimator.setDisplayedChild(0);
                                    clear();
                                }
                            })
                            .setNegativeButton(R.string.quite, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .show();
                    ((Button) findViewById(R.id.wait_camera_online_time_desc)).setText(R.string.retry);
                }
                // Cleared last so back presses and the success button work normally again.
                mTask2 = null;
            }

            @Override
            protected Integer doInBackground(Object... params) {
                // mCameraOnline is checked before every sleep, so a broadcast ends the loop within
                // about a second; with no broadcast all 120 steps run and the task returns 1.
                try {
                    for (int i = 0; i < ADD_CAMERA_TIME_OUT_SECOND; ++i) {
                        if (mCameraOnline || isCancelled()) {
                            break;
                        }
                        Thread.sleep(1000);
                        publishProgress(i);
                    }

                    if (isCancelled()) {
                        return null;
                    }

                    return mCameraOnline ? 0 : 1;
                } catch (InterruptedException e) {
                    e.printStackTrace();

                    if (isCancelled()) {
                        return null;
                    }

                    return mCameraOnline ? 0 : 1;
                }
            }
        }.execute();
    }

    /**
     * Switches the wait page to its success state: the waiting GIF is hidden, success marks are
     * shown, and the button reads done on a green background. It is reached from the receiver when
     * idle and from a countdown that returns 0.
     */
    private void initViewAsSuccessed() {
        /** 启用摄像机添加成功! */
        Button desc = (Button) findViewById(R.id.wait_camera_online_time_desc);
        findViewById(R.id.gif_waiting_online_gif).setVisibility(View.GONE);
        findViewById(R.id.camera_add_success).setVisibility(View.VISIBLE);

        desc.setText(R.string.done);
        desc.setBackgroundResource(R.drawable.green_btn_bg);
        findViewById(R.id.add_camera_status_success).setVisibility(View.VISIBLE);
        findViewById(R.id.add_camera_connecting_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.add_camera_try_again).setVisibility(View.GONE);
    }

    /**
     * Toggles between masked and plain password display, saving the cursor position before the
     * change and restoring it after; the icon shows the new state.
     */
    public void onShowOrHidePwd(View view) {
        ImageButton b = (ImageButton) view;
        EditText edit = (EditText) findViewById(R.id.add_camera_2_ssid_pwd);
        int seletion = edit.getSelectionStart();
        if (edit.getTransformationMethod() != PasswordTransformationMethod.getInstance()) {
            edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            edit.setSelection(seletion);
            b.setImageResource(R.drawable.ic_hide_pwd);
        } else {
            edit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            b.setImageResource(R.drawable.ic_show_pwd);
            edit.setSelection(seletion);
        }
    }

    /**
     * The tag holds the String[] stored by the Wi-Fi lookup; picking an entry updates mSSID and
     * the shown name.
     */
    public void onSwitchWifi(View view) {
        final String[] ids = (String[]) view.getTag();
        new AlertDialog.Builder(this)
                .setItems(ids, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSSID = ids[which];
                        ((TextView) findViewById(R.id.ap_list_spinner)).setText(mSSID);
                    }
                })
                .show();

        mActionAnimator.getCurrentView().findViewById(R.id.add_camera_2_next_btn)
                .setVisibility(View.VISIBLE);
    }

    /**
     * Ignored while the countdown runs. A button reading retry restarts at page 0; any other text,
     * such as done, returns RESULT_OK and finishes.
     */
    public void onAddCameraSuccess(View view) {
        if (mTask2 != null) {
            return;
        }

        TextView text = (TextView) view;
        if (text.getText().equals(getString(R.string.retry))) {
            mActionAnimator.setInAnimation(this, android.R.anim.slide_in_left);
            mActionAnimator.setOutAnimation(this, android.R.anim.slide_out_right);
            mActionAnimator.setDisplayedChild(0);
            clear();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Cancels pending tasks and restores brightness before the receiver registered in onCreate is
     * removed.
     */
    @Override
    protected void onDestroy() {
        /** 注销广播过滤器 */
        clear();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Help dialog with only the inflated layout and no buttons.
     */
    public void onNoSound(View view) {
        View container = LayoutInflater.from(this).inflate(R.layout.camera_no_sound_dlg, null);
        new AlertDialog.Builder(this)
                .setView(container)
                .show();
    }

    /**
     * Retry returns to page 0 and clears; the view argument is unused, since the QR task calls
     * this with null.
     */
    public void onTryAgain(View view) {
        View container = LayoutInflater.from(this).inflate(R.layout.add_camera_by_wifi_error_dlg, null);
        new AlertDialog.Builder(this)
                .setView(container)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActionAnimator.setInAnimation(AddCameraActivity.this, android.R.anim.slide_in_left);
                        mActionAnimator.setOutAnimation(AddCameraActivity.this, android.R.anim.slide_out_right);
                        mActionAnimator.setDisplayedChild(0);
                        clear();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Making the GIF container visible makes generateQRCode's onPreExecute play the animation
     * again, and the payload is rebuilt from the current inputs.
     */
    public void onPlayScanGifAgain(View view) {
        findViewById(R.id.gif_scan_qr_gif_container).setVisibility(View.VISIBLE);

        String[] ssid = new String[1];
        if (getNetinfoString(ssid)) {
            generateQRCode(ssid[0]);
        }
    }

    /**
     * Wakes the QR task if it is waiting on its monitor, so the code shows without waiting for the
     * whole animation; with no waiter the notify has no effect.
     */
    public void onCancelPlayScanGif(View view) {
        if (mTask1 != null) {
            synchronized (mTask1) {
                mTask1.notify();
            }
        }
    }
}
