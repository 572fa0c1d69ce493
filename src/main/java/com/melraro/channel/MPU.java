/*
 * Opens a native channel to a server address and port, then pushes video, audio and GPS frames
 * through it, exchanges requests and notifications, and turns native callbacks into in-app local
 * broadcasts. Channel work runs on one HandlerThread. startLoop queues a create message, after
 * which the handler polls run until it stops returning the would-block code, then keeps polling
 * recvNotify and broadcasts each notification. requestWithResponse sends a request and registers a
 * RequestResponseInfo in mArray under the returned request id. It then blocks the caller while the
 * handler polls recvResponse and fills in and wakes that entry. Native result codes from run,
 * request and notify calls are shifted 9000 away from zero, and a broken notify poll leads to a
 * delete-and-recreate when automatic reconnection is enabled and a network is connected.
 */
package com.melraro.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melraro.log.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MPU implements TSChannel {

    /**
     * Raw native would-block value; run, recvNotify and recvResponse shift it by E_OFFSET, so the
     * handler compares against E_WOULDBLOCK (1 + 9000 = 9001) instead.
     */
    public static final int E_WOULD_BLOCK = 1;
    public static final int E_OK = 0;
    public static final String KEY_USE_DEFAULT_QUALITY = "key-use-default-quality";
    public static final int MPU_VATRANSMODE_WIRED = 1;
    public static final int MPU_VATRANSMODE_WIRELESS = 2;
    public static final int MPU_VATRANSMODE_ADAPTIVE = 3;
    public static final int MPU_TALKTRANSMODE_TCP = 1;
    public static final int MPU_TALKTRANSMODE_UDP = 2;
    public static final int GNSSTYPE_NULL = 0;
    public static final int GNSSTYPE_BD = 1;
    public static final int GNSSTYPE_GPS = 2;
    public static final int GNSSTYPE_GNSS = 3;

    /**
     * Added to positive native results and subtracted from negative ones by run, sendRequest,
     * recvResponse and recvNotify, so a native 3 becomes 9003 and a native -2 becomes -9002, while
     * 0 stays 0.
     */
    private static final int E_OFFSET = 9000;
    /**
     * Returned by requestWithResponse when no response arrives within its 30 second wait or delete
     * cleared the pending entry; it is the same value as a shifted native 3.
     */
    private static final int E_REQTIMEOUT = 9003;
    public static final int E_WOULDBLOCK = 9001;

    public static final int DEFAULT_FRAME_RATE = 10;
    public static final int DEFAULT_WIDTH = 640;
    public static final int DEFAULT_HEIGHT = 480;
    public static final int DEFAULT_BIT_RATE = 500;

    private static final String TAG = "MPU";
    private static final String TAG_REQ = "MPUReq";
    private static final String TAG_RSP = "MPURsp";
    static{
        // Loads the native library and runs its global start-up once, when the class is first
        // initialised, before any instance can call a native method.
        System.loadLibrary("TSChannel");
        startUp();
    }


    /**
     * The application context, not the caller's; used for local broadcasts, preferences and
     * connectivity lookups.
     */
    private final Context mContext;

    //-----------------------------------------------------//

    private native int create(String addr, int port, String puid, byte[] binPwdHash, int producerID, String producerPwd, String devID, String devModel, String devSoftware, String model, String os, boolean fixAddr, long[] handlePtr);

    /**
     * Releases the native channel for the given handle; the Java delete() wraps it and zeroes
     * mHandle afterwards.
     */
    public native void delete(long handle);

    private static native int run(long handle);


    private static native void addRes(long handle, String type, String name, String pwd, int option);


    private static native void setAudioAlg(long handle, int code);


    private static native int writeVideoFrameWithStorageHead(long handle, int frameType, byte[] data, int offset, int length, int width, int height, int frameRate);


    private static native int writeAudioFrameWithStorageHead(long handle, int frameType, byte[] data, int offset, int length);

    private static native int writeGPSFrame(long handle, double latitude, double longitude, double altitude, double speed, double direction, int system);

    private static native int readAudioFrameWithStorageHead(long handle, byte[] data, int offset, int length);

    private static native int recvResponse(long handle, int nReq, String[] reg);

    private static native int recvNotify(long handle, String[] msg);

    /**
     * Writes the native request id into request[0]; requestWithResponse uses that id as the key
     * for matching the response.
     */
    private static native int sendRequest(long handle, byte reqType, String dstID, String msg, int[] request);

    private static native int sendNotify(long handle, int eventType, short eventCode, String msg, String dstID);


    private static native int startTalk(long handle, String uid, int mode, String key);

    private static native int startTeamTalk(long handle, String uid, int mode, String key);


    private static native void teamTalkSectionEnd(long handle);

    private static native void stopTalk(long mHandle);

    private static native void stopTeamTalk(long mHandle);

    private static native void stopVideo(long mHandle);

    private static native void setVATransMode(long handle, int mode);

    public static native int writeRawVideoFrame(long handle, int iFrameType, byte[] data, int offset, int length, int format, int width, int height, int rate, int fmtPara);

    public static native void setInitTransBitrate(long handle, int bitrate);

    public static native int setConfigValue(long handle, String res, int idx, String key, String value);

    public static final native void cleanUp();

    public static final native void startUp();

    public static native String getProducerPsw(int producerID);

    /**
     * Native channel handle; 0 means not yet created or already deleted, and the write, stop and
     * request methods check it before calling native code.
     */
    private long mHandle;
    /**
     * Connection settings and queued resources; both create and tryAutoReconnect build the native
     * channel from it.
     */
    private MPUInfo mInfo;
    /**
     * Last mode passed to setVATransMode; quality-change callbacks are broadcast only while it
     * equals MPU_VATRANSMODE_ADAPTIVE.
     */
    private int mMode;

    /**
     * Delegates with automatic reconnection turned off.
     */
    public MPU(Context context, String addr, int port, String puid, byte[] binPwdHash, int producerID, String producerPwd, String devID, String devModel, String devSoftware, boolean addrInProc) {
        this(context, addr, port, puid, binPwdHash, producerID, producerPwd, devID, devModel, devSoftware, addrInProc, false);
    }

    public MPU(Context context, String addr, int port, String puid, byte[] binPwdHash, int producerID, String producerPwd, String devID, String devModel, String softVer, boolean addrInProc, boolean autoConnect) {
        mContext = context.getApplicationContext();
        mInfo = new MPUInfo();
        mInfo.mAddr = addr;
        mInfo.mPort = port;
        mInfo.mPuid = puid;
        mInfo.mProducerID = producerID;
        mInfo.mProducerPwd = producerPwd;
        // Copies exactly the first 16 bytes of the hash; a shorter array makes System.arraycopy
        // throw IndexOutOfBoundsException, and any later bytes are ignored.
        System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
        mInfo.mDeviceId = devID;
        mInfo.mModel = devModel;
        mInfo.mSoftwareVer = softVer;
        mInfo.mFixAddr = addrInProc;
        mInfo.mAutoReconnect = autoConnect;
        // The same default preference file that onReadFromNative and onWriteFromNative read and
        // write.
        mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Delivers only within this process through LocalBroadcastManager; returns false without a
     * context, otherwise the manager's answer of whether any receiver matched.
     */
    private boolean sendBroadcast(Intent intent) {
        if (mContext != null)
            return LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        return false;
    }

    /**
     * Builds the native channel from the stored settings plus this phone's model name and its SDK
     * level as text, e.g. "33".
     */
    public int create() {
        return create(mInfo.mAddr, mInfo.mPort, mInfo.mPuid, mInfo.mBinPwdHash, mInfo.mProducerID, mInfo.mProducerPwd, mInfo.mDeviceId, mInfo.mModel, mInfo.mSoftwareVer, Build.MODEL, String.valueOf(Build.VERSION.SDK_INT), mInfo.mFixAddr);
    }

    public int create(String addr, int port, String puid, byte[] binPwdHash, int producerID, String producerPwd, String devID, String devModel, String devSoftware, String model, String os, boolean addrInProc) {
        int re;
        long[] phandle = new long[1];
        // The one-element array is the out parameter; the native call sets phandle[0] to the new
        // handle, which is kept only on E_OK.
        re = create(addr, port, puid, binPwdHash, producerID, producerPwd, devID, devModel, devSoftware, model, os, addrInProc, phandle);
        if (E_OK == re) {
            mHandle = phandle[0];
            // Resources added before create were only queued; now that mHandle is set, addRes
            // forwards each one to native code with option 1.
            for (ResInfo r : mInfo.mResArray) {
                addRes(r.mType, r.mName, r.mDesc);//默认option = 1
            }
        }
        return re;
    }

    /**
    * run
    *
    * @return
     *  0: ok
     *   正数： 系统错误码
     *   负数 ： 其它错误码
    */
    public synchronized int run() {
        // Called repeatedly by the handler while connecting; after the shift, a native 1 comes
        // back as E_WOULDBLOCK and asks for another poll.
        int re = run(mHandle);
        if(re != 0) {
            if (re > 0) {
                re += E_OFFSET;
            } else {
                re -= E_OFFSET;
            }
        }
        return re;
    }

    /**
     * Holder of connection parameters and the resource list; its fields are package-visible and
     * filled by the MPU constructor and addRes.
     */
    public static class MPUInfo {
        String mAddr;
        int mPort;
        String mPuid;
        byte[] mBinPwdHash = new byte[16];
        String mProducerPwd;
        int mProducerID;
        String mDeviceId;
        String mModel;
        String mSoftwareVer;
        boolean mFixAddr;
        long mHMC;

        String mName;//默认值从 Res 获取
        String mDesc;

        /**
         * Compared with 0 by isLogined; recvNotify lowers it by one on each negative native
         * result.
         */
        int mStatus = 0;

        boolean mAutoReconnect;

        public static final int CHANNEL_TEAM_TALK_MPU = 5;
        public static final int CHANNEL_CLOUDPLATFORM_MPU = 7;
        public static final int CHANNEL_PROFESSION_MPU = 6;
        ArrayList<ResInfo> mResArray = new ArrayList<>();
    }

    /**
     * A resource queued by addRes before the native channel exists, replayed by create.
     */
    public static class ResInfo {
        String mType;
        String mName;
        String mDesc;

        public ResInfo(String type, String name, String desc) {
            mType = type;
            mName = name;
            mDesc = desc;
        }
    }


    @Override
    public void startLoop() {
        // Only one loop thread per instance; a second call logs and returns.
        if (mHandleThread != null) {
            Log.d(TAG, "already looped!!!");
            return;
        }

        mHandleThread = new HandlerThread("MPU_CMD_Looper") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                // The handler is built on the loop thread once its Looper exists, then startLoop,
                // which waits on the MPU monitor, is woken.
                mHandler = new MCHandler(MPU.this);
                synchronized (MPU.this) {
                    MPU.this.notify();
                }
            }

            @Override
            public void run() {
                // super.run() returns only after the looper quits, so delete() runs on this thread
                // whenever the loop ends.
                super.run();
                MPU.this.delete();
            }
        };
        mHandleThread.start();
        Thread.yield();

        // Blocks until onLooperPrepared has set mHandler; the while loop guards against spurious
        // wake-ups, and an interrupt is printed while waiting goes on.
        synchronized (MPU.this) {
            while (mHandler == null) {
                try {
                    MPU.this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // With a positive status, notification polling starts at once with a reusable one-slot
        // array; otherwise the handler first creates and connects the channel.
        if (isLogined()) {
            mHandler.obtainMessage(MCHandler.WHAT_RECV_NOTIFY, new String[1]).sendToTarget();
        } else {
            mHandler.sendEmptyMessage(MCHandler.WHAT_CREATE);
        }

    }

    private boolean isLogined() {
        return mInfo.mStatus > 0;
    }

    /**
     * Queues WHAT_DESTORY behind pending messages and asks the thread to quit after them,
     * returning without waiting for the thread to end.
     */
    public void stopLoopSafely() {
        if (mHandleThread != null) {
            mHandler.sendEmptyMessage(MCHandler.WHAT_DESTORY);
            final HandlerThread ht = mHandleThread;

            // quitSafely exists from API 18; on older versions the posted quit runs after the
            // destroy message because both sit in the same queue.
            if (Build.VERSION.SDK_INT >= 18) {
                mHandleThread.quitSafely();
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ht.quit();
                    }
                });
            }
            // mHandler is cleared at once, so requestWithResponse and tryAutoReconnect see no
            // handler even while the old thread drains its queue.
            mHandler = null;
            mHandleThread.interrupt();
            mHandleThread = null;
        }
    }

    @Override
    public String getEPID() {
        return "system";
    }

    @Override
    public boolean isPlatform() {
        return true;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void stopLoop() throws InterruptedException {
        // Unlike stopLoopSafely, quit drops pending messages, and join blocks the caller until the
        // thread's run has finished, including its call to delete().
        if (mHandleThread != null) {
            mHandler = null;
            mHandleThread.quit();
            mHandleThread.interrupt();
            mHandleThread.join();
            mHandleThread = null;
        }
    }


    @Override
    public synchronized int sendRequest(byte byReqType, String srcEPid, String srcTRID, int[] request) throws IOException {
        // Rejects a deleted channel with IOException; the native request id goes into request[0],
        // and nonzero results are shifted by E_OFFSET.
        checkValid();
        int re = sendRequest(mHandle, byReqType, srcEPid, srcTRID, request);
        if( 0 != re ) {
            if (re > 0) {
                re += E_OFFSET;
            } else {
                re -= E_OFFSET;
            }
        }
        return re;
    }

    @Override
    public synchronized int sendRequestNoResponse(byte byReqType, String srcEPid, String srcTRID) throws IOException {
        // Sends in the same way but discards the request id, so no response can be matched to it.
        return sendRequest(byReqType, srcEPid, srcTRID, new int[1]);
    }

    @Override
    public boolean shouldFixAddr() {
        return mInfo.mFixAddr;
    }

    @Override
    public String getLoginIP() {
        // Returns an empty string when no settings object exists.
        if (mInfo == null) return "";
        return mInfo.mAddr;
    }

    @Override
    public synchronized int recvResponse(int nReq, String[] reg) throws IOException {
        checkValid();
        // On success the response text is left in reg[0], which the handler reads only when the
        // result is 0.
        int re = recvResponse(mHandle, nReq, reg);
        if( 0 != re ) {
            if (re > 0) {
                re += E_OFFSET;
            } else {
                re -= E_OFFSET;
            }
        }
        return re;
    }

    @Override
    public synchronized int recvNotify(String[] notify) throws IOException {
        checkValid();
        int re = recvNotify(mHandle, notify);
        if( 0 != re ) {
            // Each negative native result lowers mStatus by one before the code is shifted; e.g. a
            // native -1 returns -9001 and turns a status of 0 into -1.
            if (re < 0) {
                mInfo.mStatus--;
            }
            if (re > 0) {
                re += E_OFFSET;
            } else {
                re -= E_OFFSET;
            }
        }
        return re;
    }

    @Override
    public int requestWithResponse(byte byReqType, String srcEPid, String[] request) throws InterruptedException, IOException {
        // The field is read once, since stopLoopSafely or stopLoop may clear it from another
        // thread.
        final Handler handler = mHandler;
        if (handler == null) {
            throw new IOException("not a valid channel!!!");
        }

        int[] reqs = new int[1];
        // A null destination is sent as an empty string and stored that way in the entry.
        if (srcEPid == null) srcEPid = "";
        int re = sendRequest(byReqType, srcEPid, request[0], reqs);
        if (re != 0) {
            Log.w(TAG_REQ, String.format("send request error! code : %d\n%s", re, request[0]));
            return re;
        }

        RequestResponseInfo receiver = new RequestResponseInfo(byReqType, srcEPid, request[0]);

        // Preset so that a wake-up without a delivered response, from the timeout or from delete,
        // reports E_REQTIMEOUT (9003).
        receiver.mErrorCode = E_REQTIMEOUT;

        // Registered before the poll is posted, so the handler finds the entry on its first
        // attempt; the handler keeps polling only while this entry exists.
        synchronized (mArray) {
            mArray.append(reqs[0], receiver);
        }

        // The poll is posted while holding the receiver's lock; the handler must take the same
        // lock to notify, so it cannot notify before wait releases it and the wake-up is not lost.
        synchronized (receiver) {
            handler.obtainMessage(MCHandler.WHAT_RECV_RESPONSE, reqs[0], 0).sendToTarget();
            Log.i(TAG_REQ, String.format("request : %d is send", reqs[0]));
            // Waits at most 30 seconds; an early return is handled like a timeout, because the
            // entry is removed below and the handler's next poll finds it missing and stops.
            receiver.wait(30000);
        }

        synchronized (mArray) {
            RequestResponseInfo p = mArray.get(reqs[0]);
            // A missing entry means delete cleared the map during the wait.
            if (p == null) return E_REQTIMEOUT;
            mArray.remove(reqs[0]);
            // On success request[0] is overwritten with the response text and re stays 0 from
            // sendRequest; otherwise the entry's shifted error code, or E_REQTIMEOUT, is returned.
            if (p.mErrorCode != 0) {
                re = p.mErrorCode;
            } else {
                request[0] = p.mMsgResp;
            }
        }
        return re;
    }

    /**
     * The int is widened to long for the comparison, so only a handle that fits in an int can
     * match.
     */
    public boolean isMyContext(int context) {

        return mHandle == context;

    }

    private void checkValid() throws IOException {

        if (mHandle == 0) throw new IOException("handle is invalid!");

    }

    @Override
    public synchronized void delete() {
        // Repeated calls do nothing once the handle is 0.
        if (mHandle == 0) return;
        if(mNetworkInfoReceiver != null)
            mContext.unregisterReceiver(mNetworkInfoReceiver);
        // Wakes every caller blocked in requestWithResponse before clearing the map, so each one
        // finds its entry gone and returns E_REQTIMEOUT instead of waiting out 30 seconds.
        synchronized (mArray) {
            for (int i = 0; i < mArray.size(); i++) {
                RequestResponseInfo receiver = mArray.valueAt(i);
                synchronized (receiver) {
                    receiver.notify();
                }
            }
            mArray.clear();
        }
        delete(mHandle);
        mHandle = 0;
    }

    /**
     * Before create, the resource is queued for replay, and a type of "ST" also sets the name and
     * description that getName and getDesc return. After create it goes straight to native code
     * with option 1, and those values are left unchanged.
     */
    public void addRes(String t, String n, String d) {
        if (mHandle == 0) {//还没create
            mInfo.mResArray.add(new ResInfo(t, n, d));
            if(t.equals("ST")) {
                mInfo.mName = n;
                mInfo.mDesc = d;
            }
        } else {
            addRes(mHandle, t, n, d, 1);//默认option=1
        }
    }

    /**
     * The mode is recorded at once on the caller's thread, while the native call runs later on the
     * loop thread with whatever mHandle holds then; startLoop must have run first, since mHandler
     * is dereferenced.
     */
    public void setVATransMode(final int mode) {
        mMode = mode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setVATransMode(mHandle, mode);
            }
        });
    }

    /**
     * Posted to the loop thread like setVATransMode, so it also needs a running loop; setConfig
     * below works the same way.
     */
    public void setInitTransBitrate(final int bitrate) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setInitTransBitrate(mHandle, bitrate);
            }
        });
    }

    public void setConfig(final String res, final int idx, final String key, final String value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setConfigValue(mHandle, res, idx, key, value);
            }
        });
    }


    /**
    * setAudioAlg 设置音频算法
    *
    * @param algID 算法ID
    */
    public void setAudioAlg(int algID) {
        // Called directly on the caller's thread with no handle check; the handler calls it with 1
        // right after each successful create.
        setAudioAlg(mHandle, algID);
    }

    /**
    * sendNotify 向目标设备或者应用发送通知
     *
     * @param dstID 目标的Puid
     * @param eventType 事件类型
     * @param code 事件码
     * @param msg 通知内容
     * @return 0 代表发送成功，非0 发送失败
    */
    public int sendNotify(String dstID, int eventType, short code, String msg) {
        return sendNotify(mHandle, eventType, code, msg, dstID);
    }

    public String getPuid() {
        return mInfo.mPuid;
    }


    public String getName() {
        return mInfo.mName;
    }


    public String getDesc() {
        return mInfo.mDesc;
    }

    /**
    * writeVideoFrame 写入视频帧
     *
     * @param type 帧类型
     * @param data 帧的数据
     * @param offset 帧数据在数组中的偏移
     * @param size 帧数据的大小
     * @param width 图像宽度 像素为单位
     * @param height 图像高度 像素为单位
     * @param timestamp 时间戳
     * @return 0 代表写入成功，非0 写入失败
    */
    public synchronized int writeVideoFrame(int type, byte[] data, int offset, int size, int width, int height, int timestamp) throws IOException {
        // The native result is returned unshifted, unlike the request and notify methods; the
        // other frame read and write methods below do the same.
        if (mHandle == 0) throw new IOException("channel is closed!");
        return writeVideoFrameWithStorageHead(mHandle, type, data, offset, size, width, height, timestamp);
    }

    /**
    * writeH264VideoFrame 写入H264视频帧
    *
    * @param type 帧类型
    * @param data 帧的数据
    * @param offset 帧数据在数组中的偏移
    * @param size 帧数据的大小
    * @param width 图像宽度 像素为单位
    * @param height 图像高度 像素为单位
    * @param rate 帧率
    * @param fmtPara 格式参数
    * @return 0 代表写入成功，非0 写入失败
    */
    public synchronized int writeH264VideoFrame(int type, byte[] data, int offset, int size, int width, int height, int rate, int fmtPara) throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        return writeRawVideoFrame(mHandle, type, data, offset, size, 4, width, height, rate, fmtPara);// 4: H264格式
    }

    /**
    * writeAudioFrame 写入音频帧
     *
     * @param type 帧类型
     * @param data 帧的数据
     * @param offset 帧数据在数组中的偏移
     * @param size 帧数据的大小
     * @return 0 代表写入成功，非0 写入失败
    */
    public synchronized int writeAudioFrame(int type, byte[] data, int offset, int size) throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        return writeAudioFrameWithStorageHead(mHandle, type, data, offset, size);
    }


    /**
    * writeGPSFrame 发送GPS数据
     *
     * @param latitude 纬度
     * @param longitude 经度
     * @param altitude 海拔
     * @param speed 速度
     * @param direction 方向
     * @param GNSSType 定位系统 GNSSTYPE_NULL = 0 无定位系统
     *        GNSSTYPE_BD = 1 北斗定位系统
     *        GNSSTYPE_GPS = 2 GPS定位系统
     *        GNSSTYPE_GNSS = 3 北斗和GPS联合定位系统
     * @return 0 代表写入成功，非0 写入失败
    */
    public synchronized int writeGPSFrame(double latitude, double longitude, double altitude, double speed, double direction, int GNSSType) throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        return writeGPSFrame(mHandle, latitude, longitude, altitude, speed, direction, GNSSType);
    }

    /**
    * readAudioFrame 读取音频帧
    *
    * @param data 帧的数据
    * @param offset 帧数据在数组中的偏移
    * @param size 帧数据的大小
    * @return 底层读取结果
    */
    public synchronized int readAudioFrame(byte[] data, int offset, int size) throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        return readAudioFrameWithStorageHead(mHandle, data, offset, size);
    }

    /**
    * startTalk 向指定设备或者应用开启对讲
     *
     * @param dstID 目标Puid
     * @param mode 业务类型
     * @param key 标记
     * @return 0 代表请求发送成功，非0 发送失败
    */

    public synchronized int startTalk(String dstID, int mode, String key) {
        // No closed-channel check here, unlike the stop methods; the current handle is passed as
        // it is.
        return startTalk(mHandle, dstID, mode, key);
    }

    public synchronized int startTeamTalk(String dstID, int mode, String key) {
        return startTeamTalk(mHandle, dstID, mode, key);
    }

    public synchronized void postTeamtalkSessionEnd() throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
          teamTalkSectionEnd(mHandle);
         }

    public synchronized void stopTalk() throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        stopTalk(mHandle);
    }

    public synchronized void stopVideo() throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        stopVideo(mHandle);
    }

    public synchronized void stopTeamTalk() throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        stopTeamTalk(mHandle);
    }

    private void onVideoQualityChangedFromNative(int idx, int bitrate, int frameRate) {
        // Ignored unless the last mode set was adaptive; the initial mMode of 0 matches none of
        // the mode constants.
        if (MPU_VATRANSMODE_ADAPTIVE != mMode) return;

        Log.i(TAG, String.format("onVideoQualityChangedFromNative,bitrate:%d,frameRate:%d", bitrate, frameRate));

        Intent i = new Intent("ACTION_VIDEO_QUALITY_CHANGED");
        // The bitrate is multiplied by 1000 before the broadcast, so 500 is sent as 500000.
        i.putExtra("EXTRA_BITRATE", bitrate * 1000);
        i.putExtra("EXTRA_FRAMERATE", frameRate);
        i.putExtra("extra-idx", idx);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    private void onStartVideoFromNative(int idx, int frameRate, int bitrate) {
        Log.w(TAG, String.format("onStartVideoFromNative:%d,%d,%d", idx, frameRate, bitrate));
        // Zero or negative values are replaced by 500 and 15 for the log line; the broadcast below
        // carries only the index.
        if(bitrate <=0 || frameRate <= 0) {
            bitrate = DEFAULT_BIT_RATE;
            frameRate = 15;
            Log.e(TAG, String.format("invalid params, set to default : %d.%d...", bitrate, frameRate));
            PreferenceManager.getDefaultSharedPreferences(mContext).getInt("0_F_IV_FrameRate", 10);
            PreferenceManager.getDefaultSharedPreferences(mContext).getInt("0_F_IV_BitRate", 500);
        }

        Intent i = new Intent("ACTION_START_VIDEO");
        i.putExtra("extra-idx", idx);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    private void onStartAudioFromNative(int idx) {
        Log.w(TAG, String.format("onStartAudioFromNative:%d", idx));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_START_AUDIO"));
    }

    private void onStartReadAudioFromNative() {
        Log.w(TAG, String.format("onStartReadAudioFromNative"));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_START_READ_AUDIO"));
    }

    private void onRequestKeyFrameFromNative(int idx) {
        Log.i(TAG, "requestKeyFrameFromNative");
        Intent intent = new Intent("ACTION_REQUEST_KEYFRAME");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void onStartGPSFromNative() {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ACTION_START_GPS"));
    }

    /**
     * Broadcasts a state extra of false; the team-talk variant below does the same under its own
     * action.
     */
    private void onTalkDisconnectFromNative() {
        Intent i = new Intent("ACTION_TALK_STATE_CHANGED");
        i.putExtra("EXTRA_STATE", false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    private void onTeamTalkDisconnectFromNative() {
        Intent i = new Intent("ACTION_TEAM_TALK_STATE_CHANGED");
        i.putExtra("EXTRA_STATE", false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    /**
     * Returns the stored string for key, or defaultValue when the key is absent.
     */
    private String onReadFromNative(String key, String defaultValue) {
        String value = mPreference.getString(key, defaultValue);
        Log.w(TAG, String.format("onReadfronNative,%s(key)->%s(defaultValue)->%s(value)", key, defaultValue, value));
        return value;
    }

    private void onWriteFromNative(String key, String value) {
        Log.w(TAG, String.format("onReadfronNative,%s(key)->%s(value)", key, value));
        // commit writes to storage synchronously on the calling thread.
        mPreference.edit().putString(key, value).commit();
    }

    private final SharedPreferences mPreference;
    private BroadcastReceiver mNetworkInfoReceiver;
    /**
     * The loop thread and its handler are both non-null only between startLoop and a stop call.
     */
    private HandlerThread mHandleThread;
    private MCHandler mHandler;

    /**
     * Runs the channel steps on the loop thread as a message-driven state machine: WHAT_CREATE
     * leads to WHAT_PROB_CREATE, which leads to a WHAT_RECV_NOTIFY loop, and failures lead to
     * WHAT_RECONNECT.
     */
    static class MCHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep the MPU alive; once it is collected,
         * messages are dropped.
         */
        WeakReference<MPU> mMCRef;
        /**
         * Set when notification polling fails and cleared after a successful connect; it decides
         * whether a failed connect is broadcast or retried through reconnect.
         */
        private boolean mErrorOccur;
        public static final int WHAT_ERROR = 0;

        public static final int WHAT_CREATE = 1;
        public static final int WHAT_PROB_CREATE = 2;
        public static final int WHAT_RECV_NOTIFY = 3;
        public static final int WHAT_RECV_RESPONSE = 4;
        public static final int WHAT_DESTORY = -1;
        public static final int WHAT_RECONNECT = 5;

        public MCHandler(MPU mc) {
            mMCRef = new WeakReference<MPU>(mc);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MPU mc = mMCRef.get();
            if (mc == null) return;

            try {
            switch (msg.what) {
                case WHAT_ERROR:
                    // arg2 carries the native result and arg1 the message that failed, as sent by
                    // WHAT_CREATE.
                    onErrorOccur(msg.arg2, msg.arg1);
                    break;
                case WHAT_PROB_CREATE: {
                    // Polls run every 100 ms while it reports would-block; on E_OK, notification
                    // polling begins and a created broadcast carries the result and the handle.
                    int re = mc.run();
                    if (re == E_WOULDBLOCK) {
                        sendMessageDelayed(obtainMessage(WHAT_PROB_CREATE), 100);
                    } else if (re == E_OK) {
                        obtainMessage(WHAT_RECV_NOTIFY, new String[1]).sendToTarget();
                        Intent i = new Intent("action_mc_created");
                        i.putExtra("extra_create_result", re);
                        i.putExtra("extra_context", mc.mHandle);
                        mc.sendBroadcast(i);
                        mErrorOccur = false;
                    } else if (!mErrorOccur) {
                        Intent i = new Intent("action_mc_created");
                        i.putExtra("extra_create_result", re);
                        i.putExtra("extra_context", mc.mHandle);
                        mc.sendBroadcast(i);
                    } else {
                        sendEmptyMessageDelayed(WHAT_RECONNECT, 1000);
                    }
                    break;
                }

                case WHAT_RECV_NOTIFY: {
                    // The same one-slot array travels through every poll, and its slot is cleared
                    // after each event.
                    String[] notify = (String[]) msg.obj;
                    int re = mc.recvNotify(notify);
                    if (re == E_OK) {
                        onEventOccur(notify[0]);
                        notify[0] = null;
                        // After an event the next poll is queued with no delay; with nothing ready
                        // it waits 10 ms.
                        obtainMessage(WHAT_RECV_NOTIFY, notify).sendToTarget();
                    } else if (re == E_WOULDBLOCK) {
                        sendMessageDelayed(obtainMessage(WHAT_RECV_NOTIFY, notify), 10);
                    } else { //网络问题
                        Log.e(TAG, String.format("recvNotify error! code:%d", re));
                        Intent i = new Intent("action_channel_broken");
                        i.putExtra("extra_context", mc.mHandle);
                        mc.sendBroadcast(i);
                        sendEmptyMessageDelayed(WHAT_RECONNECT, 1000);
                        mErrorOccur = true;
                    }
                    break;
                }

                case WHAT_RECV_RESPONSE:
                    Log.d(TAG_RSP, String.format("receiving %d's response!", msg.arg1));
                    final String[] msgResp = new String[1];
                    try {
                        // recvResponse throws IOException once the handle is 0, and the catch
                        // below then ends polling for this id.
                        int re = mc.recvResponse(msg.arg1, msgResp);
                        RequestResponseInfo p;
                        synchronized (mc.mArray) {
                            p = mc.mArray.get(msg.arg1);
                        }
                        // Retries every 100 ms only while the waiting entry is still registered;
                        // once requestWithResponse or delete removes it, polling for that id
                        // stops.
                        if (re == E_WOULDBLOCK) {
                            if (p != null) {
                                sendMessageDelayed(obtainMessage(WHAT_RECV_RESPONSE, msg.arg1, 0), 100);
                            }
                        } else {
                            if (p != null) {
                                // Code and response are written under the entry's lock that
                                // requestWithResponse waits on, then the waiting caller is woken.
                                synchronized (p) {
                                    p.mErrorCode = re;
                                    if (re == 0) {
                                        p.mMsgResp = msgResp[0];
                                    }
                                    p.notify();
                                    Log.i(TAG_RSP, String.format("response %d is fetched!!!!", msg.arg1));
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    //将结果传给requestWithResponse
                    break;
                case WHAT_CREATE: {
                    int re = mc.create();
                    if (re == E_OK) {
                        mc.setAudioAlg(1);

                        // arg1 records WHAT_CREATE as the origin and arg2 the result;
                        // WHAT_PROB_CREATE reads neither.
                        obtainMessage(WHAT_PROB_CREATE, msg.what, re).sendToTarget();
                    } else {
                        obtainMessage(WHAT_ERROR, msg.what, re).sendToTarget();
                    }

                    break;
                }
                case WHAT_DESTORY:
                    mc.delete();
                    break;
                case WHAT_RECONNECT:
                    mc.tryAutoReconnect();
                    break;
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Does nothing here; a subclass can override it to receive create failures.
         */
        protected void onErrorOccur(int error, int from) {

        }

        /**
         * Broadcasts the notification text together with the current handle.
         */
        protected void onEventOccur(String msg) {
            MPU mc = mMCRef.get();
            if (mc == null) return;

            Intent i = new Intent("action_receive_event");
            i.putExtra("extra_context", mc.mHandle);
            i.putExtra("extra_event_body", msg);

            mc.sendBroadcast(i);
        }
    }

    /**
     * One pending request shared by the caller in requestWithResponse and the handler, which hand
     * the result over under the entry's own monitor.
     */
    public static class RequestResponseInfo {
        public RequestResponseInfo(byte byReqType, String srcEPid, String srcTRID) {
            mDstType = byReqType;
            mDstID = srcEPid;
            mMsgReq = srcTRID;
        }

        int mErrorCode = 0;
        byte mDstType;
        String mDstID;
        String mMsgReq;
        String mMsgResp;
    }

    /**
     * Pending requests keyed by native request id; every access synchronizes on the array itself.
     */
    SparseArray<RequestResponseInfo> mArray = new SparseArray<>();
    private void tryAutoReconnect() {
        // Does nothing unless automatic reconnection was enabled in the constructor.
        if (mInfo.mAutoReconnect) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                final MCHandler handler = mHandler;
                if (handler == null) return;

                // Drops every queued message, including notification and response polls and retry
                // timers, so the old handle is not polled while it is replaced; callers still
                // waiting in requestWithResponse then get E_REQTIMEOUT when their wait ends.
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Holding the MPU lock keeps the synchronized methods from using the
                        // handle between the native delete and the new create; create also replays
                        // the queued resources.
                        synchronized (MPU.this) {
                            delete(mHandle);
                            mHandle = 0;
                            int re = create(mInfo.mAddr, mInfo.mPort, mInfo.mPuid, mInfo.mBinPwdHash, mInfo.mProducerID, mInfo.mProducerPwd, mInfo.mDeviceId, mInfo.mModel, mInfo.mSoftwareVer, Build.MODEL, String.valueOf(Build.VERSION.SDK_INT), mInfo.mFixAddr);
                            if (re == 0) {
                                // Connection polling restarts; mErrorOccur is still true after a
                                // broken channel, so a failing run leads to another reconnect
                                // rather than a broadcast.
                                handler.obtainMessage(MCHandler.WHAT_PROB_CREATE, 0, 0).sendToTarget();
                            }
                        }
                    }
                });
            } else {
                // With no connected network, the check is repeated in 1 second.
                mHandler.sendEmptyMessageDelayed(MCHandler.WHAT_RECONNECT, 1000);
            }
        }
    }

}
