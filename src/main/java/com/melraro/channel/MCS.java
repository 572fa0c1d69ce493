/*
 * Wraps one native channel handle (mHMC) and drives it from a dedicated HandlerThread whose
 * MCHandler runs a small state machine of messages. startLoop starts the thread and posts
 * WHAT_CREATE; create() opens the handle, WHAT_PROB_CREATE polls the connect status, and after a
 * successful login the handler keeps polling notifications and calls BCC.loop() once a second.
 * requestWithResponse runs on the caller's thread: it registers a RequestResponseInfo in mArray
 * under its sequence number and blocks until the handler fills it in or 30 seconds pass. Results
 * flow out as local broadcasts, and a failed notification poll triggers tryAutoReconnect, which
 * rebuilds the handle from mInfo and replays mSharedEPIDs.
 */
package com.melraro.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melraro.log.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MCS implements TSChannel {
    static final private String TAG = "MCS", TAG_NATIVE = "MCS_NAT", TAG_REQ = "MC_REQ", TAG_RSP = "MC_RSP";

    static {
        // Runs when the class is first loaded, so every native method below is bound before any
        // instance exists; if the library cannot be loaded, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("TSChannel");
    }

    /**
     * Non-zero native results are shifted 3000 away from zero, keeping their sign: native 1
     * becomes 3001 (E_WOULDBLOCK, meaning try again later), native 3 becomes 3003, native -10
     * becomes -3010.
     */
    public final static int E_OK = 0, E_WOULDBLOCK = 3001, E_REQTIMEOUT = 3003, E_UNREACHABLE = -3010;

    private static native void Startup(boolean log);

    private static native void Cleanup();

    /**
     * Static and independent of any instance; it passes the log flag unchanged to the native
     * Startup.
     */
    public static void startUp(boolean log) {
        Startup(log);
    }

    /**
     * No Java code here calls it; it hands a priority and message to Timber.log, so logLevel must
     * be an android.util.Log priority value.
     */
    private static void onLogFromNative(int logLevel, String msg) {
        Timber.log(logLevel, msg);
    }

    /**
     * On a zero return, the new handle is written into outHMC[0]; create() and tryAutoReconnect
     * read it from there.
     */
    private static native int llCreate(String addr, int iPort, byte[] pwd, String epid, boolean fast, long[] outHMC);

    private static native int llRun(long hmc);

    private static native int llGetConnectStatus(long hmc);

    /**
     * On success, pSeq[0] receives the sequence number later used to fetch or cancel the matching
     * response.
     */
    private static native int llSendRequest(long hmc, byte mDstType, String mDstID, String mMsgReq, int[] pSeq);

    private static native int llSendRequestNoResponse(long hmc, byte mDstType, String mDstID, String mMsgReq);

    private static native void llCancelResponse(long hmc, int seq);

    /**
     * On success, pMsgResp[0] receives the response body.
     */
    private static native int llRecvResponse(long hmc, int seq, String[] pMsgResp);

    private static native int llRecvNotify(long hmc, String[] pMsgNotify);

    private static native void Delete(long hmc);

    private static native void AddShareParam(long hmc, String epid);

    private static native void RemoveShareParam(long hmc, String epid);

    private static native int GetShareParam(long hmc, String epid, String[] epidList);

    private static native int SharePU(long hmc, String epid, String puid);

    private static native int CancelSharePU(long hmc, String epid, String puid);

    private static native int RefuseSharePU(long hmc, String epid);

    private final Context mContext;
    /**
     * Connection parameters that create() and tryAutoReconnect replay whenever a new handle is
     * opened.
     */
    private MCInfo mInfo;
    /**
     * Native handle, with 0 meaning there is no channel; it is written on the loop thread and read
     * by callers, hence volatile.
     */
    private volatile long mHMC;
    private HandlerThread mHandleThread;
    private Handler mHandler;
    private BroadcastReceiver mNetworkInfoReceiver;
    /**
     * EPIDs to share; the list is kept across handle rebuilds so each new handle gets them again.
     */
    private List<String> mSharedEPIDs = new ArrayList<>();
    /**
     * Set true by getConnectStatus on a zero result and false when notification polling fails;
     * tryAutoReconnect does nothing while it is true.
     */
    private volatile boolean mLogined = false;

    /**
     * Only records parameters; no native handle exists until create() runs. binPwdHash needs at
     * least 16 bytes or arraycopy throws, and only the first 16 are kept.
     */
    public MCS(Context context, String mAddr, int mPort, String mUsr, byte[] binPwdHash, String mEpid, boolean mFixAddr) {
        mContext = context.getApplicationContext();
        MCInfo pMCInfo = new MCInfo();
        pMCInfo.mAddr = mAddr;
        pMCInfo.mPort = mPort;
        pMCInfo.mUsr = mUsr;
        pMCInfo.mFixAddr = mFixAddr;
        System.arraycopy(binPwdHash, 0, pMCInfo.mBinPwdHash, 0, 16);
        pMCInfo.mEpid = mEpid;

        mInfo = pMCInfo;
    }

    /**
     * Rebuilds the handle only when not logged in and an active network reports connected. It
     * clears every pending handler message (notify polling, response polling, the once-a-second
     * loop) and then, after 1 second, frees the old handle and opens a new one from mInfo.
     * Requesters whose response polling was dropped stay blocked until their 30 second wait ends.
     */
    private void tryAutoReconnect() {
        if (isLogined())
            return;
        boolean isConnected;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = mConnectivityManager.getActiveNetworkInfo();
        isConnected = activeInfo != null && activeInfo.isConnected();

        if (isConnected) {
            synchronized (MCS.this) {
                final Handler handler = mHandler;
                if (handler == null)
                    return;
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MCS.this) {
                            // Freeing under the instance lock keeps the synchronized send and
                            // share methods from using the handle while it is being released.
                            MCS.this.Delete(mHMC);
                            mHMC = 0;
                        }

                        long[] hmc = new long[1];
                        int result = llCreate(mInfo.mAddr, mInfo.mPort, mInfo.mBinPwdHash, mInfo.mEpid, mInfo.mFixAddr, hmc);
                        // On failure nothing further is posted, so the channel stays down until
                        // the next connectivity broadcast calls this again.
                        if (result == 0) {
                            mHMC = hmc[0];
                            for (String epid : mSharedEPIDs) {
                                MCS.this.AddShareParam(mHMC, epid);
                            }

                            // Restarts login probing on the new handle; the WHAT_PROB_CREATE case
                            // ignores arg1 and arg2.
                            handler.obtainMessage(MCHandler.WHAT_PROB_CREATE, result, 0).sendToTarget();
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * The EPID is always recorded so later handles receive it; it is pushed to the current handle
     * only if one is open. Duplicates are kept, and removeSharedEPID drops only the first matching
     * entry.
     */
    synchronized public void addSharedEPID(String epid) {
        mSharedEPIDs.add(epid);
        if (mHMC != 0)
            AddShareParam(mHMC, epid);
    }

    synchronized public void removeSharedEPID(String epid) {
        mSharedEPIDs.remove(epid);
        if (mHMC != 0)
            RemoveShareParam(mHMC, epid);
    }

    /**
     * Sends through LocalBroadcastManager, so only receivers registered within this process see
     * the channel's intents.
     */
    private boolean sendBroadcast(Intent intent) {
        if (mContext != null) {
            return LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        return false;
    }

    /**
     * The loop thread lowers its priority, runs its looper, and calls delete() after the looper
     * quits, so the handle is released when the thread ends. The caller blocks until
     * onLooperPrepared has built mHandler.
     */
    @Override
    public void startLoop() {
        mHandleThread = new HandlerThread("MC") {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                super.run();
                delete();
            }

            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                mHandler = new MCHandler(MCS.this);
                synchronized (MCS.this) {
                    // Wakes startLoop, which is waiting on the same monitor for mHandler to be
                    // set.
                    MCS.this.notify();
                }
            }
        };
        synchronized (this) {
            mHandleThread.start();
            Thread.yield();
            // The loop guards against spurious wakeups; an interrupt is only printed, and waiting
            // resumes until the handler exists.
            while (mHandler == null) {
                try {
                    MCS.this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // A handle that create() opened before the loop started skips creation and goes straight
        // to notification polling and the once-a-second loop.
        if (mHMC != 0) {
            mHandler.obtainMessage(MCHandler.WHAT_RECV_NOTIFY, new String[1]).sendToTarget();
            mHandler.sendEmptyMessageDelayed(MCHandler.WHAT_ONELAN_LOOP, 1000);
        } else
            mHandler.sendEmptyMessage(MCHandler.WHAT_CREATE);
    }

    /**
     * WHAT_DESTORY is queued first so delete() runs on the loop thread before it quits. quitSafely
     * (API 18+) still delivers messages that are already due, and on older APIs quit is posted
     * behind the destroy message. When run() returns, its own delete() call finds mHMC at 0 and
     * returns at once.
     */
    public void stopLoopSafely() {
        if (mHandleThread != null) {
            mHandler.sendEmptyMessage(MCHandler.WHAT_DESTORY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mHandleThread.quitSafely();
            } else {
                final HandlerThread temp = mHandleThread;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        temp.quit();
                    }
                });
            }

            mHandler = null;

            mHandleThread.interrupt();
            mHandleThread = null;
        }
    }

    @Override
    public void stopLoop() throws InterruptedException {

        if (mHandleThread != null) {
            mHandler = null;

            mHandleThread.quit();

            mHandleThread.interrupt();
            mHandleThread.join();
        }
    }

    @Override
    public int requestWithResponse(byte mDstType, String mDstID, String[] mMsgResp) throws InterruptedException, IOException {
        Handler handler = mHandler;
        if (handler == null)
            throw new IOException("not a valid channel!!!");

        int[] seq = new int[1];
        if (mDstID == null)
            mDstID = "";
        int result = sendRequest(mDstType, mDstID, mMsgResp[0], seq);
        if (result != 0) {
            Log.w(TAG_REQ, String.format("send request error! code : %d", result));
            return result;
        }
        RequestResponseInfo info = new RequestResponseInfo(mDstType, mDstID, mMsgResp[0]);
        // Preset so that a wakeup without a result, either a 30 second timeout or delete()
        // notifying, is reported as E_REQTIMEOUT.
        info.mErrorCode = E_REQTIMEOUT;
        synchronized (mArray) {
            mArray.append(seq[0], info);
        }

        // The poll message is posted while this thread holds the info lock. The handler's notify
        // also locks info, so it cannot run before wait() releases the lock, and no wakeup is
        // lost.
        synchronized (info) {
            handler.obtainMessage(MCHandler.WHAT_RECV_RESPONSE, seq[0], 0).sendToTarget();

            Log.i(TAG_REQ, String.format("request : %d is send", seq[0]));
            info.wait(30 * 1000);
        }

        // Removing the entry also tells the handler the caller has stopped waiting: a later
        // WOULDBLOCK poll for this seq then cancels the native response.
        synchronized (mArray) {
            RequestResponseInfo result_info = mArray.get(seq[0]);
            if (result_info != null) {
                mArray.remove(seq[0]);
                if (result_info.mErrorCode != E_OK) {
                    result = result_info.mErrorCode;
                    Log.w(TAG_RSP, String.format("recv  resp %d error! code : %d", seq[0], result));
                } else {
                    mMsgResp[0] = result_info.mMsgResp;
                    Log.d(TAG_RSP, String.format("resp %d recvd,\n%s", seq[0], result_info.mMsgResp));
                }
            } else {
                // The entry is gone only if delete() cleared mArray, so the handle was released
                // while this caller waited.
                result = E_REQTIMEOUT;
            }
        }
        return result;
    }

    public boolean isMyContext(int context) {
        // The int argument is widened to long before it is compared with the handle.
        return mHMC == context;
    }

    @Override
    synchronized public void delete() {
        if (mHMC == 0)
            return;

        if (mNetworkInfoReceiver != null) {
            mContext.unregisterReceiver(mNetworkInfoReceiver);
        }
        synchronized (mArray) {
            for (int i = 0; i < mArray.size(); i++) {
                RequestResponseInfo info = mArray.valueAt(i);
                synchronized (info) {
                    info.notify();
                }
            }
            mArray.clear();
        }
        Delete(mHMC);
        mHMC = 0;

    }

    private synchronized boolean isLogined() {
        return mLogined;
    }

    /**
     * On success it stores the handle and parameters, registers a connectivity receiver, and
     * replays the shared EPIDs. On failure it returns the code shifted by 3000, e.g. native 3
     * gives 3003. tryAutoReconnect calls llCreate directly, so rebuilding does not register a
     * second receiver.
     */
    public int create(String mAddr, int mPort, byte[] binPwdHashKey, String mEpid, boolean mFixAddr) {
        //create hmc
        long[] hmc = new long[1];
        int result = llCreate(mAddr, mPort, binPwdHashKey, mEpid, mFixAddr, hmc);

        if (result == 0) {
            mHMC = hmc[0];
            mInfo.mAddr = mAddr;
            mInfo.mPort = mPort;
            // The user name is always stored as "admin", whatever the constructor was given.
            mInfo.mUsr = "admin";
            // When called from create(), the source is mInfo.mBinPwdHash itself, so this copies
            // the array onto itself with no effect.
            System.arraycopy(binPwdHashKey, 0, mInfo.mBinPwdHash, 0, 16);
            mInfo.mEpid = mEpid;
            mInfo.mFixAddr = mFixAddr;
            mNetworkInfoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Loss of connectivity is only logged; regaining it while not logged in starts
                    // a reconnect.
                    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        boolean isConnected;
                        ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeInfo = mConnectivityManager.getActiveNetworkInfo();
                        isConnected = activeInfo != null && activeInfo.isConnected();
                        if (!isConnected) {
                            Log.i(TAG_REQ, "connection lost...");
                        } else {
                            if (!isLogined())
                                tryAutoReconnect();
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mNetworkInfoReceiver, filter);

            for (String epid : mSharedEPIDs) {
                AddShareParam(mHMC, epid);
            }
        } else if (result > 0) {
            result += 3000;
        } else {
            result -= 3000;
        }
        return result;
    }


    public String getCUID() throws IOException {
        return "";
    }

    public int getUserIdx() throws IOException {
        return 0;
    }

    /**
     * A zero result marks the channel as logged in. Non-zero results do not clear mLogined; only a
     * failed notification poll does.
     */
    public int getConnectStatus() throws IOException {
        checkValid();
        int ret = llGetConnectStatus(mHMC);

        if (ret == 0) {
            synchronized (this) {
                mLogined = true;
            }
        } else if (ret > 0) {
            ret += 3000;
        } else {
            ret -= 3000;
        }
        return ret;
    }

    @Override
    public boolean isPlatform() throws IOException {
        return true;
    }

    @Override
    public boolean shouldFixAddr() {
        return mInfo.mFixAddr;
    }

    @Override
    public String getLoginIP() {
        return mInfo == null ? "" : mInfo.mAddr;
    }

    public int create() {
        // Reopens the handle from the stored parameters; the WHAT_CREATE case calls this.
        return create(mInfo.mAddr, mInfo.mPort, mInfo.mBinPwdHash, mInfo.mEpid, mInfo.mFixAddr);
    }

    public int run() throws IOException {
        checkValid();
        int result = llRun(mHMC);
        if (result != 0) {
            if (result > 0)
                result += 3000;
            else
                result -= 3000;
        }
        return result;
    }

    @Override
    public int getPriority() throws IOException {
        return 0;
    }

    @Override
    public String getEPID() throws IOException {
        return null;
    }

    @Override
    synchronized public int sendRequest(byte mDstType, String mDstID, String mMsgReq, int[] pSeq) throws IOException {
        checkValid();
        int result = llSendRequest(mHMC, mDstType, mDstID, mMsgReq, pSeq);
        if (result != 0) {
            if (result > 0) {
                result += 3000;
            } else {
                result -= 3000;
            }
        }
        return result;
    }

    @Override
    synchronized public int sendRequestNoResponse(byte mDstType, String mDstID, String mMsgReq) throws IOException {
        checkValid();
        int result = llSendRequestNoResponse(mHMC, mDstType, mDstID, mMsgReq);
        if (result != 0) {
            if (result > 0)
                result += 3000;
            else
                result -= 3000;
        }
        return result;
    }

    /**
     * Tells the native side to drop a response nobody is waiting for; the handler calls this after
     * requestWithResponse has removed its entry.
     */
    public void cancelResponse(int seq) throws IOException {
        checkValid();
        llCancelResponse(mHMC, seq);
    }

    @Override
    public int recvResponse(int seq, String[] pMsgResp) throws IOException {
        checkValid();
        int result = llRecvResponse(mHMC, seq, pMsgResp);
        if (result != 0) {
            if (result > 0)
                result += 3000;
            else
                result -= 3000;
        }
        return result;
    }

    @Override
    public int recvNotify(String[] pMsgNotify) throws IOException {
        checkValid();
        int result = llRecvNotify(mHMC, pMsgNotify);
        if (result != 0) {
            if (result > 0)
                result += 3000;
            else
                result -= 3000;
        }

        return result;
    }

    /**
     * Unlike the send and receive methods, these share calls skip checkValid and return the native
     * result without the 3000 shift.
     */
    synchronized public int getCameraEPID(String epid, String[] epidList) {
        return GetShareParam(mHMC, epid, epidList);
    }

    synchronized public int sharePuid(String epid, String puid) {
        return SharePU(mHMC, epid, puid);
    }

    synchronized public int cancelSharePuid(String linkEpid, String puid) {
        return CancelSharePU(mHMC, linkEpid, puid);
    }

    synchronized public int refuseSharePU(String linkEpid) {
        return RefuseSharePU(mHMC, linkEpid);
    }

    /**
     * When this throws inside a handler case, the exception is printed and no follow-up message is
     * posted, so that polling chain stops.
     */
    private void checkValid() throws IOException {
        if (mHMC == 0)
            throw new IOException("channel is deleted!");
    }

    public static class MCInfo implements Cloneable {
        public String mAddr;
        public int mPort;
        public String mUsr;
        /**
         * Fixed 16-byte buffer; the constructor and create() copy exactly 16 bytes into it.
         */
        public byte[] mBinPwdHash = new byte[16];
        public String mEpid;
        public boolean mFixAddr;

        @Override
        public Object clone() throws CloneNotSupportedException {
            MCInfo newInfo = (MCInfo) super.clone();
            System.arraycopy(mBinPwdHash, 0, newInfo.mBinPwdHash, 0, 16);
            return newInfo;
        }
    }

    /**
     * State for one blocked requestWithResponse call. Its monitor is used for wait and notify, and
     * the handler fills mErrorCode and mMsgResp.
     */
    public static class RequestResponseInfo {
        byte mDstType;
        String mDstID, mMsgReq, mMsgResp;
        int mErrorCode = E_OK;

        public RequestResponseInfo(byte mDstType, String mDstID, String mMsgReq) {
            this.mDstType = mDstType;
            this.mDstID = mDstID;
            this.mMsgReq = mMsgReq;
        }
    }

    private void verifySuccessed(int result) {
        if (result != E_OK)
            throw new RuntimeException(String.format("result is : %d", result));
    }

    /**
     * Maps sequence numbers to waiting requests and is guarded by its own lock; an entry exists
     * only while its requester is still waiting.
     */
    SparseArray<RequestResponseInfo> mArray = new SparseArray<>();

    static class MCHandler extends Handler {
        public final static int WHAT_ERROR = 0, WHAT_CREATE = 1, WHAT_PROB_CREATE = 2, WHAT_DESTORY = -1;
        public final static int WHAT_RECV_NOTIFY = 3, WHAT_RECV_RESPONSE = 4;
        private final static int WHAT_ONELAN_LOOP = 5;
        /**
         * Weak, so a queued message does not keep the channel alive; once it has been collected,
         * every message is ignored.
         */
        WeakReference<MCS> mMCRef;

        public MCHandler(MCS mc) {
            mMCRef = new WeakReference<MCS>(mc);
        }

        protected void onEventOccur(String event) {
            MCS mc = mMCRef.get();
            if (mc == null)
                return;

            Intent intent = new Intent("action_receive_event");
            // The handle is put as a long extra, so receivers must read "extra_context" as a long.
            intent.putExtra("extra_context", mc.mHMC);
            intent.putExtra("extra_event_body", event);
            mc.sendBroadcast(intent);
        }

        /**
         * WHAT_ERROR arrives here with arg2 as the error code and arg1 as the message type that
         * failed; the base class does nothing with it.
         */
        protected void onErrorOccur(int error, int requestCode) {

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MCS mc = mMCRef.get();
            if (mc == null)
                return;

            switch (msg.what) {
                case WHAT_DESTORY:
                    mc.delete();
                    break;
                // On success, login probing starts. On failure WHAT_ERROR carries the shifted
                // code, e.g. native -10 is reported as -3010 with arg1 = WHAT_CREATE.
                case WHAT_CREATE: {
                    int result = mc.create();
                    if (result == 0) {
                        obtainMessage(WHAT_PROB_CREATE, msg.what, result).sendToTarget();
                    } else {
                        obtainMessage(WHAT_ERROR, msg.what, result).sendToTarget();
                    }
                    break;
                }
                case WHAT_PROB_CREATE:
                    try {
                        int result = mc.getConnectStatus();
                        // Sleeping for 100 ms blocks the loop thread, so no other message is
                        // handled until the next probe is queued.
                        if (result == E_WOULDBLOCK) { // not connect
                            Thread.sleep(100);
                            obtainMessage(WHAT_PROB_CREATE).sendToTarget();
                        } else {
                            if (result == 0) {
                                obtainMessage(WHAT_RECV_NOTIFY, new String[1]).sendToTarget();

                                sendEmptyMessageDelayed(WHAT_ONELAN_LOOP, 1000);
                            } else {
                                Log.w(TAG, String.format("getConnectStatus result : %d", result));
                            }

                            // Broadcast for every final status, success or failure, so listeners
                            // learn the outcome either way.
                            Intent intent = new Intent("action_mc_created");
                            intent.putExtra("extra_create_result", result);
                            intent.putExtra("extra_context", mc.mHMC);
                            mc.sendBroadcast(intent);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case WHAT_ERROR:
                    onErrorOccur(msg.arg2, msg.arg1);
                    break;
                // The same one-element array is reused. After an event is delivered it is cleared
                // and reposted at once, so queued notifications drain without delay; WOULDBLOCK
                // retries after 100 ms, and any other code marks the channel broken.
                case WHAT_RECV_NOTIFY: {
                    String[] event = (String[]) msg.obj;
                    try {
                        int ret = mc.recvNotify(event);
                        if (ret == 0) {
                            onEventOccur(event[0]);
                            event[0] = null;
                            obtainMessage(WHAT_RECV_NOTIFY, event).sendToTarget();
                        } else if (ret == E_WOULDBLOCK) {
                            sendMessageDelayed(obtainMessage(WHAT_RECV_NOTIFY, event), 100);
                        } else {
                            synchronized (mc) {
                                mc.mLogined = false;
                            }
                            Intent intent = new Intent("action_channel_broken");
                            intent.putExtra("extra_context", mc.mHMC);
                            mc.sendBroadcast(intent);

                            mc.tryAutoReconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
                }
                // arg1 is the sequence number. A WOULDBLOCK result repolls every 100 ms while the
                // requester is still registered and cancels the native response once it is not.
                // Any other result is stored and the waiting caller is woken; the body is kept
                // only on E_OK.
                case WHAT_RECV_RESPONSE: {
                    Log.d(TAG_RSP, String.format("receiving %d's response!", msg.arg1));
                    String[] msgResp = new String[1];
                    try {
                        int result = mc.recvResponse(msg.arg1, msgResp);
                        if (result == E_WOULDBLOCK) {
                            RequestResponseInfo info;
                            synchronized (mc.mArray) {
                                info = mc.mArray.get(msg.arg1);
                            }
                            if (info != null) {
                                sendMessageDelayed(obtainMessage(WHAT_RECV_RESPONSE, msg.arg1, 0), 100);
                            } else {
                                mc.cancelResponse(msg.arg1);
                                Log.i(TAG_RSP, String.format("response %d is canceled!!!!", msg.arg1));
                            }
                        } else {
                            RequestResponseInfo info;
                            synchronized (mc.mArray) {
                                info = mc.mArray.get(msg.arg1);
                            }
                            if (info != null) {
                                synchronized (info) {
                                    info.mErrorCode = result;
                                    if (result == E_OK)
                                        info.mMsgResp = msgResp[0];

                                    info.notify();

                                    Log.i(TAG_RSP, String.format("response %d is fetched!!!!", msg.arg1));
                                }
                            } else {
                                Log.w(TAG_RSP, String.format("recvResponse is canceled by user: %d", msg.arg1));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Repeats once a second while a handle exists. checkValid throwing after delete()
                // ends the loop, because no follow-up message is posted.
                case WHAT_ONELAN_LOOP:
                    try {
                        mc.checkValid();
                        BCC.loop();
                        sendEmptyMessageDelayed(WHAT_ONELAN_LOOP, 1000);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

}
