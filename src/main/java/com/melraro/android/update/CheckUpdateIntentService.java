/*
 * Checks a remote update service for a newer app version, keeps the answer in the default shared
 * preferences, and gives UI code helpers to prompt for and install that version. startCheckUpdate
 * sends ACTION_CHECK_UPDATE to this IntentService, whose worker thread tries a configured endpoint
 * and then a default one, rewrites the cached keys and reports through a ResultReceiver. The
 * static helpers read those cached keys later, decide whether an update is optional or forced, and
 * either send ACTION_START_DOWNLOAD back to the service for a system download or download the APK
 * themselves in an AsyncTask. A receiver registered in onCreate launches the package installer
 * when a system download completes.
 */
package com.melraro.android.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CheckUpdateIntentService extends IntentService {
    public static final String ACTION_CHECK_UPDATE = "com.melraro.android.update.ACTION_CHECK_UPDATE";
    public static final String ACTION_START_DOWNLOAD = "com.melraro.android.update.ACTION_START_DOWNLOAD";
    private static final String ACTION_CANCEL_NOTIFY = "com.melraro.android.update.ACTION_CANCEL_NOTIFY";

    /**
     * Preference keys for the cached check result, written by handleActionCheckUpdate and read by
     * the helpers; the update log is cached under EXTRA_UPDATE_LOG, so that extra name also serves
     * as a preference key.
     */
    public static final String KEY_CACHED_VERSION = "cached_version";
    public static final String KEY_CACHED_URL = "cached_url";
    public static final String KEY_CACHED_REQUEST_VERSION = "cached_request_version";

    /**
     * When this extra is missing or empty, onHandleIntent uses the package name as the app id
     * instead.
     */
    public static final String EXTRA_APP_ID = "extra_app_id";
    public static final String EXTRA_RESULT_RECEIVER = "extra-result-receiver";
    // 下载地址
    public static final String EXTRA_NEW_VERSION_DOWNLOAD_URL = "com.melraro.android.update.extra.DOWNLOAD_URL";
    // 请求的版本号
    public static final String EXTRA_REQUEST_VERSION = "com.melraro.android.update.extra.REQUEST_VERSION";
    // 找到的版本号
    public static final String EXTRA_NEW_VERSION_VERSIONNAME = "com.melraro.android.update.extra.NEW_VERSION_VERSIONNAME";
    // 更新日志
    public static final String EXTRA_NEW_VERSION_UPDATE_LOG = "com.melraro.android.update.extra.UPDATE_LOG";

    // result receiver 返回的结果
    // RESULT_CHECK_NEW_VERSION_DONE
    public static final int RESULT_CHECK_NEW_VERSION_DONE = 4871;

    //------------------------deprecated
    private static final int NOTIFY_ID = 4870;
    /**
     * Each deprecated alias holds the same value as its newer name, so either constant reads the
     * same extra; onStart and helperforceUpdateApp still use these older names.
     */
    @Deprecated
    public static final String RESULT_NEW_VERSION_NAME_VALUE = EXTRA_NEW_VERSION_VERSIONNAME;
    @Deprecated
    public static final String EXTRA_DOWNLOAD_URL = EXTRA_NEW_VERSION_DOWNLOAD_URL;
    @Deprecated
    public static final String EXTRA_UPDATE_LOG = EXTRA_NEW_VERSION_UPDATE_LOG;
    /**
     * Not an alias: a separate key that carries the version used to build the downloaded APK's
     * file name.
     */
    @Deprecated
    public static final String EXTRA_NEWEST_VERSION = "com.melraro.android.update.extra.NEWEST_VERSION";

    @Deprecated
    public static final int RESULT_NEW_VERSION = RESULT_CHECK_NEW_VERSION_DONE;

    /**
     * @param resultReceiver 调用结束后，用来返回接Service结果的receiver,
     *                       RESULT CODE:
     *                       <ul>
     *                       <li>{@link #RESULT_CHECK_NEW_VERSION_DONE}检查更新结束</li>
     *                       </ul>
     *                       RESULT DATA:
     *                       <ul>
     *                       <li>{@link #EXTRA_NEW_VERSION_VERSIONNAME}新的版本</li>
     *                       <li>{@link #EXTRA_NEW_VERSION_DOWNLOAD_URL}新的版本下载地址</li>
     *                       </ul>
     */
    public static void startCheckUpdate(Context context, String appId, ResultReceiver resultReceiver) {
        // The receiver may be null; handleActionCheckUpdate then substitutes a main-looper
        // receiver with no listener, so its sends simply go nowhere.
        Intent intent = new Intent(context, CheckUpdateIntentService.class);
        intent.setAction(ACTION_CHECK_UPDATE);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);

        context.startService(intent);
    }

    public static void startCheckUpdate(Context context, String appId) {
        // Passing a null receiver means the caller gets no result and must read the cached
        // preference keys instead.
        startCheckUpdate(context, appId, null);
    }

    public static void startCheckUpdate(Context context) {
        // A null app id makes onHandleIntent fall back to this package's own name.
        startCheckUpdate(context, null);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so download events are seen only while
     * this service instance is alive.
     */
    private BroadcastReceiver mDownloadReceiver;

    public CheckUpdateIntentService() {
        super("CheckUpdateIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Both accepted actions are handled the same way: the download id (-1 when the
                // extra is absent) is looked up in DownloadManager to read that download's status.
                if (intent.getAction().equals("android.intent.action.VIEW_DOWNLOADS")
                        || intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor cursor = dm.query(query);

                    // An empty cursor, for example when no id came with the broadcast, skips the
                    // status handling and only logs.
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // On API 11 and later DownloadManager supplies the file's URI
                                // directly; older releases read the local URI string from the
                                // download row.
                                if (Build.VERSION.SDK_INT >= 11) {
                                    Uri uri = dm.getUriForDownloadedFile(id);
                                    installAPK(CheckUpdateIntentService.this, uri);
                                } else {
                                    String fileuri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                    installAPK(CheckUpdateIntentService.this, Uri.parse(fileuri));
                                }
                                break;

                            case DownloadManager.STATUS_FAILED:
                                // On failure the user is told, and the system downloads screen is
                                // opened from this service, which needs FLAG_ACTIVITY_NEW_TASK
                                // because it has no activity context.
                                Toast.makeText(CheckUpdateIntentService.this, "下载文件失败", Toast.LENGTH_SHORT).show();
                                Intent intent1 = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent1);
                                break;
                        }
                    }

                    Log.w("Main", intent.getAction() + " received!");
                } else if (intent.getAction().equals("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")) {

                    Log.w("Main", "ACTION_NOTIFICATION_CLICKED received!");
                }
            }
        };

        // The filter lists the same three actions that onReceive checks, so each broadcast it
        // receives reaches one of its branches.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_VIEW_DOWNLOADS);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(mDownloadReceiver, filter);
    }

    /**
     * Opens the package installer by sending VIEW with the APK MIME type; NEW_TASK is set because
     * the context may be this service rather than an activity.
     */
    private static void installAPK(Context _c, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _c.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Must pair with the registration in onCreate, or the receiver would leak when the service
        // is destroyed.
        unregisterReceiver(mDownloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Runs on the main thread. Download and cancel intents are handled here and never reach
        // super.onStart, so they are not queued for onHandleIntent and the worker does not stop
        // the service on their behalf.
        String action = intent.getAction();
        if (ACTION_START_DOWNLOAD.equals(action)) {

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);

            // Read with the deprecated key names, which match what helperforceUpdateApp puts into
            // the intent.
            String url = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
            String newest = intent.getStringExtra(EXTRA_NEWEST_VERSION);

            final Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
            // The APK MIME type is forced whatever the URL's extension is, so the completed file
            // opens in the installer.
            request.setMimeType("application/vnd.android.package-archive");
            // Download notification visibility is set through the API 11 call where it exists,
            // otherwise through the older running-notification flag.
            if (Build.VERSION.SDK_INT >= 11)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            else
                request.setShowRunningNotification(true);
            request.setVisibleInDownloadsUi(true);

            request.setTitle(getResources().getString(R.string.app_name));
            // For example, an app name of Foo and a newest version of 1.2.3 give Foo_1.2.3.apk in
            // the public Downloads directory, which is created first so the destination call can
            // find it.
            String apkname = String.format("%s_%s.apk", getString(R.string.app_name), newest);
            File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists()) dir.mkdirs();

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkname);

            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // -1 stays as a marker when enqueue throws; the finally block then hands the URL to
            // whatever app handles VIEW, such as a browser, and shows a toast if even that cannot
            // start.
            long downloadId = -1;
            try {
                downloadId = downloadManager.enqueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // 系统下载失败时交给浏览器下载
                if (downloadId == -1) {
                    try {
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        intent1.setData(Uri.parse(url));
                        startActivity(intent1);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (ACTION_CANCEL_NOTIFY.equals(action)) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
        } else {
            // Any other action, including ACTION_CHECK_UPDATE, goes to the IntentService queue and
            // so to onHandleIntent on the worker thread.
            super.onStart(intent, startId);
        }
    }

    /**
     * 此方法运行在worker thread上
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service, so there is nothing to do.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_CHECK_UPDATE.equals(action)) {
            String appId = intent.getStringExtra(EXTRA_APP_ID);
            ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);

            // Example: no app id extra, or an empty one, makes the check run for getPackageName().
            appId = TextUtils.isEmpty(appId) ? getPackageName() : appId;

            handleActionCheckUpdate(appId, receiver);
        }
    }

    /**
     * The arrays are output slots filled by WebHelper: newestVersion[0] is read as the found
     * version, [1] as the request version and [2] as the update log, and downloadUrl[0] as the
     * URL. Both attempts reuse the same arrays.
     */
    private void handleActionCheckUpdate(String appId, ResultReceiver receiver) {
        String[] newestVersion = new String[3];
        String downloadUrl[] = new String[1];
        { // 优先使用WebService检查更新
            SharedPreferences preferences;
            int ret = -1;
            boolean needHandle = true;
            if (receiver == null) {
                receiver = new ResultReceiver(new Handler(Looper.getMainLooper()));
            }
            try {
                // 尝试联系本地WebService 获取更新信息
                if (TextUtils.isEmpty(WebHelper.URL1)) throw new IllegalArgumentException("URL1 ignore..");
                // The configured endpoint is tried first. When WebHelper.URL1 is empty the
                // exception thrown above is swallowed and control falls through to the default
                // server.
                ret = WebHelper.startCheckUpdateService(WebHelper.URL1, appId, newestVersion, downloadUrl);
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Only a return of 0 with a non-empty version counts as a hit: the cache is
                // rewritten, the caller gets a result bundle, and needHandle=false ends the
                // method. Every other outcome clears the cache and sends nothing from this block.
                if (ret == 0) {
                    if (!TextUtils.isEmpty(newestVersion[0])) {
                        needHandle = false;
                        preferences.edit()
                                .putString(KEY_CACHED_VERSION, newestVersion[0])
                                .putString(KEY_CACHED_REQUEST_VERSION, newestVersion[1])
                                .putString(KEY_CACHED_URL, downloadUrl[0])
                                .putString(EXTRA_UPDATE_LOG, newestVersion[2])
                                .commit();
                        Bundle bundle = new Bundle();
                        bundle.putString(EXTRA_NEW_VERSION_VERSIONNAME, newestVersion[0]);
                        bundle.putString(EXTRA_NEW_VERSION_DOWNLOAD_URL, downloadUrl[0]);
                        bundle.putString(EXTRA_NEW_VERSION_UPDATE_LOG, newestVersion[2]);
                        receiver.send(RESULT_CHECK_NEW_VERSION_DONE, bundle);
                    } else {
                        preferences.edit()
                                .putString(KEY_CACHED_VERSION, null)
                                .putString(KEY_CACHED_REQUEST_VERSION, null)
                                .putString(KEY_CACHED_URL, null)
                                .putString(EXTRA_UPDATE_LOG, null)
                                .commit();

                    }
                } else {
                    preferences.edit()
                            .putString(KEY_CACHED_VERSION, null)
                            .putString(KEY_CACHED_REQUEST_VERSION, null)
                            .putString(KEY_CACHED_URL, null)
                            .putString(EXTRA_UPDATE_LOG, null)
                            .commit();

                }
            } catch (Exception e) {
            }
            // Still true after an empty URL1, any exception, a non-zero return or an empty
            // version, which all lead to the second attempt.
            if (!needHandle) return;
        }
        // 使用默认服务器
        {
            try {
                // Second attempt against a fixed default server, using the same output arrays.
                int ret = WebHelper.startCheckUpdateService("http://update.example:9580/appver/service/qx_appver_service.php?wsd", appId, newestVersion, downloadUrl);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Each outcome here ends with one RESULT_CHECK_NEW_VERSION_DONE: a bundle on a
                // hit, or a null bundle for no version, a non-zero return or an exception, after
                // which the cache is cleared except in the exception case.
                if (ret == 0) {
                    if (!TextUtils.isEmpty(newestVersion[0])) {
                        preferences.edit()
                                .putString(KEY_CACHED_VERSION, newestVersion[0])
                                .putString(KEY_CACHED_REQUEST_VERSION, newestVersion[1])
                                .putString(KEY_CACHED_URL, downloadUrl[0])
                                .putString(EXTRA_UPDATE_LOG, newestVersion[2])
                                .commit();
                        Bundle bundle = new Bundle();
                        bundle.putString(EXTRA_NEW_VERSION_VERSIONNAME, newestVersion[0]);
                        bundle.putString(EXTRA_NEW_VERSION_DOWNLOAD_URL, downloadUrl[0]);
                        bundle.putString(EXTRA_NEW_VERSION_UPDATE_LOG, newestVersion[2]);
                        receiver.send(RESULT_CHECK_NEW_VERSION_DONE, bundle);
                    } else {
                        preferences.edit()
                                .putString(KEY_CACHED_VERSION, null)
                                .putString(KEY_CACHED_REQUEST_VERSION, null)
                                .putString(KEY_CACHED_URL, null)
                                .putString(EXTRA_UPDATE_LOG, null)
                                .commit();
                        receiver.send(RESULT_CHECK_NEW_VERSION_DONE, null);
                    }
                } else {
                    preferences.edit()
                            .putString(KEY_CACHED_VERSION, null)
                            .putString(KEY_CACHED_REQUEST_VERSION, null)
                            .putString(KEY_CACHED_URL, null)
                            .putString(EXTRA_UPDATE_LOG, null)
                            .commit();
                    receiver.send(RESULT_CHECK_NEW_VERSION_DONE, null);
                }
            } catch (Exception e) {
                receiver.send(RESULT_CHECK_NEW_VERSION_DONE, null);
            }

        }
    }

    /**
     * Callback for helperDoUpdate; when none is given, the downloaded file goes straight to
     * installAPK.
     */
    public interface OnDownloadApk {
        /**
         * 下载完成后会调用此方法
         *
         * @param file 下载的APK文件
         */
        void onDownload(File file);
    }

    /**
     * 应用是否需要强制更新
     */
    public static boolean helperNeedForceUpdate(Context context, String forceUpdateVer) {
        // Returns true only when the installed versionName sorts below forceUpdateVer. For
        // example, installed 1.9 against 1.10 gives true, and an empty or null forceUpdateVer
        // gives false.
        if (TextUtils.isEmpty(forceUpdateVer)) return false;
        try {
            String currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return compareVersion(currentVersion, forceUpdateVer) < 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares dot-separated parts left to right, padding the shorter version with "0" parts, so
     * 1.2 equals 1.2.0. Parts are compared as numbers (10 beats 9), and if either part is not
     * numeric the two strings are compared instead, so 2a against 2b gives a negative result.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * 调用系统的下载功能来下载最新的版本
     *
     * @param activity 当前界面的Activity,通常是last visible activity
     * @param downloadUrl 下载地址
     */
    public static void helperforceUpdateApp(final Activity activity, final String newestVer, final String downloadUrl) {
        // Nothing is shown without a version. The dialog is not cancelable, so the user must
        // either update or leave.
        if (TextUtils.isEmpty(newestVer)) return;
        DialogInterface.OnClickListener  mOptionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Updating hands the download to this service through ACTION_START_DOWNLOAD and
                // swaps the activity to the updating layout; the other button finishes the
                // activity.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // 立刻更新
                    Intent intent = new Intent(activity, CheckUpdateIntentService.class);
                    intent.setAction(ACTION_START_DOWNLOAD);
                    intent.putExtra(EXTRA_NEWEST_VERSION, newestVer);
                    intent.putExtra(EXTRA_DOWNLOAD_URL, downloadUrl);
                    activity.startService(intent);
                    activity.setContentView(R.layout.activity_main_updating);
                } else {
                    // 退出应用程序
                    activity.finish();
                }
            }
        };
        new AlertDialog.Builder(activity).setTitle(R.string.update_hint)
                .setMessage(activity.getString(R.string.update_to_new) + newestVer + activity.getString(R.string.imm_update))
                .setPositiveButton(R.string.update2, mOptionListener)
                .setNegativeButton(R.string.exit, mOptionListener)
                .setCancelable(false)
                .show();
    }

    /**
     * 提示有新版本，然后下载最新的版本
     *
     * @param onNoDialog 如果玩家选择了“取消”按钮，则调用此OnClickListener
     */
    public static void helperTipAndUpdate(final Activity activity, final DialogInterface.OnClickListener onNoDialog) {
        // The update log comes from the cache written by the last successful check.
        final String updateLog = PreferenceManager.getDefaultSharedPreferences(activity).getString(EXTRA_UPDATE_LOG, null);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_available_desc))
                .setMessage(String.format(activity.getString(R.string.change_log), updateLog))
                .setPositiveButton(R.string.download_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Called without a listener, so a finished download is sent to installAPK.
                        helperDoUpdate(activity);
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel_update), onNoDialog)
                .show();
    }

    /**
     * 提示有新版本，然后下载最新的版本
     */
    public static void helperTipAndUpdate(Activity activity) {
        // With no cancel listener, cancelling just closes the prompt.
        helperTipAndUpdate(activity, null);
    }

    @Deprecated
    public static void helperDoUpdate(Activity activity) {
        // Same as passing a null listener: the downloaded APK goes to installAPK.
        helperDoUpdate(activity, null);
    }

    /**
     * 下载缓存的新版本APK，下载完成后回调{@link OnDownloadApk#onDownload(File)}
     * 如果<code>listener</code>参数为<code>null</code>，则回调方法默认为{@link #installAPK(Context, Uri)}
     *
     * @param listener 接受下载回调
     */
    public static void helperDoUpdate(final Activity activity, final OnDownloadApk listener) {
        // Uses the version and URL cached by the last check, so a check must have succeeded first.
        // The progress dialog cannot be cancelled and is closed in onPostExecute.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final String newestVer = preferences.getString(KEY_CACHED_VERSION, null);
        final String downladUrl = preferences.getString(KEY_CACHED_URL, null);

        View view = LayoutInflater.from(activity).inflate(R.layout.download_dlg_view, null, false);
        final TextView desc = ((TextView) view.findViewById(android.R.id.text1));
        final TextView size = ((TextView) view.findViewById(android.R.id.text2));
        final AlertDialog dlg = new AlertDialog.Builder(activity).setView(view).setCancelable(false).show();

        // mTotalLength stays -1 when the server sends no content length, which disables both the
        // progress updates and the final length check.
        final AsyncTask<Object, Long, Integer> task = new AsyncTask<Object, Long, Integer>() {
            // 总文件长度
            int mTotalLength = -1;
            File mDstApk;
            String mErrorDetail;
            int mState = 0;

            @Override
            protected Integer doInBackground(Object... params) {
                HttpURLConnection httpc = null;
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    // Result codes: 0 for a finished download, -1 when no storage directory
                    // exists, -2 for an exception with mErrorDetail set, and any other value is a
                    // non-200 HTTP status.
                    URL url = new URL(downladUrl);

                    httpc = (HttpURLConnection) url.openConnection();
                    httpc.connect();
                    if (httpc.getResponseCode() == 200) {
                        mTotalLength = httpc.getContentLength();
                        inputStream = httpc.getInputStream();

                        String fileName = String.format("%s_%s.apk", activity.getString(R.string.app_name), newestVer);

                        // The public Downloads directory is tried first; if it still does not
                        // exist after mkdirs, a directory named after the app on external storage
                        // is tried instead.
                        File outputFile = (new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS));
                        outputFile.mkdirs();
                        if (!outputFile.exists()) {
                            outputFile = (new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)));
                            outputFile.mkdirs();
                        }
                        if (outputFile.exists()) {
                            mDstApk = new File(outputFile, fileName);
                            outputStream = new FileOutputStream(mDstApk);

                            // Reads in 400 KB chunks and publishes progress at most once a second,
                            // and only when the total length is known.
                            byte[] buffer = new byte[400 * 1024];
                            int len;
                            long start = SystemClock.uptimeMillis();
                            long receivedLength = 0;
                            while ((len = inputStream.read(buffer)) != -1) {
                                // After cancel, AsyncTask calls onCancelled instead of
                                // onPostExecute, so this early 0 never triggers an install.
                                if (isCancelled()) return 0;
                                receivedLength += len;
                                // 每秒最多刷新一次进度
                                if (mTotalLength > 0 && SystemClock.uptimeMillis() - start >= 1000) {
                                    publishProgress(receivedLength);
                                    start = SystemClock.uptimeMillis();
                                }
                                outputStream.write(buffer, 0, len);
                            }
                            outputStream.flush();
                            outputStream.close();
                            // A mismatch between the declared length and the written file throws,
                            // and the catch below turns it into -2 with "Network error"; for
                            // example, 5,000,000 declared and 4,800,000 written.
                            if (mTotalLength >= 0 && mDstApk.length() != mTotalLength) {
                                throw new IOException("file length not equal to total length.");
                            }
                        } else {
                            return -1;
                        }
                    } else {
                        // A status such as 404 is returned unchanged; onPostExecute has no branch
                        // for it, so the dialog only closes.
                        return httpc.getResponseCode();
                    }
                } catch (MalformedURLException e) {
                    // Both this catch and the next come before the general IOException catch, so
                    // their exception messages are kept as the error detail.
                    e.printStackTrace();
                    mErrorDetail = e.getMessage() + "";
                    return -2;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    mErrorDetail = e.getMessage() + "";
                    return -2;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    mErrorDetail = "Network error";
                    return -2;
                } finally {
                    // Runs on every return path, so the streams and connection are released
                    // whether the copy succeeded, failed or was cancelled.
                    try {
                        if (outputStream != null) outputStream.close();
                        if (inputStream != null) inputStream.close();
                    } catch (IOException e) {
                    }
                    if (httpc != null) httpc.disconnect();
                }

                return 0;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                // Runs only when mTotalLength is above 0. Example: 2,048,000 of 4,096,000 bytes
                // gives 50, shown as "50%" and "2000KB/4000KB"; %02d pads 5 to "05%".
                long percent = values[0] * 100 / mTotalLength;
                desc.setText(String.format("%02d%%", percent));
                size.setVisibility(View.VISIBLE);
                size.setText(String.format("%dKB/%dKB", values[0] / 1024, mTotalLength / 1024));
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // The dialog is dismissed before any result is acted on.
                if (dlg.isShowing()) dlg.dismiss();
                if (result == 0) {
                    if (listener == null)
                        installAPK(activity, Uri.fromFile(mDstApk));
                    else listener.onDownload(mDstApk);
                } else if (result == -1) {
                    Toast.makeText(activity, R.string.download_file_err_storage_err, Toast.LENGTH_SHORT).show();
                } else if (result == -2) {
                    new AlertDialog.Builder(activity)
                            .setMessage(String.format("下载文件未成功（%s）", mErrorDetail))
                            .show();
                }
            }
        };
        // From API 11 the task is put on the thread pool explicitly; older releases use execute.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * 检查缓存的版本信息是否需要强制更新，需要时弹出强制更新对话框
     */
    public static boolean helperCheckCached(Activity activity) {
        // The cached request version is the lowest version allowed to run. When the installed one
        // is lower, the forced-update dialog is shown with the cached version and URL, and true is
        // returned so the caller can stop its normal startup.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String forceUpdateVer = preferences.getString(KEY_CACHED_REQUEST_VERSION, null);
        boolean needForce = helperNeedForceUpdate(activity, forceUpdateVer);
        if (needForce) {
            String newestVer = preferences.getString(KEY_CACHED_VERSION, null);
            String downladUrl = preferences.getString(KEY_CACHED_URL, null);
            helperforceUpdateApp(activity, newestVer, downladUrl);
        }
        return needForce;
    }

    /**
     * 是否有可用的新版本。
     */
    public static boolean helperNewVersionAvailable(Activity activity) {
        // True only when a version is cached and the installed versionName sorts below it by
        // compareVersion.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String newestVer = preferences.getString(KEY_CACHED_VERSION, null);
        if (TextUtils.isEmpty(newestVer)) return false;
        try {
            String currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            return compareVersion(currentVersion, newestVer) < 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取缓存的下载地址
     */
    public static String helperGetDownloadUrl(Context activity, String appId) {
        // Returns the cached download URL; when none is cached, the appId argument is returned as
        // the default.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String url = preferences.getString(KEY_CACHED_URL, appId);
        return url;
    }

    @Deprecated
    public static void helpNotify(Context context, String subtitle, String desc, final String url, final String newestVer) {

    }


}
