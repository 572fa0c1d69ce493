/*
 * Adds a camera through a dialog, over Wi-Fi or by cable, with a background AsyncTask driving the
 * flow while the UI thread supplies the user's choices. The UI and the worker share mConfigMethod,
 * mSSID, mUserCanceled and mQRCodeScanedByCamera, and hand control back and forth with wait/notify
 * on the fragment instance. The worker blocks until a method button sets mConfigMethod, then posts
 * a step that leads to QRCodeGeneraterActivity, and blocks again until onActivityResult reports
 * whether the user accepted it. It then polls once a second for the camera, logging its steps to
 * an append-only file, and onPostExecute shows the outcome with a button that dismisses the
 * dialog.
 */
package com.melraro.android.hbqt.handeye.fragment;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.PrintStreamPrinter;
import android.util.Printer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melraro.android.hbqt.handeye.MainActivity;
import com.melraro.android.hbqt.handeye.QRCodeGeneraterActivity;
import com.melraro.android.hbqt.handeye.R;
import com.melraro.android.hbqt.handeye.TheApp;
import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Implements OnClickListener itself, so one onClick switch handles the method buttons and the
 * result button registered in onActivityCreated.
 */
public class ConfigCameraFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Request code for QRCodeGeneraterActivity (0x100 is 256); onActivityResult matches it to end
     * the scan step.
     */
    private static final int REQUEST_SCAN_QR = 0x100;
    private static final String TAG = "CFGCamera";
    private static final String KEY_CURRENT_SSID = "key-current-ssid";
    public static final String EXTRA_USER_ID = "extra-user-id";
    public static final String SSID_SCANED_BY_CAMERA = "ssid-scaned-by-camera";
    /**
     * Key under which mConfigMethod is saved: 0 means no method chosen yet, 1 Wi-Fi and 2 cable,
     * as set in onClick.
     */
    public static final String KEY_INIT_BY_WIFI = "key-init-by-wifi";
    /**
     * Base in onProgressUpdate from which the waiting step's second value is subtracted; the
     * worker passes 0, giving 12.
     */
    public static final int ADD_CAMERA_EXPIRED_SECONDS = 12;
    /**
     * Progress codes posted by the worker and matched in onProgressUpdate as values[0].
     */
    private static final int STEP_ADD_SUCCESSED = 2;
    /**
     * 等待设备上线完成添加
     */
    private static final int STEP_WAITING_EVENT = 1;
    /**
     * 等待移动端生成二维码
     */
    private static final int STEP_GENERATED_QRCODE = 0;
    private static final int STEP_USER_CANCELED = -1;
    /**
     * Worker started by startConfigTask. onActivityResult checks whether it exists to choose
     * between notifying it and starting a new one, and onDestroy cancels it.
     */
    private AsyncTask<Void, Integer, String> mCfgTask;
    private AsyncTask<Void, Integer, String> mCfgByCableTask;
    /**
     * The worker sets this false just before it waits for the QR step, and onActivityResult then
     * overwrites it: any result other than RESULT_OK counts as a cancel.
     */
    private boolean mUserCanceled = true;
    /**
     * Current Wi-Fi SSID without surrounding quotes. It is filled in onActivityCreated or by the
     * worker, and kept across recreation so the worker can skip its Wi-Fi checks.
     */
    private String mSSID;
    /**
     * Set when the QR activity returns, so a worker that reaches the scan step afterwards does not
     * wait for a notify that has already happened.
     */
    private boolean mQRCodeScanedByCamera = false;
    /**
     * Unit id passed to MCHelper.queryOnePU while polling; saved and restored under F_ST_PUID.
     */
    private String mPuid;
    private static final String F_ST_PUID = "F_ST_PUID";
    /**
     * Written by onClick on the UI thread and read by the worker thread; a value of 0 makes the
     * worker wait.
     */
    private int mConfigMethod;
    /**
     * Advanced once with showNext when the QR activity returns in Wi-Fi mode.
     */
    ViewAnimator mConfigByWifiAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfigMethod = 0;
        // Restores what the worker needs after recreation. With no saved state the method stays 0,
        // so the worker waits for a button.
        if (null != savedInstanceState) {
            mSSID = savedInstanceState.getString(KEY_CURRENT_SSID);
            mPuid = savedInstanceState.getString(F_ST_PUID);
            mConfigMethod = savedInstanceState.getInt(KEY_INIT_BY_WIFI, 0);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.config_camera_fragment2, container, false);
        mConfigByWifiAnimator = (ViewAnimator) view.findViewById(R.id.config_camera_by_wifi_animator);
        // After recreation the intro is hidden and the saved method's container is shown; any
        // saved value other than 1, including 0, shows the cable container.
        if (savedInstanceState != null) {
            view.findViewById(R.id.config_camera_intro_ref).setVisibility(View.GONE);
            if (savedInstanceState.getInt(KEY_INIT_BY_WIFI, 0) == 1) {
                view.findViewById(R.id.config_camera_by_wifi_container).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.config_camera_by_cable_container).setVisibility(View.VISIBLE);
            }
        }
        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CURRENT_SSID, mSSID);
        outState.putString(F_ST_PUID, mPuid);
        // The chosen configuration method is saved, and onCreateView uses this to choose which
        // container to show again. onCreate reads the same key back with getInt.
        outState.putInt(KEY_INIT_BY_WIFI, mConfigMethod);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Context applicationContext = getActivity().getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        Button ref = (Button) getView().findViewById(R.id.config_camera_by_wifi);
        // With no connected network, the Wi-Fi button text gets a notice appended that Wi-Fi will
        // be turned on.
        if (info == null || !info.isConnected()) {
            ref.setText(applicationContext.getString(R.string.config_with_wifi_network) + applicationContext.getString(R.string.app_will_open_your_wifi));
        } else {
            // Only a Wi-Fi connection yields an SSID. One leading and one trailing double quote
            // are stripped, so a quoted "Home" becomes Home.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                String currentSSIS = Wifi.getCurrentSSID(getActivity());
                if (currentSSIS != null) {
                    if (currentSSIS.startsWith("\"")) {
                        currentSSIS = currentSSIS.substring(1);
                    }
                    if (currentSSIS.endsWith("\"")) {
                        currentSSIS = currentSSIS.substring(0, currentSSIS.length() - 1);
                    }
                    mSSID = currentSSIS;
                }
            }
            // Connected but with no SSID found: the button shows the same notice as when offline.
            if (mSSID == null) {
                ref.setText(applicationContext.getString(R.string.config_with_wifi_network) + applicationContext.getString(R.string.app_will_open_your_wifi));
            }
        }
        // Registers this fragment for the method buttons, the result button and the SSID switch;
        // onClick dispatches on the view id.
        getView().findViewById(R.id.config_camera_by_cable).setOnClickListener(this);
        getView().findViewById(R.id.config_camera_by_wifi).setOnClickListener(this);
        getView().findViewById(R.id.config_camera_by_wifi_error_result_btn).setOnClickListener(this);
        getView().findViewById(R.id.config_camera_step_three_switch_ssid).setOnClickListener(this);
        // Animates the visibility changes onClick makes when it hides the intro and shows a method
        // container.
        LayoutTransition transition = new LayoutTransition();
        ViewGroup root = (ViewGroup) getView().findViewById(R.id.config_camera_container);
        root.setLayoutTransition(transition);
        // The worker starts here only on a fresh creation. After recreation, onActivityResult
        // starts one when the QR activity returns.
        if (savedInstanceState == null) {
            startConfigTask(applicationContext);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN_QR) {
            // The flags are set before the worker is woken, so it sees the outcome as soon as its
            // wait returns.
            mUserCanceled = resultCode != Activity.RESULT_OK;
            mQRCodeScanedByCamera = true;
            if (mConfigMethod == 1) {
                mConfigByWifiAnimator.showNext();
            }
            // A running worker is blocked in wait on this fragment and is woken here. After
            // recreation there is no worker, so a new one starts, and because
            // mQRCodeScanedByCamera is already true it skips the scan wait.
            if (null != mCfgTask) {
                synchronized (this) {
                    notify();
                }
            } else {
                startConfigTask(getActivity().getApplicationContext());
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog mDialog = getDialog();
        // safety check
        if (mDialog == null) {
            return;
        }
        // Sizes the dialog to 300 density-independent pixels wide, e.g. 600 px at density 2.0,
        // with content height and centred.
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        lp.width = (int) (300 * getResources().getDisplayMetrics().density);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        mDialog.getWindow().setAttributes(lp);
        mDialog.setTitle(R.string.config_cmaera);
        // Touches outside do not dismiss the dialog, and the screen stays on while it waits for
        // the camera.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Asks the channel for the F_ST_PUID value of the ST resource with a common GET request. On
     * return code 0 the element's Value attribute is written to puid[0], so the caller must pass
     * an array of at least one. Any other code leaves puid untouched and is returned as is.
     */
    public int getPuid(MC mc, String[] puid) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        int retcode = -1;
        Element[] getRoot;
        getRoot = new Element[]{MCHelper.generateCommonGETRoot(mc, "F_ST_PUID", new MCHelper.ResInfo("", "ST", 0))};
        retcode = MCHelper.requestCommonResp(getRoot, (byte) 0xc9, null, new String[]{"F_ST_PUID"}, mc);
        if (retcode == 0) {
            puid[0] = getRoot[0].getAttribute("Value");
        }
        return retcode;
    }

    //the cable config task should wait
    private void startConfigTask(final Context gloableContext) {
        // Runs on the thread pool executor, so its long blocking waits do not hold up tasks on the
        // default serial executor. mFOS, mCameraAdded, mPeerUnit and mWifiPwd belong to this one
        // task.
        mCfgTask = new AsyncTask<Void, Integer, String>() {
            private Printer mFOS;
            boolean mCameraAdded = false;

            @Override
            protected String doInBackground(Void... params) {
                String tips = null;
                ConnectivityManager cm = (ConnectivityManager) gloableContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                PrintStream fos = null;
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
                    // Appends to cfgcamera.log under TheApp.sRoot, so each run adds a block framed
                    // by begin and end lines.
                    fos = new PrintStream(new FileOutputStream(TheApp.sRoot + "/cfgcamera.log", true));
                    mFOS = new PrintStreamPrinter(fos);
                    mFOS.println("*****************************************\tCfgByWIFI begin\t*****************************************");
                    mFOS.println("Time:\t" + sdf.format(new Date()));
                    mFOS.println("Version:\t" + gloableContext.getPackageManager().getPackageInfo(gloableContext.getPackageName(), 0).versionName);
                    mFOS.println("MODEL:\t" + Build.MODEL);
                    // Loops until cancelled. onDestroy cancels with interruption, which makes a
                    // pending wait or sleep throw InterruptedException and lands in the catch
                    // below.
                    while (!isCancelled()) {
                        // No method chosen yet: block on the fragment monitor until onClick or
                        // onActivityResult calls notify, then loop to read mConfigMethod again.
                        if (mConfigMethod == 0) {
                            synchronized (ConfigCameraFragment.this) {
                                ConfigCameraFragment.this.wait();
                            }
                            continue;
                        } else if (mConfigMethod == 1) {
                            // Wi-Fi mode without a known SSID: turn Wi-Fi on and retry once a
                            // second until the active network is Wi-Fi, then read and unquote the
                            // SSID.
                            if (mSSID == null) {
                                mFOS.println(sdf.format(new Date()) + "\t判断WIFI是否启用");
                                NetworkInfo nwinfo = cm.getActiveNetworkInfo();
                                if (nwinfo == null || nwinfo.getType() != ConnectivityManager.TYPE_WIFI) {
                                    WifiManager wifiManager = (WifiManager) gloableContext.getSystemService(Context.WIFI_SERVICE);
                                    mFOS.println(sdf.format(new Date()) + "\tWIFI没有启用..");
                                    wifiManager.setWifiEnabled(true);
                                    Thread.sleep(1000);
                                    continue;
                                }
                                // A null list of configured networks is treated the same as Wi-Fi
                                // being off.
                                if (Wifi.getConfiguredNetworks(gloableContext) == null) {
                                    WifiManager wifiManager = (WifiManager) gloableContext.getSystemService(Context.WIFI_SERVICE);
                                    wifiManager.setWifiEnabled(true);
                                    mFOS.println(sdf.format(new Date()) + "\tWIFI没有启用...");
                                    Thread.sleep(1000);
                                    continue;
                                }
                                mSSID = Wifi.getCurrentSSID(gloableContext);
                                if (!TextUtils.isEmpty(mSSID)) {
                                    if (mSSID.startsWith("\"")) {
                                        mSSID = mSSID.substring(1);
                                    }
                                    if (mSSID.endsWith("\"")) {
                                        mSSID = mSSID.substring(0, mSSID.length() - 1);
                                    }
                                }
                                mFOS.println(sdf.format(new Date()) + "\t当前WIFI:" + mSSID);
                                mFOS.println("select camera' wifi begin");
                                // Posts the step that, on the UI thread, shows the SSID and arms
                                // the next-step button. Posting does not block, so the worker goes
                                // on to the wait below.
                                publishProgress(STEP_GENERATED_QRCODE);//tell user to 去选择wifi

                                mFOS.println(sdf.format(new Date()) + "\t让用户选择设备连接的WIFI网络，并让设备扫描");
                            } else {
                                // The SSID is already known, e.g. restored from saved state, so
                                // the Wi-Fi checks are skipped.
                                publishProgress(STEP_GENERATED_QRCODE);
                                mFOS.println(sdf.format(new Date()) + "\t用户已经在之前选择过WIFI网络。这里应该是后台销毁了");
                            }
                        } else {
                            // Cable mode: the same step makes onProgressUpdate open the QR
                            // activity straight away.
                            mFOS.println(sdf.format(new Date()) + "\t当前配置模式为网线");
                            publishProgress(STEP_GENERATED_QRCODE);
                        }
                        // Clears the cancel flag and waits for onActivityResult to report. If the
                        // scan has already returned, the wait is skipped so the earlier notify is
                        // not missed.
                        if (!mQRCodeScanedByCamera) {
                            mUserCanceled = false;
                            synchronized (ConfigCameraFragment.this) {
                                ConfigCameraFragment.this.wait();
                            }
                        }
                        // Returns the canceled text, which onPostExecute shows in place of the
                        // success text.
                        if (mUserCanceled) {//user canceled
                            mFOS.println(sdf.format(new Date()) + "\t已取消添加");
                            tips = gloableContext.getString(R.string.add_camera_canceled);
                            return tips;
                        } else {
                            // Polls once a second, posting the waiting step with 0 as its second
                            // value, until the camera is added or the task is cancelled.
                            while (!mCameraAdded && !isCancelled()) {
                                mFOS.println("设备扫描完成，等待设备上线 : " + mSSID);
                                boolean eventFetched = false;
                                Thread.sleep(1000);
                                if (!mCameraAdded) {
                                    publishProgress(STEP_WAITING_EVENT, 0);
                                } else {
                                    break;
                                }
                                if (!eventFetched) {
                                    continue;
                                }
                                // With a channel present, queries the unit by mPuid. Code 0 stores
                                // it and posts STEP_ADD_SUCCESSED, and returning null makes
                                // onPostExecute show the success text.
                                if (TheApp.sMc != null) {
                                    PeerUnit prev = mPeerUnit;
                                    PeerUnit camera[] = new PeerUnit[1];
                                    int retcode = MCHelper.queryOnePU(TheApp.sMc, mPuid, camera);
                                    mFOS.println("queryOnePU :" + retcode);
                                    if (retcode == 0) {
                                        mPeerUnit = camera[0];
                                        publishProgress(STEP_ADD_SUCCESSED);
                                        return null;
                                    }
                                } else {
                                    mFOS.println("channel not build yet!");
                                    Thread.sleep(1000);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including interruption, becomes the result text; string
                    // concatenation turns a null message into the word null.
                    tips = "" + e.getMessage();
                } finally {
                    // Closes the log block and the file whether the task returned, failed or was
                    // interrupted.
                    if (mFOS != null) {
                        mFOS.println("*****************************************\tCfgByWIFI end\t*****************************************");
                    }
                    if (fos != null)
                        fos.close();
                }
                return tips;
            }

            // Runs only when the task was not cancelled. A null result means success and any other
            // string is shown as the reason; the spinner is hidden and the button that dismisses
            // the dialog is shown.
            @Override
            protected void onPostExecute(final String s) {
                super.onPostExecute(s);
                String tips = s;
                if (tips == null) {
                    tips = gloableContext.getString(R.string.config_camera_successfull);
                }
                ((TextView) getView().findViewById(R.id.config_camera_progress_four_desc)).setText(tips);
                getView().findViewById(R.id.config_camera_progress_four_progress).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.config_camera_by_wifi_error_result_btn).setVisibility(View.VISIBLE);
            }

            // Set from the query just before STEP_ADD_SUCCESSED is posted, then read on the UI
            // thread to hand the camera to MainActivity.
            private PeerUnit mPeerUnit;

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Progress can arrive after a cancel or after the view is gone; both cases are
                // ignored so that no view lookup fails.
                if (isCancelled()) {
                    return;
                }
                final View view = getView();
                if (view == null) {
                    return;
                }
                switch (values[0]) {
                    case STEP_WAITING_EVENT:
                        // STEP_WAITING_EVENT must carry a second value; the worker's 0 gives 12 -
                        // 0 = 12.
                        int time = ADD_CAMERA_EXPIRED_SECONDS - values[1];
                        ((TextView) view.findViewById(R.id.config_camera_progress_four_desc)).setText(R.string.waitting_camera_online);
                        break;
                    // Requires the host activity to be MainActivity, because the cast fails
                    // otherwise.
                    case STEP_ADD_SUCCESSED:
                        ((MainActivity) getActivity()).addCamera(mPeerUnit);
                        break;
                    // Wi-Fi mode arms the next-step button and other modes open the QR activity
                    // directly. Each post replaces the listener, so only the latest one is active.
                    case STEP_GENERATED_QRCODE:
                        if (ConfigCameraFragment.this.mConfigMethod == 1) {
                            ((TextView) view.findViewById(R.id.config_camera_step_three_apname)).setText(String.format(gloableContext.getString(R.string.your_wifi_name_is_x_camera_will_connect), mSSID));
                            view.findViewById(R.id.config_camera_next_step).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EditText etPwd = (EditText) view.findViewById(R.id.config_camera_step_three_appwd);
                                    etPwd.setError(null);
                                    mWifiPwd = etPwd.getText().toString();
                                    // Accepts an empty password or one of at least 8 characters.
                                    // For example, abc (3 characters) is rejected with an error,
                                    // while an empty field or abcdefgh passes.
                                    if (mWifiPwd.length() != 0 && mWifiPwd.length() < 8) {
                                        etPwd.setError(gloableContext.getString(R.string.password_should_at_lest_8_length_or_empty));
                                        etPwd.requestFocus();
                                    } else {
                                        Intent intent = new Intent(getActivity(), QRCodeGeneraterActivity.class);
                                        // Prefixes each value with its length, so SSID Home with
                                        // password abcdefgh gives ssid[4]Home,pwd[8]abcdefgh.
                                        intent.putExtra("extra-conent", String.format("ssid[%d]%s,pwd[%d]%s", mSSID.length(), mSSID, mWifiPwd.length(), mWifiPwd));
                                        // Started from the fragment so the result comes back to
                                        // this fragment's onActivityResult with REQUEST_SCAN_QR.
                                        ConfigCameraFragment.this.startActivityForResult(intent, REQUEST_SCAN_QR);
                                    }

                                }
                            });
                        } else {
                            // Cable mode opens the QR activity with fixed content, and its result
                            // resumes the worker the same way.
                            Intent intent = new Intent(getActivity(), QRCodeGeneraterActivity.class);
                            intent.putExtra("extra-conent", "heheheheeh");
                            ConfigCameraFragment.this.startActivityForResult(intent, REQUEST_SCAN_QR);
                        }
                        break;
                }
            }

            // Password typed in the Wi-Fi step, used only to build the QR content.
            private String mWifiPwd;
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the worker, which is usually blocked in wait or sleep, so it
        // ends instead of waiting for a notify that will not come, and onPostExecute does not run.
        if (null != mCfgTask) {
            mCfgTask.cancel(true);
            mCfgTask = null;
        }
        if (null != mCfgByCableTask) {
            mCfgByCableTask.cancel(true);
            mCfgByCableTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The two method buttons store the choice and notify the worker blocked on this fragment;
        // the result button closes the dialog.
        switch (v.getId()) {
            case R.id.config_camera_by_cable:
                getView().findViewById(R.id.config_camera_intro_ref).setVisibility(View.GONE);
                getView().findViewById(R.id.config_camera_by_cable_container).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.config_camera_by_cable_desc_container_ref).findViewById(R.id.config_camera_progress_one_desc)).setText(R.string.plz_connect_and_config_camera);
                // Selects cable mode; the worker's loop treats any value other than 0 and 1 as
                // cable.
                mConfigMethod = 2;
                synchronized (ConfigCameraFragment.this) {
                    ConfigCameraFragment.this.notify();
                }
                break;
            case R.id.config_camera_by_wifi:
                getView().findViewById(R.id.config_camera_intro_ref).setVisibility(View.GONE);
                getView().findViewById(R.id.config_camera_by_wifi_container).setVisibility(View.VISIBLE);
                // Selects Wi-Fi mode; the worker then checks Wi-Fi and posts the SSID step.
                mConfigMethod = 1;
                synchronized (ConfigCameraFragment.this) {
                    ConfigCameraFragment.this.notify();
                }
                break;
            case R.id.config_camera_by_wifi_error_result_btn:
                dismiss();
                break;
        }
    }
}
