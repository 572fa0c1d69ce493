/*
 * Bootstraps process-wide services when the app starts and holds the global state the rest of the
 * app reads through static members: the current device channel sMc, session strings, an in-memory
 * list of peer units, a bitmap LRU cache and a shared OkHttp client. The device command helpers
 * all follow one pattern: read sMc, build an XML request with MCHelper and TSXMLHelper, send it,
 * then read attributes from the response element left in arr[0]. They cache the results in
 * PeerUnit extras or in SharedPreferences files keyed by puid. A local broadcast receiver
 * registered in onCreate reacts to channel loss by clearing sMc, after which the command helpers
 * throw or return error codes. onCreate must have run before context(), the preference getters or
 * the bitmap cache methods are used, since they read fields it assigns.
 */
package com.melraro.android.hbqt.handeye;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.util.Printer;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.melraro.android.handeye.DataBaseOpenHelper;
import com.melraro.android.handeye.cookie.PersistentCookieStore;
import com.melraro.android.hbqt.handeye.web.WebHelper;
import com.melraro.media.util.codec.AudioDecoder;
import com.melraro.android.library.xtimber.XLogTree;
import com.melraro.channel.MC;
import com.melraro.channel.MCS;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;
import com.melraro.client.TSXMLHelper;
import com.melraro.common.DisplayFilter;
import com.melraro.common.MD5;
import com.melraro.log.Log;
import com.melraro.media.util.DTC;

import io.reactivex.Completable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import timber.log.Timber;

/**
 * Every member that shares state is static, so one set of values exists per process; the instance
 * methods are only the lifecycle callbacks, insertOrUpdatePhone and the inner interceptor.
 */
public class TheApp extends Application {
    public static final String CLIENT_TYPE = "aHandEye";
    /**
     * Session credentials set elsewhere; clear() nulls sToken, sUser and sWebPwd but leaves
     * sPassword as it is.
     */
    public static String sToken;
    public static String sUser;
    public static String sWebPwd;
    public static String sPassword;
    /**
     * The live device channel. Helpers copy it into a local before use, so a concurrent reset to
     * null by the channel-broken receiver cannot change the reference in the middle of a request.
     */
    public static TSChannel sMc;
    public static boolean sHasShareCamera = false;
    public static boolean sHasCamera = false;
    static Context _context;
    static Resources _resource;
    public static String sNumber;
    private static final String tag = "MyPeerUnitApp";

    public static final String SNAPSHOT = "Snapshot";

    public static final String KEY_ICVS_BIN_PWD_HASH = "icvs-bin-pwdhas";
    /**
     * Evaluated once at class load from external storage; MCS_LOG_PATH below is built from this
     * value at the same time, so changing sRoot later does not move that log path.
     */
    public static String sRoot = Environment.getExternalStorageDirectory().getPath() + "/HandEye";
    /**
     * A cached pool, which creates threads on demand and reuses idle ones, so submitted tasks are
     * not queued behind each other.
     */
    public static final ExecutorService S_EXECUTOR_SERVICE = Executors.newCachedThreadPool();
    public static boolean sFixAddress;
    public static String sAddress;
    public static String sEP;
    public static int sPort;
    public static Map<String, String> sEPIDToName = new HashMap<>();
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_EPID = "epid";
    public static final String KEY_PORT = "port";
    public static final String KEY_SUB_EPS = "sub-eps";

    public static final String HD_ENABLE = "zzy002";
    public static final String HD_DISABLE = "zzy001";

    public static String sName = "";

    public static final String QQ_SCOPE = "get_user_info";

    /**
     * Created in onCreate, sized in kilobytes; the cache methods below throw NullPointerException
     * if called before that.
     */
    private static LruCache<String, Bitmap> mMemoryCache;

    public String mContactName;

    /**
     * Resets the session credentials and empties the peer unit list, so later lookups through
     * findById or peerUnitAt see no units until they are added again.
     */
    public static void clear() {
        sToken = null;
        sUser = null;
        sWebPwd = null;

        sPeerUnits.clear();
    }

    /**
     * Decodes off the UI thread and sets the result on the view in onPostExecute; the view and
     * path travel as execute() parameters, while pictureSpaceHeight is captured from the enclosing
     * call. The returned task lets the caller cancel it.
     */
    public static AsyncTask showThumbnail(final ImageView imageView, String path, final int pictureSpaceHeight) {
        return new AsyncTask<Object, Integer, Bitmap>() {
            ImageView mImageView;
            String mPath;

            @Override
            protected Bitmap doInBackground(Object... params) {
                // Parameter order must match the execute(imageView, path) call at the end of this
                // method.
                mImageView = (ImageView) params[0];
                mPath = (String) params[1];
                // Video files get a platform micro-kind frame thumbnail and skip the sampling
                // logic used for images.
                if (mPath.endsWith(".mp4")) {
                    return ThumbnailUtils.createVideoThumbnail(mPath, MediaStore.Images.Thumbnails.MICRO_KIND);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // First pass only reads the image dimensions; outWidth is preset to -1 so that
                    // an unreadable file, which leaves the sizes unset, can be told apart from a
                    // real size.
                    options.inSampleSize = 1;
                    options.inJustDecodeBounds = true;
                    options.outWidth = -1;

                    BitmapFactory.decodeFile(mPath, options);

                    // Stops early on cancellation or when the bounds pass found no image, so the
                    // full decode is never tried on a bad file.
                    if (isCancelled() || options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                        return null;
                    }

                    // Shrinks by image height over target height, for example 1080 / 120 = 9; the
                    // platform decoder rounds a sample size down to a power of two, so this
                    // becomes 8. An image shorter than the target gives 0, which the decoder
                    // treats as 1; a pictureSpaceHeight of 0 throws ArithmeticException here.
                    options.inSampleSize = options.outHeight / pictureSpaceHeight;
                    options.inJustDecodeBounds = false;
                    options.inDither = false;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;//选择RGB_565选项节约内存
                    return BitmapFactory.decodeFile(mPath, options);
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // A null result, from a failed decode or a cancelled task, shows a plain colour
                // resource in place of the picture.
                if (bitmap != null) {
                    mImageView.setImageBitmap(bitmap);
                } else {
                    mImageView.setImageResource(R.color.contents_text);
                }
            }
        }.execute(imageView, path);
    }

    /**
     * Returns the application context stored in onCreate; before that it returns null.
     */
    public static synchronized Application context() {
        return (Application) _context;
    }

    public static Resources resources() {
        return _resource;
    }

    public static final String MCS_LOG_PATH = sRoot + "/log_native.log";

    private static String PREF_NAME = "creativelocker.pref";

    public static final String EXTRA_REFRESHING = "extra-refreshing";

    /**
     * Mode 4 is the platform's multi-process flag value for SharedPreferences.
     */
    public static SharedPreferences getPreferences() {
        return context().getSharedPreferences(PREF_NAME, 4);
    }

    public static SharedPreferences getPreferences(String name) {
        return context().getSharedPreferences(name, 4);
    }

    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {//key是图片唯一的键，bitmap就是图片本身。
        // The first bitmap stored under a key wins: a later put with the same key is ignored until
        // the entry is removed or evicted. Null keys or bitmaps are skipped because LruCache
        // rejects nulls.
        if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public static void removeBitmapFromMemoryCache(String key){
        mMemoryCache.remove(key);
    }

    public static Bitmap getBitmapFromMemCache(String key) {//获取key对应的bitmap对象
        return mMemoryCache.get(key);
    }

    public static boolean sRefreshPeerUnit = false;
    public static final String PRIVACY_PARAM_ENABLE = "PRIVACY_PARAM_ENABLE";

    public static final String F_ST_EnableGuard = "F_ST_EnableGuard";
    public static final String F_ST_LinkageParam = "F_ST_LinkageParam";
    public static final String F_ST_NATExternalIP = "F_ST_NATExternalIP";
    public static final String F_ST_NATExternalPort = "F_ST_NATExternalPort";

    public static final String F_ST_NewFirmwareValid = "F_ST_NewFirmwareValid";
    public static final String NEW_FIRMWARE_NEW_VERSION = "NewVersion";
    public static final String NEW_FIRMWARE_VALID = "Valid";
    public static final String NEW_FIRMWARE_MUST = "Must";

    public static final String F_IV_EnableCombined = "F_IV_EnableCombined";

    public static final String F_OA_OutputVolume = "F_OA_OutputVolume";

    /**
     * Derives a device-bound password: MD5 of the stored device id joined with a fixed string
     * literal, rendered as 32 lowercase hex characters by byteArray2String. The same device id
     * always yields the same password, and it is sent with the privacy requests below.
     */
    public static String generatePrivacyPassword(Context context) {
        String deviceId = PreferenceManager.getDefaultSharedPreferences(context).getString("device-id",null);
        // A missing id is only logged; the code still continues, and Java string concatenation
        // then turns the null into the text "null" in the hashed input.
        if (deviceId == null){
            Timber.e(new IllegalStateException("device-id is null... should not be"));
        }

        byte[] bs = MD5.encrypt((deviceId + " = MCHelper.generateCommonSETRoot(mc, F_ST_EnableGuard, new MCHelper.ResInfo(pu.getPuid(), pu.getResType(), pu.getResIdx()));\n" +
                "            Element p = TSXMLHelper.createElement(res, C.Param, C.Value, enabled ? \"1\" : \"0\");\n" +
                "            Element[] para").getBytes());
        return byteArray2String(bs);
    }

    /**
     * Maps a picture type code to a file extension: codes 0, 1 and 2 all give "jpeg", 3 gives
     * "bmp", 4 gives "png" and any other value gives null.
     */
    private static String pictureType2FileSuffix(byte type) {
        switch (type) {
            case 0:
                return "jpeg";
            case 1:
                return "jpeg";
            case 2:
                return "jpeg";
            case 3:
                return "bmp";
            case 4:
                return "png";
            default:
                return null;
        }
    }

    public static final String RECORD = "Record";
    protected static final String TAG_EVT = "key_event";

    @Override
    public void onTerminate() {
        // Channel library cleanup runs before the framework's own termination.
        MCHelper.cleanUp();

        super.onTerminate();
    }

    private BroadcastReceiver mReceiver;
    public static final String PREVIEW = "Preview";
    public static SQLiteDatabase sDB;

    /**
     * Shared peer unit list; every accessor below except clear() is a static synchronized method,
     * so they all lock on the TheApp class object.
     */
    private static List<PeerUnit> sPeerUnits = new ArrayList<>();
    public final static boolean USE_PWD_CONFIRM_FUNCTION = false;

    /**
     * Puid is the identity: if a unit with the same puid is already present, nothing changes.
     * Otherwise the unit goes to index 0, so newly added units appear first.
     */
    public static synchronized void addPeerUnitFront(PeerUnit pu){
        for (PeerUnit p : sPeerUnits){
            if (p.getPuid().equals(pu.getPuid()))
                return;
        }
        sPeerUnits.add(0, pu);
    }

    /**
     * Same puid check as addPeerUnitFront, but appends at the end and reports false for a
     * duplicate.
     */
    public static synchronized boolean addPeerUnit(PeerUnit pu) {
        for (PeerUnit p : sPeerUnits){
            if (p.getPuid().equals(pu.getPuid()))
                return false;
        }
        return sPeerUnits.add(pu);
    }

    /**
     * Removal by equals(); use the puid overload to remove by identifier no matter which instance
     * holds it.
     */
    public static synchronized boolean delPeerUnit(PeerUnit pu) {
        return sPeerUnits.remove(pu);
    }

    /**
     * Removes only the first unit whose puid matches and returns true; returns false when none
     * match. A null puid throws on equals.
     */
    public static synchronized boolean delPeerUnit(String puid) {
        Iterator<PeerUnit> iterator = sPeerUnits.iterator();
        while(iterator.hasNext()){
            if (puid.equals(iterator.next().getPuid())){
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Appends every element without the puid duplicate check used by addPeerUnit, so duplicates in
     * the input or against the list are kept.
     */
    public static synchronized void addPeerUnits(ArrayList<PeerUnit> unitArray) {
        sPeerUnits.addAll(unitArray);
    }

    public static synchronized void clearPeerUnits() {
        sPeerUnits.clear();
    }

    public static synchronized int peerUnitSize() {
        return sPeerUnits.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..size-1; the list can shrink
     * between a size check and this call, because each call takes the lock separately.
     */
    public static synchronized PeerUnit peerUnitAt(int pos) {
        return sPeerUnits.get(pos);
    }

    public static synchronized int indexOf(PeerUnit pu) {
        return sPeerUnits.indexOf(pu);
    }

    /**
     * Linear scan by puid returning the first match or null; findPeerUnit below does exactly the
     * same thing.
     */
    public static synchronized PeerUnit findById(String puid){
        for (PeerUnit pu : sPeerUnits){
            if (puid.equals(pu.getPuid())){
                return pu;
            }
        }
        return null;
    }


    public static synchronized PeerUnit findPeerUnit(String puid) {
        for (PeerUnit pu : sPeerUnits) {
            if (puid.equals(pu.getPuid())) {
                return pu;
            }
        }
        return null;
    }

    public static final boolean DEBUG = true;
    public static final String MODEL_CSU = "CSU";

    public static final String FLAVOR_FIREEYE = "fireeye";
    public static final String FLAVOR_GMEPE = "gmepe";
    public static final String FLAVOR_HBQT = "hbqt";
    public static final String FLAVOR_LUANMV = "luanmv";
    public static final String FLAVOR_SXXA = "sxxa";
    public static final String FLAVOR_TCTY = "tcty";
    public static final String FLAVOR_MELRARO = "melraro";

    public static final String MODEL_ENC = "ENC";
    public static final String MODEL_WENC = "WENC";

    public static IWXAPI api;
    public static final String TENCENT_APP_ID = "YOUR_TENCENT_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();

        // Logging is set up first, so everything later in startup can log through Timber.
        Timber.plant(new XLogTree(this, false));

        // Crash reporting starts early; the LogPrinter below also forwards caught throwables to
        // it.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

        // Any exception in this block leaves HTTP_CLIENT null, and startup continues anyway.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // User agent is the OS release, app version name and version code, for example
            // "10,2.1(21)" for release 10, version 2.1 and code 21.
            String userAgent = String.format("%s,%s(%d)", Build.VERSION.RELEASE, info.versionName, info.versionCode);
            // Response cache of 100 MB (100 * 1024 * 1024 bytes) in the external cache directory.
            Cache cache = new Cache(getExternalCacheDir(), 100 * 1024 * 1024);
            builder.addInterceptor(new UserAgentInterceptor(userAgent));

            // One persistent cookie store serves both the JVM-wide CookieHandler and, through
            // JavaNetCookieJar, the OkHttp client, so cookies set by either path are visible to
            // the other.
            CookieManager cookieManager = new CookieManager(new PersistentCookieStore(this), CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);

            builder.cookieJar(new JavaNetCookieJar(cookieManager));
            builder.cache(cache);
            HTTP_CLIENT = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registers with the messaging SDK at startup so later share calls can use api.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");

        // The native libraries are loaded before any of the channel, display and media startup
        // calls below.
        System.loadLibrary("TSChannel");
        // initialize tsdisplay
        System.loadLibrary("TSDisplay");
        // initialize tsmedia
        System.loadLibrary("TSMedia");

        // Creates the storage root, including missing parents, so files such as the native log
        // under sRoot have a directory to go into.
        new File(sRoot).mkdirs();
        MC.Startup();
        DTC.StartUp();
        AudioDecoder.Startup();

        MCS.startUp(true);

        // From here on context() and resources() return real values; code that runs earlier in
        // onCreate cannot use them.
        _context = getApplicationContext();
        _resource = _context.getResources();
        WebHelper.init(this);

        mContactName = getString(R.string.alarmer_phone_contacts_name);

        insertOrUpdatePhone("13900000000");
        insertOrUpdatePhone("4000000001");
        insertOrUpdatePhone("0104000000001");
        insertOrUpdatePhone("04000000001");

        Log.DEBUG = false;
        DisplayFilter.initErrorExplain(this);
        MCHelper.startUp();

        // The final false applies the XML defaults only on the first run and leaves values the
        // user has set untouched.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

        // One receiver handles two local broadcast actions: channel loss and incoming event text.
        IntentFilter filter = new IntentFilter("action_channel_broken");
        filter.addAction("action_receive_event");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Channel loss is handled once: a second broadcast finds sMc already null and does
                // nothing.
                if (intent.getAction().equals("action_channel_broken")) {
                    TSChannel mc = sMc;
                    if (mc != null) {
                        android.util.Log.i(TAG_EVT, "channel broken...");

                        Intent iSvc = new Intent("action_connection_rebuild");
                        iSvc.putExtra("extra_connection_state", -1);

                        // sendBroadcast returns false when no receiver is registered for the
                        // rebuild action; in that case the channel service is stopped directly.
                        if (!LocalBroadcastManager.getInstance(TheApp.this).sendBroadcast(iSvc)) {
                            Intent svc = new Intent(TheApp.this, ChannelService.class);
                            stopService(svc);
                        }
                        // sMc is cleared before logout so that the command helpers, which read
                        // sMc, stop using the broken channel at once.
                        sMc = null;
                        MCHelper.logout(mc);
                    }
                } else {
                    String body = intent.getStringExtra("extra_event_body");
                    android.util.Log.i(TAG_EVT, body);

                    // Event text that TSEvent cannot turn into an event is dropped without any
                    // further action.
                    TSEvent evt = TSEvent.from(body);
                    if (evt == null) {
                        return;
                    }

                    // Unit lifecycle events: a deletion first removes the unit from the shared
                    // list by puid, then all four kinds go to the event handler service.
                    if (evt.mID.equals("E_PU_Online")
                            || evt.mID.equals("E_PU_Offline")
                            || evt.mID.equals("E_PU_Added")
                            || evt.mID.equals("E_PU_Deleted")) {
                        if(evt.mID.equals("E_PU_Deleted")){
                             TheApp.delPeerUnit(evt.mSrc.mSrcID);
                        }
                        EventHandlerService.handlePUEvent(getApplicationContext(), evt);

                    }else if ("E_ST_EmergentAlert".equals(evt.mID)
                            || "E_IV_MotionDetected".equals(evt.mID)
                            || "E_ST_WirelessAlarmIn".equals(evt.mID)
                            || "E_ST_InfraredBodyAlarm".equals(evt.mID)) {
                        // Alarm-type events are passed on only for units whose endpoint matches
                        // the logged-in endpoint sEP, as checked by isMyCamera.
                        if (isMyCamera(evt.mSrc.mSrcID)) {
                            EventHandlerService.handlePUEvent(getApplicationContext(), evt);
                        }
                    } else if (EVENT_PU_SHARED.equals(evt.mID)) {
                        // A shared unit is built from the event source and description attributes,
                        // with latitude and longitude fixed at 0.
                        PeerUnit.Builder builder = new PeerUnit.Builder()
                                .setPuid(evt.mSrc.mSrcID)
                                .setName(evt.mSrc.mResName)
                                .setDesc(evt.mSrc.mResDesc)
                                .setDeviceId(evt.mDesc.getAttribute("DeviceID"))
                                .setEnable(true)
                                .setOnline("1".equals(evt.mDesc.getAttribute("OnlineFlag")))
                                .setModel(evt.mDesc.getAttribute("Model"))
                                .setType(evt.mDesc.getAttribute("Type"))
                                .setHardwareVersion(evt.mDesc.getAttribute("HardwareVersion"))
                                .setSoftwareVersion(evt.mDesc.getAttribute("SoftwareVersion"))
                                .setLatitude(0.)
                                .setLongitude(0.)
                                .setRemark(evt.mDesc.getAttribute("Remark"))
                                ;
                        // Audio, Talk and PTZ are parsed in a chain: a missing attribute reads as
                        // an empty string and throws, which also skips the setters after it, so
                        // those fields keep the builder's defaults.
                        try {
                            builder.setAudio(Integer.valueOf(evt.mDesc.getAttribute("Audio")))
                                    .setTalk(Integer.valueOf(evt.mDesc.getAttribute("Talk")))
                                    .setPTZ(Integer.valueOf(evt.mDesc.getAttribute("PTZ")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        PeerUnit pu = builder
                                .build();

                        // Shared units are appended at the end, and a unit whose puid is already
                        // listed is not added again.
                        TheApp.addPeerUnit(pu);

                        // Listeners are notified with an action equal to the event id, so they can
                        // subscribe to "E_MCS_ForkSharePU" or "E_MCS_ForkAddPU" by name.
                        LocalBroadcastManager.getInstance(TheApp.this.getApplicationContext()).sendBroadcast(new Intent(evt.mID));

                    } else if (EVENT_PU_ADDED.equals(evt.mID)) {
                        PeerUnit.Builder builder = new PeerUnit.Builder()
                                .setPuid(evt.mSrc.mSrcID)
                                .setName(evt.mSrc.mResName)
                                .setDesc(evt.mSrc.mResDesc)
                                .setDeviceId(evt.mDesc.getAttribute("DeviceID"))
                                .setEnable(true)
                                .setOnline("1".equals(evt.mDesc.getAttribute("OnlineFlag")))
                                .setModel(evt.mDesc.getAttribute("Model"))
                                .setType(evt.mDesc.getAttribute("Type"))
                                .setHardwareVersion(evt.mDesc.getAttribute("HardwareVersion"))
                                .setSoftwareVersion(evt.mDesc.getAttribute("SoftwareVersion"))
                                .setLatitude(0.)
                                .setLongitude(0.)
                                .setRemark(evt.mDesc.getAttribute("Remark"))
                                ;
                        try {
                            builder.setAudio(Integer.valueOf(evt.mDesc.getAttribute("Audio")))
                                    .setTalk(Integer.valueOf(evt.mDesc.getAttribute("Talk")))
                                    .setPTZ(Integer.valueOf(evt.mDesc.getAttribute("PTZ")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        PeerUnit pu = builder
                                .build();

                        // Units added by this user go to the front of the list, unlike shared
                        // units, which go to the end.
                        TheApp.addPeerUnitFront(pu);

                        LocalBroadcastManager.getInstance(TheApp.this.getApplicationContext()).sendBroadcast(new Intent(evt.mID));

                    }
                }
            }
        };

        // The receiver is local to the process, so it only gets broadcasts sent through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);//应用最大内存，单位是KB
        int mCacheSize = maxMemory / 8;//定义缓存空间大小为应用最大内存的八分之一

        // Both the capacity and sizeOf are in kilobytes: with a 256 MB heap limit the capacity is
        // 262144 / 8 = 32768 KB, and a 1920x1080 ARGB_8888 bitmap counts 8294400 / 1024 = 8100 KB.
        mMemoryCache = new LruCache<String, Bitmap>(mCacheSize) {//初始化mMemoryCache对象
            @Override
            protected int sizeOf(String key, Bitmap value) {//返回value的占用空间，单位是KB
                return value.getByteCount() / 1024;//计算bitmap占用内存的具体大小，单位是KB。
            }
        };

        // Opens the shared writable database on the main thread during startup and keeps it in sDB
        // for the whole process.
        DataBaseOpenHelper helper = new DataBaseOpenHelper(this);
        sDB = helper.getWritableDatabase();

        // Routes the channel library's log output: plain messages go to the Android warning log,
        // throwables to the crash reporter and stderr.
        Log.LogPrinter logPrinter = new Log.LogPrinter(CLIENT_TYPE) {

            @Override
            public void println(String inMsg) {
                android.util.Log.w(CLIENT_TYPE, inMsg);
            }
            @Override
            public void println(Throwable th) {
                CrashReport.postCatchedException(th);
                th.printStackTrace();
            }
        };

        Log.DEBUG = false;
        Log.P = logPrinter;
        Log.PERMANENT_PRIORITY = 5;

        // Replaces the default handler: a crash is logged and then the process kills itself 300 ms
        // later, rather than at once.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Timber.e(throwable, "app crashing...thread[%s]", thread);
            Completable.timer(300L, TimeUnit.MILLISECONDS)
                    .subscribe(()->{
                        android.os.Process.killProcess(android.os.Process.myPid());
                    });

        });

    }

    public static final String USERPOINT = "userpoint";
    public static final String PREVIEW_PICTURE_PATH = "PREVIEW_PICTURE_PATH";
    private static final String EXTRA_PREVIEW_PATH = "extra-preview-path";
    public static final String KEY_ACCESS_TOKEN_JSON = "KEY_ACCESS_TOKEN_JSON";
    public static OkHttpClient HTTP_CLIENT;

    public static final String EVENT_PU_SHARED = "E_MCS_ForkSharePU";
    public static final String EVENT_PU_ADDED = "E_MCS_ForkAddPU";
    public static final String KEY_EVENT = "key_event";
    public static byte[] sIcvsPwdHash;
    private static final String TAG = "aHandEye";

    /**
     * Two-pass decode like showThumbnail, but keeps full ARGB_8888 colour, runs on the calling
     * thread and returns null when the bounds pass finds no image.
     */
    public static Bitmap getBitmapFromPath(String path, int spaceHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;
        options.outWidth = -1;

        BitmapFactory.decodeFile(path, options);

        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
            return null;
        }

        // Same height-based sampling as above: for example 2000 / 500 = 4; a spaceHeight of 0
        // throws ArithmeticException.
        options.inSampleSize = options.outHeight / spaceHeight;
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Content URI variant of the decode; a content stream can only be read once, so it is opened a
     * second time for the pixel pass.
     */
    public static Bitmap getBitmapFromPath(Context context, Uri uri, int spaceHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;
        options.outWidth = -1;

        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            // The bounds pass reads from the first stream; the pixel pass cannot reuse it.
            BitmapFactory.decodeStream(is, null, options);

            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }

            // The first stream is closed before reopening; the finally block closes whichever
            // stream is held last, including on the early null return.
            is.close();

            is = context.getContentResolver().openInputStream(uri);

            options.inSampleSize = options.outHeight / spaceHeight;
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeStream(is, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * A Printer that also accepts throwables.
     */
    public interface AppPrinter extends Printer {
        void println(Throwable tr);
    }

    /**
     * Thrown by getPreviewPicture when the device refuses the privacy password request with code
     * 1014.
     */
    public static class NoPermissionException extends Exception {

    }

    /**
     * Fetches a device thumbnail over the channel and saves it as a private app file named by the
     * puid. It returns that file's URI, or null on any failure. NoPermissionException and
     * InterruptedException reach the caller; parser and IO errors are caught below and turned into
     * null.
     */
    public static Uri getPreviewPicture(Context context, String puid, String size) throws IOException, ParserConfigurationException, SAXException, InterruptedException, NoPermissionException {
        try {
            Uri uri = null;
            TSChannel mc = sMc;
            // This IOException is thrown inside the try block and caught by its own IOException
            // handler, so a missing channel ends in a null return rather than an exception.
            if (mc == null) {
                throw new IOException("broken channel");
            }

            String[] pwd = new String[1];
            int ret = getPrivatePassword(context, puid, pwd);
            // Only code 1014 aborts; any other non-zero result still requests the thumbnail, just
            // without a Password attribute.
            if (ret == 1014) {
                throw new NoPermissionException();
            }

            Element cmd = MCHelper.generateCommonCTLRoot(mc,
                    "C_IV_GetThumbnail",
                    new MCHelper.ResInfo(puid, "IV", 0),
                    0);

            // Size and Password are sent only together: with a null size neither attribute is
            // added, even when a password was obtained.
            if (size != null) {
                TSXMLHelper.addAttrs(cmd, "Size", size);
                if (ret == 0) {
                    TSXMLHelper.addAttrs(cmd, "Password", pwd[0]);
                }
            }

            Element[] arr = new Element[]{cmd};
            if (MCHelper.requestCommonResp(arr,
                    (byte) -55,
                    puid,
                    null,
                    mc) == 0) {
                try {
                    // The thumbnail arrives as Base64 text in the response's Data attribute; a
                    // missing attribute decodes to zero bytes and still produces a file.
                    byte[] bs = Base64.decode(arr[0].getAttribute("Data"), Base64.DEFAULT);
                    // MODE_PRIVATE overwrites the previous thumbnail of the same unit, so each
                    // puid keeps exactly one file.
                    FileOutputStream fos = context.openFileOutput(puid, Context.MODE_PRIVATE);

                    fos.write(bs);
                    fos.close();

                    uri = Uri.fromFile(new File(context.getFileStreamPath(puid).getPath()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (uri != null) {
                // remember the saved thumbnail location for this unit
                context.getSharedPreferences(PREVIEW_PICTURE_PATH, Context.MODE_PRIVATE).edit().putString(puid, uri.toString()).apply();
            }
            return uri;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when a parser or IO exception was caught above.
        return null;
    }

    /**
     * Sends the device-derived privacy password and returns the channel result code; pwd[0] is
     * written only when that code is 0, so callers must check the code before using it.
     */
    public static int getPrivatePassword(Context context, String puid, String[] pwd) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        TSChannel mc = sMc;
        if (mc == null) {
            throw new IOException("broken channel");
        }

        Element cmd = MCHelper.generateCommonCTLRoot(mc,
                "C_ST_GetPrivacyPassword",
                new MCHelper.ResInfo(puid, "ST", 0));
        TSXMLHelper.addAttrs(cmd, "Password", generatePrivacyPassword(context.getApplicationContext()));

        Element[] arr = new Element[]{cmd};
        int ret = MCHelper.requestCommonResp(arr,
                (byte) -55,
                puid,
                null,
                mc);
        if (ret == 0) {
            pwd[0] = arr[0].getAttribute("Password");
        }
        return ret;
    }

    /**
     * Builds one SET request that turns combined output on or off for IV streams 0, 1 and 2. Each
     * stream gets its own Res element with a Param Value of 1 or 0, added as siblings of the root
     * request element.
     */
    public static int useCombineStream(Context context, String puid, boolean combine) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        TSChannel mc = sMc;
        if (mc == null) {
            throw new IOException("broken channel");
        }

        Element cmd = MCHelper.generateCommonSETRoot(mc,
                F_IV_EnableCombined,
                new MCHelper.ResInfo(puid, "IV", 0));
        TSXMLHelper.addAttrs(cmd, "Stream", 0);
        Element res0 = TSXMLHelper.createElement(cmd, "Param");
        TSXMLHelper.addAttrs(res0, "Value", String.valueOf(combine ? 1 : 0));


        Element res = TSXMLHelper.createSiblingElement(cmd, "Res", "Type", "IV", "Idx", 0, "OptID", F_IV_EnableCombined);
        TSXMLHelper.addAttrs(res, "Stream", 1);
        Element param = TSXMLHelper.createElement(res, "Param");
        TSXMLHelper.addAttrs(param, "Value", String.valueOf(combine ? 1 : 0));
        Element res2 = TSXMLHelper.createSiblingElement(res, "Res", "Type", "IV", "Idx", 0, "OptID", F_IV_EnableCombined);
        TSXMLHelper.addAttrs(res2, "Stream", 2);
        Element param2 = TSXMLHelper.createElement(res2, "Param");
        TSXMLHelper.addAttrs(param2, "Value", String.valueOf(combine ? 1 : 0));

        // The last sibling is what gets passed on; the Res siblings all belong to one XML
        // document, built together for the same request.
        cmd = res2;

        Element[] arr = new Element[]{cmd};
        return MCHelper.requestCommonResp(arr,
                (byte) -55,
                puid,
                null,
                mc);
    }


    /**
     * Convenience overload that asks for the "Medium" size and turns parser and IO failures into a
     * null result.
     */
    public static Uri getPreviewPicture(Context context, String puid) throws InterruptedException, NoPermissionException {
        try {
            return getPreviewPicture(context, puid, "Medium");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns 1 only when the device reports Enable="1", and records that locally; every other
     * outcome returns -1, including a reply of Enable="0", which leaves any stored local flag as
     * it was.
     */
    public static int getPrivacyParam(Context context, String puid) {
        try {
            MCHelper.ResInfo resInfo = new MCHelper.ResInfo(puid, "ST", 0);
            Element[] arr = new Element[1];
            {
                // sMc is read directly and not checked for null; any exception this causes is
                // caught by the generic handler below, which yields -1.
                Element cmd = MCHelper.generateCommonCTLRoot(sMc,
                        "C_ST_GetPrivacyParam",
                        resInfo);

                TSXMLHelper.addAttrs(cmd, "Password", generatePrivacyPassword(context));

                arr[0] = cmd;
            }

            if (MCHelper.requestCommonResp(arr,
                    (byte) -55,
                    resInfo.getPuid(),
                    null,
                    sMc) == 0){
                String enable = arr[0].getAttribute("Enable");
                if ("1".equals(enable)){
                    setPrivacyEnableLocal(context, puid, true);
                    return 1;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for a disabled privacy reply, a non-zero result or any caught exception.
        return -1;
    }

    /**
     * Returns the thumbnail URI stored by getPreviewPicture, or null when none is stored or the
     * stored value is empty.
     */
    public static Uri getPreviewPathLocal(Context context, String puid){
        SharedPreferences sp = context.getSharedPreferences(PREVIEW_PICTURE_PATH, Context.MODE_PRIVATE);
        String value = sp.getString(puid, null);
        if (TextUtils.isEmpty(value)){
            return null;
        }
        return Uri.parse(value);
    }

    public static void clearPreviewPathLocal(Context context, String puid){
        SharedPreferences sp = context.getSharedPreferences(PREVIEW_PICTURE_PATH, Context.MODE_PRIVATE);
        sp.edit().remove(puid).apply();
    }

    /**
     * Local privacy flag per puid, false when never set; only setPrivacyEnableLocal and
     * getPrivacyParam write it.
     */
    public static boolean getPrivacyEnableLocal(Context context, String puid){
        SharedPreferences sp = context.getSharedPreferences(PRIVACY_PARAM_ENABLE, Context.MODE_PRIVATE);
        return sp.getBoolean(puid, false);
    }

    public static void clearPrivacyEnableLocal(Context context, String puid){
        SharedPreferences sp = context.getSharedPreferences(PRIVACY_PARAM_ENABLE, Context.MODE_PRIVATE);
        sp.edit().remove(puid).apply();
    }

    public static void setPrivacyEnableLocal(Context context, String puid, boolean enable){
        SharedPreferences sp = context.getSharedPreferences(PRIVACY_PARAM_ENABLE, Context.MODE_PRIVATE);
        sp.edit().putBoolean(puid, enable).apply();
    }

    /**
     * Fills a unit's extras with guard, NAT, linkage, volume, firmware and combined-stream state
     * in one batched GET request. It runs only the first time, when the guard key is absent from
     * the extras, or when EXTRA_REFRESHING is set.
     */
    public static void initPeerUnitEx(Context context, PeerUnit pu) {
        TSChannel mc = TheApp.sMc;
        if (mc == null) {
            return;
        }

        boolean isRefreshing = pu.getExtra().getBoolean(EXTRA_REFRESHING);
        // The presence of the F_ST_EnableGuard key marks the unit as already initialised; both the
        // success path and the failure path below write it.
        boolean isFirst = !pu.getExtra().containsKey(F_ST_EnableGuard) || isRefreshing;

        if (!isFirst){
            return;
        }
        // The refresh flag is cleared before the request, so one flag setting triggers at most one
        // refresh even if the request fails.
        if (isRefreshing){
            pu.getExtra().putBoolean(EXTRA_REFRESHING, false);
        }

        try {
            Element cmd = MCHelper.generateCommonGETRoot(mc,
                    F_ST_EnableGuard,
                    new MCHelper.ResInfo(pu.getPuid(), pu.getResType(), pu.getResIdx())
            );
            // Further Res elements are added as siblings in one XML document;
            // requestCommonRespWithSPError serialises the whole owner document, so every sibling
            // is sent no matter which element is passed.
            Element res = TSXMLHelper.createSiblingElement(cmd,
                    "Res",
                    "Type",
                    "ST",
                    "Idx",
                    0,
                    "OptID",
                    "F_ST_NATExternalIP");
            Element res2 = TSXMLHelper.createSiblingElement(res,
                    "Res",
                    "Type",
                    "ST",
                    "Idx",
                    0,
                    "OptID",
                    "F_ST_NATExternalPort");

            // Linkage, output volume, firmware and combined-stream queries are added only for
            // units that belong to this user's endpoint.
            if (isMyCamera(pu.getPuid())) {
                Element res3 = TSXMLHelper.createSiblingElement(res2,
                        "Res",
                        "Type",
                        "ST",
                        "Idx",
                        0,
                        "OptID",
                        F_ST_LinkageParam);
                res2 = res3;

                Element res4 = TSXMLHelper.createSiblingElement(res2,
                        "Res",
                        "Type",
                        "OA",
                        "Idx",
                        0,
                        "OptID",
                        F_OA_OutputVolume);
                res2 = res4;

                Element res5 = TSXMLHelper.createSiblingElement(res2,
                        "Res",
                        "Type",
                        "ST",
                        "Idx",
                        0,
                        "OptID",
                        F_ST_NewFirmwareValid);
                res2 = res5;

                Element res6 = TSXMLHelper.createSiblingElement(res2,
                        "Res",
                        "Type",
                        "IV",
                        "Idx",
                        0,
                        "OptID",
                        F_IV_EnableCombined,
                        "Stream",
                        0);
                res2 = res6;
            }
            cmd = res2;

            Element[] arr = {cmd};
            int ret = requestCommonRespWithSPError(arr,
                    (byte) -55,
                    pu.getPuid());

            if (ret == 0) {
                // requestCommonRespWithSPError has replaced arr[0] with the first Res element of
                // the response, and the loop walks its siblings from there.
                cmd = arr[0];
                do {
                    Element res7 = cmd;
                    try {
                        // Each Res carries its own Error code; a missing or non-numeric value is
                        // treated as error -3501.
                        ret = Integer.parseInt(cmd.getAttribute("Error"));
                    } catch (NumberFormatException e) {
                        ret = -3501;
                        e.printStackTrace();
                    }

                    String optID = cmd.getAttribute("OptID");
                    // Each known OptID gets its own fallback on error: booleans become false, the
                    // IP becomes "", the port becomes 0, and volume and combined-stream entries
                    // are removed. Unknown OptIDs are skipped.
                    if ("F_ST_EnableGuard".equals(optID)) {
                        if (ret != 0) {
                            pu.getExtra().putBoolean(optID, false);
                        } else {
                            Element isEnableElement = TSXMLHelper.getFirstChildElement(cmd);
                            pu.getExtra().putBoolean(optID, "1".equals(isEnableElement.getAttribute("Value")));
                        }
                    } else if (F_ST_LinkageParam.equals(optID)) {
                        if (ret != 0) {
                            pu.getExtra().putBoolean(optID, false);
                        } else {
                            pu.getExtra().putBoolean(optID, true);
                        }
                    } else if (F_ST_NATExternalIP.equals(optID)) {
                        if (ret != 0) {
                            pu.getExtra().putString(optID, "");
                        } else {
                            Element ipStrEl = TSXMLHelper.getFirstChildElement(cmd);
                            pu.getExtra().putString(optID, ipStrEl.getAttribute("Value"));
                        }
                    } else if (F_ST_NATExternalPort.equals(optID)) {
                        if (ret != 0) {
                            pu.getExtra().putInt(optID, 0);
                        } else {
                            Element portEl = TSXMLHelper.getFirstChildElement(cmd);
                            int port = 0;
                            try {
                                // The port is parsed from the child's Value attribute, for example
                                // "8080" becomes 8080; a non-numeric value leaves 0.
                                port = Integer.parseInt(portEl.getAttribute("Value"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            pu.getExtra().putInt(optID, port);
                        }
                    } else if (F_ST_NewFirmwareValid.equals(optID)) {
                        if (ret != 0) {
                            pu.getExtra().putBoolean(optID, false);
                        } else {
                            Element validEl = TSXMLHelper.getFirstChildElement(cmd);
                            // Firmware info is stored as raw strings, and the boolean under the
                            // OptID is true only when Valid is exactly "1".
                            pu.getExtra().putString(NEW_FIRMWARE_VALID, validEl.getAttribute(NEW_FIRMWARE_VALID));
                            pu.getExtra().putString(NEW_FIRMWARE_NEW_VERSION, validEl.getAttribute(NEW_FIRMWARE_NEW_VERSION));
                            pu.getExtra().putString(NEW_FIRMWARE_MUST, validEl.getAttribute(NEW_FIRMWARE_MUST));
                            pu.getExtra().putBoolean(optID, "1".equals(validEl.getAttribute(NEW_FIRMWARE_VALID)));
                        }
                    } else if (F_OA_OutputVolume.equals(optID)){
                        if (ret != 0) {
                            pu.getExtra().remove(optID);
                        } else {
                            Element validEl = TSXMLHelper.getFirstChildElement(cmd);
                            int value = 0;
                            try{
                                value = Integer.parseInt(validEl.getAttribute("Value"));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            pu.getExtra().putInt(optID, value);
                        }
                    } else if (F_IV_EnableCombined.equals(optID)){
                        if(ret != 0){
                            pu.getExtra().remove(optID);
                        }else{
                            Element validEl = TSXMLHelper.getFirstChildElement(cmd);
                            int value = 0;
                            try{
                                value = Integer.parseInt(validEl.getAttribute("Value"));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            // Stored as a boolean: true only when the parsed value is 1, so "1"
                            // gives true and "0" or an unparseable value gives false.
                            pu.getExtra().putBoolean(optID, value == 1);
                        }
                    }

                    // The sibling is taken from the saved reference of the current element, ending
                    // the loop when the last Res has been processed.
                    cmd = TSXMLHelper.getNextSibling(res7);
                } while (cmd != null);
            } else {
                // On request failure only guard and linkage are set; this still writes the guard
                // key, so later calls skip the unit until a refresh is requested.
                pu.getExtra().putBoolean(F_ST_EnableGuard, false);
                pu.getExtra().putBoolean(F_ST_LinkageParam, false);
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Like a common request, but also checks the SPError attribute on the first child of the "M"
     * response root. It returns -1 for another root tag, -3501 for a non-numeric SPError, and
     * otherwise the channel or SPError code.
     */
    public static int requestCommonRespWithSPError(Element[] arr, byte respCtr, String respData) throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        TSChannel mc = sMc;
        if (mc == null) {
            throw new IOException("channel is invalid!");
        }

        int error;

        // The whole owner document is sent, not only arr[0], so sibling elements built around it
        // travel in the same request.
        String[] data = new String[]{TSXMLHelper.node2string(arr[0].getOwnerDocument())};
        android.util.Log.i(MCHelper.class.getSimpleName(), "REQUEST:" + data[0]);

        // requestWithResponse takes the request text in data[0] and leaves the response text in
        // the same slot when it returns 0.
        if ((error = mc.requestWithResponse(respCtr, respData, data)) == 0) {
            android.util.Log.i(MCHelper.class.getSimpleName(), "RESPONSE:" + data[0]);
            try {
                Element doc = TSXMLHelper.parseXML(data[0]);
                if (!"M".equals(doc.getTagName())) {
                    return -1;
                }

                Element res = TSXMLHelper.getFirstChildElement(doc);
                error = Integer.parseInt(res.getAttribute("SPError"));

                if (error == 0) {
                    // On success arr[0] becomes the first Res element in the response, which is
                    // where initPeerUnitEx starts walking siblings.
                    arr[0] = TSXMLHelper.getFirstChildElement(res);
                }
            } catch (NumberFormatException e) {
                error = -3501;
            }
        }
        return error;
    }

    /**
     * Returns 3004 when there is no channel, -1 on caught exceptions, and otherwise the device
     * result code. The unit's guard extra is updated only when the device accepts the change.
     */
    public static Integer setIsGuarded(PeerUnit pu, boolean guarded) {
        TSChannel mc = TheApp.sMc;
        if (mc == null) {
            return 3004;
        }

        try {
            String encryptPwd = "";
            // Any failure to get the privacy password, including a missing channel, is swallowed,
            // and the request is then sent without a Password attribute.
            try{
                String[] secPwd = new String[1];
                int ret = getPrivatePassword(TheApp._context, pu.getPuid(), secPwd);
                if (ret == 0) {
                    encryptPwd = secPwd[0];
                }
            }catch (Throwable e){

            }

            Element cmd = MCHelper.generateCommonSETRoot(mc,
                    TheApp.F_ST_EnableGuard,
                    new MCHelper.ResInfo(pu.getPuid(), pu.getResType(), pu.getResIdx())
            );
            Element param = TSXMLHelper.createElement(cmd, "Param", "Value", guarded ? "1" : "0");
            if (!TextUtils.isEmpty(encryptPwd)){
                param.setAttribute("Password", encryptPwd);
            }

            // The Param child is passed here, unlike setIsGuarded's sibling helpers, which pass
            // Res elements.
            Element[] arr = {param};
            int ret = MCHelper.requestCommonResp(arr,
                    (byte) -55,
                    pu.getPuid(),
                    null,
                    mc);
            if (ret == 0){
                pu.getExtra().putBoolean(TheApp.F_ST_EnableGuard, guarded);
            }
            return ret;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public void insertOrUpdatePhone(String phone) {
    }

    /**
     * Requires exactly 16 bytes, the length of an MD5 digest, and throws RuntimeException
     * otherwise. Each byte becomes two lowercase hex digits, for example -1 becomes "ff" and 10
     * becomes "0a".
     */
    public static String byteArray2String(byte[] byteArray) {
        if (byteArray.length != 16) {
            throw new RuntimeException("invalid array length : " + byteArray.length);
        }
        // Boxing into Byte[] lets the array be passed as the 16 separate format arguments.
        Byte[] byteObject = new Byte[16];
        for (int i = 0; i < 16; i++) {
            byteObject[i] = byteArray[i];
        }

        return String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x"
                , (Object[]) byteObject);
    }

    /**
     * True only when the session endpoint sEP is non-empty, a channel exists, the channel resolves
     * the camera's endpoint without error, and that endpoint equals sEP. sMc is cast to MCS, so a
     * channel of another type throws ClassCastException.
     */
    public static boolean isMyCamera(String puid) {
        String epid = sEP;
        if (TextUtils.isEmpty(epid)) {
            return false;
        }

        MCS mcs = (MCS) TheApp.sMc;
        if (mcs == null) {
            return false;
        }

        String _e[] = new String[1];
        if (mcs.getCameraEPID(puid, _e) != 0) {
            return false;
        }

        if (!epid.equals(_e[0])) {
            return false;
        }

        return true;
    }

    public static final String EXTRA_HAS_PERMISSION = "extra-has-permission";

    /**
     * Locks on the unit itself, so concurrent writers of this one extra do not interleave.
     */
    public static void setHasPermission(PeerUnit pu, boolean permission) {
        synchronized (pu) {
            pu.getExtra().putBoolean(EXTRA_HAS_PERMISSION, permission);
        }
    }

    /**
     * Defaults to true when the flag was never set, and returns false for a null unit.
     */
    public static boolean hasPermision(PeerUnit pu) {
        return pu != null && pu.getExtra().getBoolean(EXTRA_HAS_PERMISSION, true);
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the Application that created
     * it.
     */
    public class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // Removing before adding leaves exactly one User-Agent header, whatever the original
            // request carried.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", userAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }

    }

}
