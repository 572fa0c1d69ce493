/*
 * Wraps a native message channel: it creates a connection context through JNI, keeps the returned
 * handle in mHMC, and drives its polling on one background HandlerThread. startLoop must run
 * first; it builds the handler and then either creates the connection or, when already logged in,
 * starts the notify and periodic loops. MCHandler chains self-reposting messages: create, poll the
 * connect status, then poll notifications, reporting through an OnEventListener or local
 * broadcasts. Callers of requestWithResponse block on a per-request monitor until the handler
 * thread fetches the response or delete() releases them.
 */
package com.melraro.channel;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import timber.log.Timber;

public class MC implements TSChannel {
    /**
     * Status codes returned to callers: every non-zero native code goes through the E_OFFSET
     * shift, so native 1 comes back as 3001 (E_WOULDBLOCK), native 3 as 3003 (E_REQTIMEOUT) and
     * native -10 as -3010 (E_UNREACHABLE).
     */
    public static final int E_OK = 0;
    /**
     * Added to positive native codes and subtracted from negative ones; zero is left alone, so
     * E_OK stays 0 and the sign of a failure is kept.
     */
    private static final int E_OFFSET = 3000;
    public static final int E_WOULDBLOCK = 3001;
    public static final int E_REQTIMEOUT = 3003;
    public static final int E_UNREACHABLE = -3010;

    static {
        // Runs once when the class is first used; the library has to be loaded before Startup or
        // any other native method below can be called, otherwise each native call fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("TSChannel");
        Startup();
    }

    /**
     * Connection settings plus values learned after connecting; create() and createByProxy()
     * rewrite the connection fields only on success, and initMCInfo fills mIsPlatform, mPriority,
     * mUsrIdx and mCuid once a connect status check succeeds.
     */
    public static class MCInfo {
        public String mAddr;
        public int mPort;
        boolean mAutoReconnect;
        public String mUsr;
        /**
         * Always 16 bytes; the constructors and create methods copy exactly 16 bytes into it, so a
         * shorter source array throws IndexOutOfBoundsException.
         */
        byte[] mBinPwdHash = new byte[16];
        public String mEpid;
        public String mClientType;
        String mCpszUserData;
        String mCuid;
        public boolean mIsPlatform;
        public boolean mFixAddr;
        boolean mIA;
        int mPriority;
        int mUsrIdx;
        /**
         * Login counter: getConnectStatus adds one on each successful status check and recvNotify
         * subtracts one on each negative native result; isLogined treats any value above zero as
         * logged in.
         */
        int mStatus = 0;
        /**
         * Copy of the outer mHMC, set whenever a create succeeds; getHMC returns this copy, and
         * delete() zeroes only the outer field, not this one.
         */
        long mHMC;
        /**** Proxy info ****/
        public boolean isUseProxy = false;
        public String proxyType = "";
        public String proxyAddr = "";
        public int proxyPort = 0;
        public String proxyUser = "";
        public String proxyPwd = "";
    }

    /**
     * Rendezvous between a caller blocked in requestWithResponse and the handler thread; its
     * monitor carries the wait/notify handoff, and the handler writes mErrorCode and mMsgResp
     * before waking the caller.
     */
    public static class RequestResponseInfo {
        byte mDstType;
        String mDstID;
        String mMsgReq;
        String mMsgResp;
        int mErrorCode = 0;

        public RequestResponseInfo(byte mDstType, String mDstID, String mMsgReq) {
            this.mDstType = mDstType;
            this.mDstID = mDstID;
            this.mMsgReq = mMsgReq;
        }
    }

    /**
     * Runs on the MC HandlerThread and holds the MC only weakly, so queued or delayed messages do
     * not keep it reachable; once it is collected, handleMessage and onEventOccur return without
     * doing anything.
     */
    public static class MCHandler extends Handler {
        public static final int WHAT_ERROR = 0;
        public static final int WHAT_CREATE = 1;
        public static final int WHAT_PROB_CREATE = 2;
        public static final int WHAT_RECV_NOTIFY = 3;
        public static final int WHAT_RECV_RESPONSE = 4;
        public static final int WHAT_ONELAN_LOOP = 5;

        public static final int WHAT_EXTRA_OFFSET = 6;


        public static final int WHAT_DESTORY = -1;

        WeakReference<MC> mMCRef;


        public MCHandler(MC mc) {
            mMCRef = new WeakReference<>(mc);
        }


        /**
         * Empty hook for subclasses; in this class only WHAT_CREATE posts errors, so what is
         * WHAT_CREATE and err is the shifted create code.
         */
        protected void onErrorOccur(int what, int err) {
        }

        /**
         * Called on the handler thread for each notification; a registered listener takes
         * precedence, otherwise the body goes out as a local broadcast tagged with the current
         * handle.
         */
        protected void onEventOccur(String eventBody) {
            MC mc = mMCRef.get();
            if (mc == null) return;
            if (mc.mOnEventListener != null) {
                mc.mOnEventListener.onEvent(eventBody);
            } else {
                Intent intent = new Intent("action_receive_event");
                intent.putExtra("extra_context", mc.mHMC);
                intent.putExtra("extra_event_body", eventBody);
                mc.sendBroadcast(intent);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MC mc = mMCRef.get();
            if (mc == null) return;
                // Each case schedules its own follow-up message, so the cases form self-sustaining
                // loops; removing a what code from the queue is how such a loop is stopped.
                switch (msg.what) {
                    case WHAT_CREATE: {
                        // The proxy flag in mInfo picks the native create path; both paths return
                        // the shifted code, so a native failure of 2 arrives here as 3002.
                        int err = mc.mInfo.isUseProxy ? mc.createByProxy() : mc.create();
                        if (err != MC.E_OK) {
                            // The error message carries the failing step in arg1 and the code in
                            // arg2. WHAT_ERROR passes them to onErrorOccur in that order.
                            this.obtainMessage(WHAT_ERROR, msg.what, err).sendToTarget();
                        } else {
                            // A successful create does not yet mean the connection is usable;
                            // WHAT_PROB_CREATE then polls its status.
                            this.obtainMessage(WHAT_PROB_CREATE, msg.what, err).sendToTarget();
                        }
                    }
                    break;
                    case WHAT_RECV_NOTIFY: {
                        // The one-element array is reused across the whole chain: recvNotify fills
                        // slot 0, and the slot is cleared after dispatch before the same array is
                        // posted again.
                        String[] msgBody = (String[]) msg.obj;
                        int err = 0;
                        try {
                            err = mc.recvNotify(msgBody);
                            if (err == MC.E_OK) {
                                onEventOccur(msgBody[0]);
                                msgBody[0] = null;
                                // Posted without delay, so queued notifications are drained back
                                // to back until the native side reports would-block.
                                this.obtainMessage(WHAT_RECV_NOTIFY, msgBody).sendToTarget();
                            } else if (err == E_WOULDBLOCK) {
                                // Nothing pending, so the poll is repeated after 100 ms instead of
                                // blocking the handler thread.
                                this.sendMessageDelayed(this.obtainMessage(WHAT_RECV_NOTIFY, msgBody), 100);
                            } else {
                                channelBroken(mc, err);
                            }
                        } catch (IOException e) {
                            // When recvNotify throws, for example because checkValid finds the
                            // handle already deleted, err still holds its initial 0 and that is
                            // what gets logged.
                            channelBroken(mc, err);
                            e.printStackTrace();
                        }
                    }
                    break;
                    case WHAT_ERROR:
                        onErrorOccur(msg.arg1, msg.arg2);
                        break;
                    case WHAT_PROB_CREATE: {
                        try {
                            // Without an active connected network the status check is skipped and
                            // -3001 is used; that is neither E_WOULDBLOCK (3001) nor 0, so it
                            // takes the failure branch below.
                            ConnectivityManager cm = (ConnectivityManager) mc.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                            int result;
                            if (networkInfo != null && networkInfo.isConnected()) {
                                result = mc.getConnectStatus();
                            } else {
                                Timber.w("network connection lost.cm.getActiveNetworkInfo is null or not connected");
                                result = -3001;
                            }
                            // E_WOULDBLOCK means the connect is still in progress; the 100 ms
                            // sleep blocks this handler thread, then the check is posted again, so
                            // other messages only run between checks.
                            if (result == MC.E_WOULDBLOCK) {
                                Thread.sleep(100);
                                this.obtainMessage(WHAT_PROB_CREATE).sendToTarget();
                            } else if (result == 0) {
                                this.obtainMessage(WHAT_RECV_NOTIFY, new String[1]).sendToTarget();
                                this.sendEmptyMessageDelayed(WHAT_ONELAN_LOOP, 1000);
                                Intent intent = new Intent("action_mc_created");
                                intent.putExtra("extra_create_result", result);
                                intent.putExtra("extra_context", mc.mHMC);
                                mc.sendBroadcast(intent);
                            } else {
                                // Any other code is broadcast as the create result; with
                                // auto-reconnect the handle is deleted now and a full create is
                                // retried after one second, so the cycle repeats for as long as
                                // the failure persists.
                                Intent intent = new Intent("action_mc_created");
                                intent.putExtra("extra_create_result", result);
                                intent.putExtra("extra_context", mc.mHMC);
                                mc.sendBroadcast(intent);
                                Timber.w(String.format("getConnectStatus result : %d", result));
                                if (mc.mInfo.mAutoReconnect) {
                                    this.sendEmptyMessage(WHAT_DESTORY);
                                    this.sendEmptyMessageDelayed(WHAT_CREATE, 1000);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    // Polls one transaction whose id travels in arg1; the lookup in mArray tells
                    // whether a caller is still waiting for it.
                    case WHAT_RECV_RESPONSE: {
                        String[] msgBody = new String[1];
                        try {
                            int err = mc.recvResponse(msg.arg1, msgBody);
                            RequestResponseInfo info = null;
                            synchronized (mc.mArray) {
                                info = mc.mArray.get(msg.arg1);
                            }
                            if (err == E_WOULDBLOCK) {
                                // The entry is gone, so the waiting caller was already released
                                // when delete() cleared the map; the native side is told to cancel
                                // the transaction instead of being polled again.
                                if (info == null) {
                                    mc.cancelResponse(msg.arg1);
                                    Timber.d(String.format("response %d is canceled!!!!", msg.arg1));
                                } else {
                                    this.sendMessageDelayed(this.obtainMessage(WHAT_RECV_RESPONSE, msg.arg1, 0), 100);
                                }
                            } else {
                                if (info != null) {
                                    // Taken on the same monitor the caller holds while posting
                                    // this message, so notify cannot run before the caller is
                                    // inside wait(); error code and response are written before
                                    // the wake-up.
                                    synchronized (info) {
                                        info.mErrorCode = err;
                                        if (err == E_OK) info.mMsgResp = msgBody[0];
                                        info.notify();
                                        Timber.d("response %d is fetched!!!!", msg.arg1);
                                    }
                                } else {
                                    Timber.i("recvResponse is canceled by user: %d", msg.arg1);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Timber.e(e);
                        }
                    }
                    break;
                    // Runs every second while the handle is valid; once delete() zeroes the
                    // handle, checkValid throws and the loop ends because nothing reposts it.
                    case WHAT_ONELAN_LOOP:
                        try {
                            mc.checkValid();
                            BCC.loop();
                            this.sendEmptyMessageDelayed(WHAT_ONELAN_LOOP, 1000);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;

                    // stopLoopSafely also posts this as the literal -1; delete() does nothing when
                    // the handle is already 0, so a second destroy is harmless.
                    case WHAT_DESTORY:
                        mc.delete();
                        break;


                }
            }

        /**
         * Tears the channel down after a notify failure: broadcasts the break, drops queued loop,
         * notify and response polls, deletes the handle, and with auto-reconnect schedules a fresh
         * WHAT_CREATE one second later. Callers still waiting in requestWithResponse are woken by
         * delete() and get E_REQTIMEOUT.
         */
        private void channelBroken(MC mc, int err) {
            Timber.e("recvNotifyError:%d, try reconnect.", err);
            Intent intent = new Intent("action_channel_broken");
            intent.putExtra("extra_context", mc.mHMC);
            mc.sendBroadcast(intent);
            this.removeMessages(WHAT_ONELAN_LOOP);
            this.removeMessages(WHAT_RECV_NOTIFY);
            this.removeMessages(WHAT_RECV_RESPONSE);
            this.sendEmptyMessage(WHAT_DESTORY);
            if (mc.mInfo.mAutoReconnect) {
                this.sendEmptyMessageDelayed(WHAT_CREATE, 1000);
            }
        }
        }

    /**
     * Broadcasts stay inside the app through LocalBroadcastManager; without a context nothing is
     * sent and false is returned.
     */
    private boolean sendBroadcast(Intent intent) {
        if (mContext != null) {
            return LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        return false;
    }

    private Context mContext;
    private OnEventListener mOnEventListener;


    /**
     * Pending requests keyed by transaction id; caller threads and the handler thread both use it,
     * so every access synchronizes on the array itself.
     */
    SparseArray<RequestResponseInfo> mArray = new SparseArray<>();

    /**
     * Only the application context is kept, so a passed-in activity is not retained;
     * auto-reconnect and user data come from the arguments, and isUseProxy keeps its false
     * default.
     */
    public MC(Context context, String addr, int port, String usr, byte[] binPwdHash, String epid, String clientType, String cpszUserData, boolean bForAddr, boolean autoReconnect) {
        mContext = context.getApplicationContext();

        mInfo = new MCInfo();
        mInfo.mAddr = addr;
        mInfo.mPort = port;
        mInfo.mUsr = usr;
        System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
        mInfo.mEpid = epid;
        mInfo.mClientType = clientType;
        mInfo.mFixAddr = bForAddr;
        mInfo.mAutoReconnect = autoReconnect;
        mInfo.mCpszUserData = cpszUserData;
    }

    /**
     * Same as the direct constructor plus proxy settings; with isUseProxy true, WHAT_CREATE goes
     * through createByProxy.
     */
    public MC(Context context, String addr, int port, String usr, byte[] binPwdHash, String epid, String clientType, String cpszUserData, boolean bForAddr, boolean autoReconnect, boolean isUseProxy, String proxyType, String proxyAddr, int proxyPort, String proxyUser, String proxyPwd) {
        mContext = context.getApplicationContext();

        mInfo = new MCInfo();
        mInfo.mAddr = addr;
        mInfo.mPort = port;
        mInfo.mUsr = usr;
        System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
        mInfo.mEpid = epid;
        mInfo.mClientType = clientType;
        mInfo.mFixAddr = bForAddr;
        mInfo.mAutoReconnect = autoReconnect;
        mInfo.mCpszUserData = cpszUserData;
        mInfo.isUseProxy = isUseProxy;
        mInfo.proxyType = proxyType;
        mInfo.proxyAddr = proxyAddr;
        mInfo.proxyPort = proxyPort;
        mInfo.proxyUser = proxyUser;
        mInfo.proxyPwd = proxyPwd;
    }

    public void setOnEventListener(OnEventListener l) {
        mOnEventListener = l;
    }

    public MCInfo getInfo() {
        return mInfo;
    }

    public void setHandler(MCHandler h) {
        mHandler = h;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Drops queued notify polls, which ends the self-reposting chain; a poll already running on
     * the handler thread can still post one more.
     */
    public void stopRecvNotify() {
        mHandler.removeMessages(MCHandler.WHAT_RECV_NOTIFY);
    }

    /**
     * Each call starts its own chain with a new slot, so calling it while a chain is already
     * running leaves two chains polling.
     */
    public void startRecvNotify() {
        mHandler.obtainMessage(MCHandler.WHAT_RECV_NOTIFY, new String[1]).sendToTarget();
    }

    private void tryAutoReconnect() {
        final Handler handler = mHandler;
        if (mInfo.mAutoReconnect == true && handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Delete(mHMC);
                    mHMC = 0;
                    long[] hmcArr = new long[1];
                    int result = llCreate(mInfo.mAddr, mInfo.mPort, mInfo.mUsr, mInfo.mBinPwdHash,
                            mInfo.mEpid, "", mInfo.mClientType, mInfo.mCpszUserData, 1,
                            mInfo.mFixAddr ? 1 : 0, "", hmcArr);
                    if (result == E_OK) {
                        mHMC = hmcArr[0];
                        mInfo.mHMC = mHMC;
                        handler.obtainMessage(MCHandler.WHAT_PROB_CREATE, result, 0).sendToTarget();
                    } else {
                        Timber.w(String.format("llCreate result :%d.", result));
                    }

                }
            }, 1000);
        }
    }

    /**
     * Defaults to empty user data with auto-reconnect on.
     */
    public MC(Context context, String addr, int port, String usr, byte[] binPwdHash, String epid, String clientType, boolean bForAddr) {
        this(context, addr, port, usr, binPwdHash, epid, clientType, bForAddr, true);
    }

    public MC(Context context, String addr, int port, String usr, byte[] binPwdHash, String epid, String clientType, boolean bForAddr, boolean autoReconnect) {
        this(context, addr, port, usr, binPwdHash, epid, clientType, "", bForAddr, autoReconnect);
    }

    /**
     * Defaults to auto-reconnect off.
     */
    public MC(Context context, String addr, int port, String usr, byte[] binPwdHash, String epid, String clientType, String cpszUserData, boolean bForAddr) {
        this(context, addr, port, usr, binPwdHash, epid, clientType, cpszUserData, bForAddr, false);
    }

    /**
     * Re-creates from the stored settings; WHAT_CREATE calls this on the handler thread.
     */
    public int create() {
        return create(mInfo.mAddr, mInfo.mPort, mInfo.mUsr, mInfo.mBinPwdHash, mInfo.mEpid, mInfo.mClientType, mInfo.mFixAddr);
    }

    public int createByProxy() {
        return createByProxy(mInfo.mAddr, mInfo.mPort, mInfo.mUsr, mInfo.mBinPwdHash, mInfo.mEpid, mInfo.mClientType, mInfo.mFixAddr, mInfo.proxyType, mInfo.proxyAddr, mInfo.proxyPort, mInfo.proxyUser, mInfo.proxyPwd);
    }

    private MCInfo mInfo;
    /* MC上下文句柄 */
    private long mHMC;

    public interface OnEventListener {
        void onEvent(String evtBody);
    }

    private HandlerThread mHandleThread;
    private Handler mHandler;

    /**
     * Must run before any request: it builds the handler thread, blocks until the handler exists,
     * then either starts the notify and periodic loops when the login counter is positive or posts
     * WHAT_CREATE.
     */
    @Override
    public void startLoop() {
        mHandleThread = new HandlerThread("MC") {
            @Override
            public void run() {
                // Lowers the priority of this thread before its looper starts.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                super.run();
            }

            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                // The handler is created here so it binds to the new thread's looper; notify wakes
                // startLoop, which waits on the same MC monitor.
                MC.this.mHandler = new MCHandler(MC.this);
                synchronized (MC.this) {
                    MC.this.notify();
                }
            }
        };
        mHandleThread.start();
        Thread.yield();
        synchronized (this) {
            // The condition is rechecked under the lock, so a notify that fires before wait()
            // begins, or a spurious wake-up, cannot leave startLoop stuck or moving on with a null
            // handler; an interrupt is logged and the wait resumes.
            while (mHandler == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (isLogined() == true) {
            mHandler.obtainMessage(MCHandler.WHAT_RECV_NOTIFY, new String[1]).sendToTarget();
            mHandler.sendEmptyMessageDelayed(MCHandler.WHAT_ONELAN_LOOP, 1000);
        } else {
            mHandler.sendEmptyMessage(MCHandler.WHAT_CREATE);
        }
    }

    /**
     * Queues WHAT_DESTORY (-1) first so the native handle is deleted on the handler thread;
     * quitSafely lets messages already due, including that one, run before the looper stops, and
     * older platforms get the same order by posting quit behind it. mHandler is cleared at once,
     * so requestWithResponse throws IOException from then on.
     */
    public void stopLoopSafely() {
        if (mHandleThread != null) {
            mHandler.sendEmptyMessage(-1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mHandleThread.quitSafely();
            } else {
                final HandlerThread ht = mHandleThread;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ht.quit();
                    }
                });
            }
            mHandler = null;
            mHandleThread.interrupt();
            mHandleThread = null;
        }
    }


    /**
     * Stops without deleting the native handle: quit() discards pending messages and join waits
     * for the thread to end; mHandler is cleared first so new requests fail at once.
     */
    @Override
    public void stopLoop() throws InterruptedException {
        if (mHandleThread != null) {
            mHandler = null;
            mHandleThread.quit();
            mHandleThread.interrupt();
            mHandleThread.join();
        }
    }

    /**
     * msgBody[0] carries the request in and the response out. The calling thread blocks until the
     * handler thread fetches the response or delete() releases it, so this must not be called on
     * the handler thread itself, whose queue would then never run the poll it waits for.
     */
    @Override
    public int requestWithResponse(byte dstType, String dstID, String[] msgBody) throws InterruptedException, IOException {
        Handler handler = mHandler;
        if (handler == null) {
            throw new IOException("not a valid channel!!!");
        }
        int[] tranID = new int[1];
        if (dstID == null) {
            dstID = "";
        }
        // sendRequest fills tranID[0] with the transaction id used as the map key below.
        int err = sendRequest(dstType, dstID, msgBody[0], tranID);
        if (err != MC.E_OK) {
            Timber.w("send request error! code : %d\n%s", err, msgBody[0]);
            return err;
        }
        RequestResponseInfo info = new RequestResponseInfo(dstType, dstID, msgBody[0]);
        // Preset to timeout; the handler overwrites it with the fetched code.
        info.mErrorCode = MC.E_REQTIMEOUT;
        synchronized (mArray) {
            mArray.append(tranID[0], info);
        }
        // The message is posted while holding info's monitor, and the handler needs that monitor
        // to notify, so the wake-up cannot be lost between posting and wait(). The wait has no
        // time limit and ends only when the handler stops getting would-block or delete() runs.
        synchronized (info) {
            handler.obtainMessage(MCHandler.WHAT_RECV_RESPONSE, tranID[0], 0).sendToTarget();
            Timber.v(String.format("request : %d is send", tranID[0]));
            info.wait();
        }

        // A missing entry means delete() cleared the map and is reported as E_REQTIMEOUT;
        // otherwise the entry is removed here and the response is copied into msgBody[0] only on
        // E_OK.
        synchronized (mArray) {
            info = mArray.get(tranID[0]);
            if (info == null) return MC.E_REQTIMEOUT;
            mArray.remove(tranID[0]);
            if (info.mErrorCode != MC.E_OK) {
                return info.mErrorCode;
            }
            msgBody[0] = info.mMsgResp;
        }

        // err is still the E_OK from the send at this point.
        return err;
    }

    public boolean isMyContext(int hMC) {
        return mHMC == hMC;
    }

    /**
     * Synchronized on MC like create and sendRequest. Every waiting requester is woken before the
     * map is cleared, and each then finds its entry gone; the handle is zeroed afterwards so
     * checkValid rejects later calls.
     */
    @Override
    public synchronized void delete() {
        if (mHMC == 0) return;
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

    /**** Native ****/
    public static native int Startup();

    public static native void Cleanup();

    /**
     * Releases the native context; delete() calls it only with a non-zero handle and zeroes mHMC
     * right after.
     */
    private static native void Delete(long hMC);

    private native static int GetDNSStatus(long hMC);

    /**
     * Native calls return values through one-element arrays; this writes the new handle into
     * lphMC[0] and returns a raw code that create() shifts by E_OFFSET.
     */
    private native static int llCreate(
            String cpszAddr, int wPort, String cpszUsr, byte[] cpu8PwdHashBin,
            String cpszEpid, String cpszServGrp, String cpszConnType, String cpszUserData, int infoLevel, int bForAddr, String cpszTrafficGroup,
            long[] lphMC);

    private native static int llCreateByProxy(
            String cpszAddr, int wPort, String cpszUsr, byte[] cpu8PwdHashBin,
            String cpszEpid, String cpszServGrp, String cpszConnType, String cpszUserData, int infoLevel, int bForAddr, String cpszTrafficGroup,
            String proxyType, String proxyAddr, int proxyPort, String proxyUser, String proxyPwd,
            long[] lphMC);

    /* request */
    private native static void llSetRequestTimeOut(long hMC, int secs);

    private native static void llSetMaxSendListLen(long hMC, int maxLen);

    private native static int llRun(long hMC);

    private native static int llGetConnectStatus(long hMC);

    private native static int llGetEPID(long hMC, String[] ppszEPID);

    private native static int llGetIsPlatform(long hMC, boolean[] bIsPlatform);

    private native static int llGetPriority(long hMC, int[] pdwPrivate);

    private native static int llGetUserIndex(long hMC, int[] pdwIndex);

    private native static int llGetCUID(long hMC, String[] ppszCUID);

    private native static int llSendRequest(
            long hMC, byte destType, String cpszDestId, String cpszXmlInfo, int[] pdwTransID);

    private native static int llSendRequestNoResponse(
            long hMC, byte destType, String cpszDestId, String cpszXmlInfo);

    private native static void llCancelResponse(
            long hMC, int dwTransID);

    private native static int llRecvResponse(
            long hMC, int dwTransID, String[] ppszXmlInfo);

    private native static int llRecvResponseNoTransID(
            long hMC, int[] pdwTransID, String[] ppszXmlInfo);

    private native static int llRecvResponseBf(
            long hMC, int dwTransID, ByteBuffer[] ppbfXmlInfo);

    private native static void FreeBf(
            long hMC, ByteBuffer ppbfXmlInfo);

    /* nofity */
    private native static int llRecvNotify(long hMC, String[] ppszXmlInfo);

    private native static int llRecvNotifyEx(long hMC, int[] pdwTransID, String[] ppszXmlInfo);


    /**
     * Checks a raw native code, before any E_OFFSET shift; any non-zero value becomes an unchecked
     * RuntimeException.
     */
    private void verifySuccessed(int result) {
        if (result != 0) {
            throw new RuntimeException(String.format("result is : %d", result));
        }
    }

    /**
     * Reads account details from the native context right after a successful connect status; the
     * user index and CUID are fetched only for platform accounts.
     */
    private void initMCInfo() {
        boolean[] b = new boolean[1];
        verifySuccessed(llGetIsPlatform(mHMC, b));
        mInfo.mIsPlatform = b[0];
        int[] p = new int[1];
        verifySuccessed(llGetPriority(mHMC, p));
        mInfo.mPriority = p[0];
        if (mInfo.mIsPlatform) {
            int[] indexs = new int[1];
            verifySuccessed(llGetUserIndex(mHMC, indexs));
            // Reverses the byte order of the index: putInt writes big-endian, the order is then
            // switched, and getInt reads the same four bytes little-endian, so 0x01020304 becomes
            // 0x04030201.
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.putInt(0, indexs[0]);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            mInfo.mUsrIdx = bb.getInt(0);
            String[] cuid = new String[1];
            verifySuccessed(llGetCUID(mHMC, cuid));
            mInfo.mCuid = cuid[0];
        }
    }

    /**
     * On success stores the new handle and records the arguments in mInfo so later re-creates
     * reuse them; on failure mInfo is left as it was and the native code is shifted, so native -10
     * returns -3010 (E_UNREACHABLE). User data always comes from mInfo, not from the arguments.
     */
    public synchronized int create(String addr, int port, String usr, byte[] binPwdHash, String epid, String clientType, boolean bForAddr) {
        long tmp[] = new long[1];
        int result = llCreate(addr, port, usr, binPwdHash,
                epid, "", clientType, mInfo.mCpszUserData,
                1,
                bForAddr ? 1 : 0, "",
                tmp);
        if (result == MC.E_OK) {
            mHMC = tmp[0];
            mInfo.mHMC = mHMC;
            mInfo.mAddr = addr;
            mInfo.mPort = port;
            mInfo.mUsr = usr;
            System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
            mInfo.mEpid = epid;
            mInfo.mClientType = clientType;
            mInfo.mFixAddr = bForAddr;
        } else if (result > 0) {
            result += E_OFFSET;
        } else {
            result -= E_OFFSET;
        }
        return result;
    }

    /**
     * Same as create() but through the proxy path; a success also sets isUseProxy, so later
     * WHAT_CREATE messages keep using the proxy.
     */
    public synchronized int createByProxy(String addr, int port, String usr, byte[] binPwdHash, String epid, String clientType, boolean bForAddr,
            String proxyType, String proxyAddr, int proxyPort, String proxyUser, String proxyPwd) {
        long tmp[] = new long[1];
        int result = llCreateByProxy(addr, port, usr, binPwdHash,
                epid, "", clientType, mInfo.mCpszUserData,
                1,
                bForAddr ? 1 : 0, "",
                proxyType, proxyAddr, proxyPort, proxyUser, proxyPwd,
                tmp);
        if (result == MC.E_OK) {
            mHMC = tmp[0];
            mInfo.mHMC = mHMC;
            mInfo.mAddr = addr;
            mInfo.mPort = port;
            mInfo.mUsr = usr;
            System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
            mInfo.mEpid = epid;
            mInfo.mClientType = clientType;
            mInfo.mFixAddr = bForAddr;
            mInfo.isUseProxy = true;
            mInfo.proxyType = proxyType;
            mInfo.proxyAddr = proxyAddr;
            mInfo.proxyPort = proxyPort;
            mInfo.proxyUser = proxyUser;
            mInfo.proxyPwd = proxyPwd;
        } else if (result > 0) {
            result += E_OFFSET;
        } else {
            result -= E_OFFSET;
        }
        return result;
    }

    /**
     * Passes straight to the native context and returns no code; only a deleted channel is
     * reported, as IOException.
     */
    public void setRequestTimeOut(int secs) throws IOException {
        checkValid();
        llSetRequestTimeOut(mHMC, secs);
    }

    public void setMaxSendListLen(int maxLen) throws IOException {
        checkValid();
        llSetMaxSendListLen(mHMC, maxLen);
    }

    public int run() throws IOException {
        checkValid();
        int result = llRun(mHMC);
        if (result != MC.E_OK) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }

        return result;
    }

    /**
     * On E_OK the account details are loaded and the login counter is raised before 0 is returned;
     * a native 1 comes back as 3001, which the handler treats as still connecting.
     */
    public int getConnectStatus() throws IOException {
        checkValid();
        int result = llGetConnectStatus(mHMC);
        if (result == MC.E_OK) {
            initMCInfo();
            mInfo.mStatus++;
        }

        if (result != 0) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }

        return result;
    }

    /**
     * True while successful status checks outnumber failed notify reads; startLoop uses it to skip
     * creating a connection again.
     */
    private boolean isLogined() {
        return mInfo.mStatus > 0;
    }

    public String getAddress() {
        return mInfo.mAddr;
    }

    public int getPort() {
        return mInfo.mPort;
    }

    public void setIA(boolean ia) {
        mInfo.mIA = ia;
    }

    /**
     * This and the getters below return cached values from the constructor, create or initMCInfo,
     * but each is still guarded by checkValid and throws IOException after delete().
     */
    @Override
    public boolean isPlatform() throws IOException {
        checkValid();
        return mInfo.mIsPlatform;
    }

    @Override
    public boolean shouldFixAddr() {
        return mInfo.mFixAddr;
    }

    /**
     * Unlike the getters around it, this does not check the handle and keeps returning the stored
     * address after delete().
     */
    @Override
    public String getLoginIP() {
        if (mInfo == null)
            return "";
        else
            return mInfo.mAddr;
    }

    @Override
    public String getEPID() throws IOException {
        checkValid();
        return mInfo.mEpid;
    }

    @Override
    public int getPriority() throws IOException {
        checkValid();
        return mInfo.mPriority;
    }

    public int getUserIdx() throws IOException {
        checkValid();
        return mInfo.mUsrIdx;
    }

    public String getCUID() throws IOException {
        checkValid();
        return mInfo.mCuid;
    }

    /**
     * Returns the copy kept in mInfo, which equals mHMC whenever the handle is valid.
     */
    public long getHMC() throws IOException {
        checkValid();
        return mInfo.mHMC;
    }

    /**
     * Synchronized on MC so a send cannot interleave with create or delete on another thread; a
     * non-zero native code is logged and shifted, and tranId[0] is meaningful only on E_OK.
     */
    @Override
    public synchronized int sendRequest(byte destType, String destId, String xmlInfo, int[] tranId) throws IOException {
        checkValid();
        int result = llSendRequest(mHMC, destType, destId, xmlInfo, tranId);
        if (result != MC.E_OK) {
            Timber.i(String.format("llSendRequest[%d] err = %d, [dstType : %d,dstID:%s]: msgBody:%s", mHMC, result, destType, destId,
                                   xmlInfo));
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        } else {
            Timber.i(String.format("llSendRequest[%d], [dstType:%d, dstID:%s]: tranID:%d msgBody:%s", mHMC, destType, destId,
                                   tranId[0], xmlInfo));
        }

        return result;
    }

    @Override
    public synchronized int sendRequestNoResponse(byte destType, String destId, String xmlInfo) throws IOException {
        checkValid();
        Timber.i(String.format("llSendRequestNoResponse %d, %d, %s, %s", mHMC, destType, destId, xmlInfo));
        int result = llSendRequestNoResponse(mHMC, destType, destId, xmlInfo);
        if (result != MC.E_OK) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }

        return result;
    }

    /**
     * The handler calls this when a polled transaction has no waiter left.
     */
    public void cancelResponse(int tranID) throws IOException {
        checkValid();
        llCancelResponse(mHMC, tranID);
    }

    /**
     * Non-blocking poll for one transaction; E_WOULDBLOCK is not logged because the handler
     * repeats the poll every 100 ms.
     */
    @Override
    public int recvResponse(int tranID, String[] xmlInfo) throws IOException {
        checkValid();
        int result = llRecvResponse(mHMC, tranID, xmlInfo);
        if (result != MC.E_OK) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }

        if (result == MC.E_OK) {
            Timber.i(String.format("llRecvResponse[%d], [tranID:%d] msgBody:%s", mHMC, tranID, xmlInfo[0]));
        } else if (result != MC.E_WOULDBLOCK) {
            Timber.i(String.format("llRecvResponse[%d] err=%d, [tranID:%d] ", mHMC, result, tranID));
        }

        return result;
    }

    public int recvResponseBf(int tranID, ByteBuffer[] xmlInfo) throws IOException {
        checkValid();
        int result = llRecvResponseBf(mHMC, tranID, xmlInfo);
        if (result != MC.E_OK) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }

        if (result == MC.E_OK) {
            Timber.i(String.format("llRecvResponse[%d], [tranID:%d] ", mHMC, tranID));
        } else if (result != MC.E_WOULDBLOCK) {
            Timber.i(String.format("llRecvResponse[%d] err=%d, [tranID:%d] ", mHMC, result, tranID));
        }

        return result;
    }

    /**
     * Swallows every Throwable, including the IOException from checkValid after delete(), and logs
     * a warning instead.
     */
    public void freeBf(ByteBuffer xmlInfo) {
        try {
            checkValid();
            FreeBf(mHMC, xmlInfo);
        } catch (Throwable e) {
            Timber.w("free buffer called but mc already released.");
        }
    }

    /**
     * Polls for whichever response is ready; the native call reports its transaction id in
     * tranID[0].
     */
    public int recvResponseNOTranID(int[] tranID, String[] xmlInfo) throws IOException {
        checkValid();
        int result = llRecvResponseNoTransID(mHMC, tranID, xmlInfo);
        if (result != MC.E_OK) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }

        return result;
    }

    /**
     * A negative native result also lowers the login counter, so a channel with one successful
     * status check drops from 1 to 0 after one failed read, and the next startLoop posts
     * WHAT_CREATE again.
     */
    @Override
    public int recvNotify(String[] eventBody) throws IOException {
        checkValid();
        int result = llRecvNotify(mHMC, eventBody);
        if (result != 0) {
            if (result < 0) {
                mInfo.mStatus--;
            }
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }

        // nothing pending yet: try the extended notify call instead
        if (result == MC.E_WOULDBLOCK) {
            // The transaction id filled in by the extended call is dropped; only its shifted
            // result and the body in eventBody reach the caller.
            return recvNotifyEx(new int[]{0}, eventBody);
        }

        return result;
    }

    public int recvNotifyEx(int[] tranId, String[] xmlInfo) throws IOException {
        checkValid();
        int result = llRecvNotifyEx(mHMC, tranId, xmlInfo);
        if (result != MC.E_OK) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }

        return result;
    }

    /**
     * Every native-backed method calls this first; a zero handle means the channel was never
     * created or has already been deleted.
     */
    private void checkValid() throws IOException {
        if (mHMC == 0) {
            throw new IOException("channel is deleted!");
        }
    }
}
