/*
 * Runs one video stream on a background thread. The thread gets a channel from a subclass hook,
 * works out how many streams the camera supports and which one to play, builds a VAHelper bundle
 * and then calls nextStep on it in a loop. It rebuilds the bundle when the thread is paused, when
 * the stream id is switched, on a timeout or after an error. The fields mBundle, mParam, mStreamId
 * and mPaused are shared with caller threads under this object's monitor, and pause/resume work
 * through wait/notify. Progress goes to the ResultReceiver passed in the extras, and the stream
 * count and stream id are kept in the default SharedPreferences under keys built from a prefix,
 * the puid and the resource index.
 */
package com.melraro.va.app;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.melraro.channel.TSChannel;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.TSNode;
import com.melraro.client.TSXMLHelper;
import com.melraro.log.Log;
import com.melraro.va.StreamParam;
import com.melraro.va.TSRenderView;
import com.melraro.va.VAHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * As a ComponentCallbacks2, onLowMemory stops the thread and onTrimMemory passes the trim level to
 * the current bundle.
 */
public class VideoThread extends RendThread2 implements ComponentCallbacks2 {
    public static final String TAG = "VideoThread";

    public static final String KEY_RESULT_RECEIVER = "result-receiver";

    private static final String STREAM_NUM_PREFIX = "STREA_NUMB_PREFIX_";
    static final String STREAM_ID_PREFIX = "STREA_ID_PREFIX_";
    public static final String KEY_CAMERA_STREAM_NUMBER = "key-camera-stream-number";
    public static final String KEY_CURRENT_PLAYING_STREAM_ID = "key-current-playing-stream-id";

    public static final int RESULT_INFO_CAMERA_STREAM_NUMBER_GOTTEN = 1100;

    /**
     * Shared counter that makes each instance's thread name unique: VIDEO_THREAD_0,
     * VIDEO_THREAD_1, and so on.
     */
    private static int sThreadId=0;

    private final TSRenderView mRenderView;
    private final Bundle mExtra;
    private final ResultReceiver mVideoResultReceiver;
    private boolean mPaused;
    private int mSupportedStreamNumber;

    public VideoThread(Context context, TSRenderView renderView, Bundle extra){
        super(context, "VIDEO_THREAD_" + (sThreadId++), extra);
        // extra must be non-null because getParcelable is called on it here, and it must hold the
        // receiver because run sends to it without a null check.
        this.mVideoResultReceiver = extra.getParcelable(KEY_RESULT_RECEIVER);
        this.mExtra = extra;
        this.mRenderView = renderView;
    }

    @Override
    protected void init(){
        super.init();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mParam.setInteger("stream-type", helperGetStreamType());
        // The stored fix_delay is multiplied by 1000, so the default of 100 becomes 100000; the
        // "video-delay" extra in run can override this value.
        mParam.setInteger("video-delay", pref.getInt("fix_delay", 100) * 1000);
        mParam.setParcelable(KEY_RESULT_RECEIVER, this.mVideoResultReceiver);
    }

    /**
     * Every caller in run holds the monitor on this while calling, so mBundle is replaced
     * atomically with respect to the record and pause methods; onBundleCreated runs for the first
     * bundle and for every rebuild.
     */
    private void createBundle(TSChannel channel) throws IOException {
        this.mBundle = VAHelper.start(mContext, this.mRenderView, this.mPuid, "IV", this.mResIdx, channel, this.mParam);
        onBundleCreated(this.mBundle, this.mParam);
    }

    @Override
    public void run() {
        int state = 0;
        Exception error = null;

        try {
            TSChannel channel = onBackgroundInitChannel();
            if (channel == null) {
                Log.w(TAG, "channel init result null.");
                throw new NullPointerException("channel is null!");
            }
            // The stream count is fetched before the stream id because helperGetStreamId resets
            // any saved id that is not below that count.
            mSupportedStreamNumber = helperGetSupportedStreamNumber(this.mPuid, this.mResIdx, null, channel);
            this.mStreamId = helperGetStreamId(mContext, this.mPuid, this.mResIdx, mSupportedStreamNumber);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_CAMERA_STREAM_NUMBER, mSupportedStreamNumber);
            bundle.putInt(KEY_CURRENT_PLAYING_STREAM_ID, mStreamId);
            this.mVideoResultReceiver.send(RESULT_INFO_CAMERA_STREAM_NUMBER_GOTTEN, bundle);
            this.mParam.setInteger("stream-id", this.mStreamId);
            this.mParam.setBoolean("forbid-hw-on-video", PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("key_forbid_hw_decode", false));
            this.mParam.setInteger("scall-mode", 2);
            initPullMode();

            // Values in the extras override the ones derived from preferences;
            // "forbid-hw-on-video" was set as a boolean above and is replaced here with an integer
            // when the extra is present.
            if (this.mExtra != null) {
                if (this.mExtra.containsKey("audio-enable")) {
                    this.mParam.setInteger("audio-enable", this.mExtra.getInt("audio-enable"));
                }
                if (this.mExtra.containsKey("video-delay")) {
                    this.mParam.setInteger("video-delay", this.mExtra.getInt("video-delay"));
                }
                if (this.mExtra.containsKey("stream-id")) {
                    this.mParam.setInteger("stream-id", this.mExtra.getInt("stream-id"));
                }
                if (this.mExtra.containsKey("start-stream-transport-mode")) {
                    this.mParam.setInteger("start-stream-transport-mode", this.mExtra.getInt("start-stream-transport-mode"));
                }
                if (this.mExtra.containsKey("forbid-hw-on-video")) {
                    this.mParam.setInteger("forbid-hw-on-video", this.mExtra.getInt("forbid-hw-on-video"));
                }
                if (this.mExtra.containsKey("push-blank-buffers-on-stop")) {
                    this.mParam.setInteger("push-blank-buffers-on-stop", this.mExtra.getInt("push-blank-buffers-on-stop"));
                }
                if (this.mExtra.containsKey("key-proxy")) {
                	this.mParam.setParcelable("key-proxy", this.mExtra.getParcelable("key-proxy"));
                }
            }
            // The hook may change "stream-id", so mStreamId is read back afterwards; otherwise the
            // first loop pass would see a mismatch and rebuild the new bundle at once.
            onBackgroundSetStreamParam(mParam);
            this.mStreamId = this.mParam.getInteger("stream-id");
            synchronized (this) {
                createBundle(channel);
            }
            this.mVideoResultReceiver.send(1001, null);
            // The loop also ends when handleErrorCode accepts an error code, or when any exception
            // escapes to the catch blocks below.
            while (true){
                if(mThread == null){
                    break;
                }

                synchronized (this) {
                    // This is the rebuild path. For example, if stream 0 is playing and
                    // switchStreamId(1) is called, the param still holds 0, so it is set to 1 and
                    // the bundle is stopped and recreated on the same channel.
                    if (this.mPaused || this.mStreamId != this.mParam.getInteger("stream-id")) {
                        this.mParam.setInteger("stream-id", this.mStreamId);
                        boolean enablePlayAudio;
                        boolean playingAudio;
                        playingAudio = VAHelper.isAudioEnabled(this.mBundle);
                        enablePlayAudio = VAHelper.isAudioFocused(this.mBundle);
                        VAHelper.stop(this.mBundle);
                        createBundle(channel);
                        // The new bundle keeps audio only if the old bundle had audio both enabled
                        // and focused.
                        if (!playingAudio || !enablePlayAudio) {
                            VAHelper.enableAudio(this.mBundle, 0);
                        }
                        if (!this.mPaused){
                            Bundle bundle1 = new Bundle();
                            bundle1.putInt(KEY_CAMERA_STREAM_NUMBER, mSupportedStreamNumber);
                            bundle1.putInt(KEY_CURRENT_PLAYING_STREAM_ID, mStreamId);
                            this.mVideoResultReceiver.send(RESULT_INFO_CAMERA_STREAM_NUMBER_GOTTEN, bundle1);
                        }
                        // While paused, the bundle has already been rebuilt and the thread waits
                        // here; resume's notify wakes it, and the next pass finds no mismatch, so
                        // it plays the bundle built before the wait.
                        while (this.mPaused) {
                            wait();
                        }
                    }
                }

                try {
                    // A timeout rebuilds the bundle on the same channel, while a non-zero error
                    // state may rebuild it on a new channel from onBackgroundInitChannel.
                    state = VAHelper.nextStep(this.mBundle);
                } catch (TimeoutException e2) {
                    e2.printStackTrace();
                    boolean playingAudio = VAHelper.isAudioEnabled(this.mBundle);
                    synchronized (this) {
                        VAHelper.stop(this.mBundle);
                        // The flag is decremented on every timeout, but it is saved, with an
                        // expire time three days ahead, only when its value was exactly 2.
                        if (mDTCFlag-- == 2) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DAY_OF_YEAR, 3);
                            mPref.edit().putInt("dtc-flag", mDTCFlag).putLong("expire-time", calendar.getTimeInMillis()).commit();
                        }
                        initPullMode();
                        createBundle(channel);
                    }
                    Log.w(TAG, String.format("bundle nextStep result timeout exception"));
                    if (!playingAudio) {
                        VAHelper.enableAudio(this.mBundle, 0);
                    }
                    continue;
                }

                // State 4001 sleeps 10 ms before the next step, state 0 steps again at once, and
                // any other value goes to handleErrorCode.
                if (state == 4001) {
                    Thread.sleep(10);
                }
                else if (state != 0){
                    Log.w(TAG, String.format("bundle nextStep result %d", state));
                    // If the code is not handled, the receiver gets 1002, the bundle is rebuilt on
                    // a new channel, 1001 is sent, and the loop waits 2 s before stepping again;
                    // if it is handled, the loop breaks.
                    if(!handleErrorCode(state, null)){
                        this.mVideoResultReceiver.send(1002, null);
                        boolean playingAudio = VAHelper.isAudioEnabled(this.mBundle);
                        synchronized (this) {
                            VAHelper.stop(this.mBundle);
                            // Because of short-circuiting, the flag is decremented only for states
                            // from -4010 to -4005 when it is at least 2. A value of 3 becomes 2
                            // and is not saved; a value of 2 becomes 1 and is saved.
                            if (state >= -4010 && state <= -4005
                                    && mDTCFlag >= 2 && mDTCFlag-- == 2) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.add(Calendar.DAY_OF_YEAR, 3);
                                mPref.edit().putInt("dtc-flag", mDTCFlag).putLong("expire-time", calendar.getTimeInMillis()).commit();
                            }
                            initPullMode();
                            channel = onBackgroundInitChannel();
                            if (channel == null) {
                                Log.w(TAG, "channel init result null.");
                                throw new NullPointerException("channel is null!");
                            }
                            createBundle(channel);
                            if (!playingAudio) {
                                VAHelper.enableAudio(this.mBundle, 0);
                            }
                            this.mVideoResultReceiver.send(1001, null);
                        }
                        Thread.sleep(2000);
                        continue;
                    }
                    break;
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            // Parser and IO failures send 1002 only when no bundle exists yet; when a bundle does
            // exist, the finally block sends it instead.
            sendFailureIfNoBundle();
        } catch (SAXException e) {
            e.printStackTrace();
            sendFailureIfNoBundle();
        } catch (IOException e) {
            e.printStackTrace();
            sendFailureIfNoBundle();
        } catch (Exception e) {
            // Other exceptions, including the NullPointerException for a null channel and
            // NumberFormatException from parsing, are kept so the finally block can report them to
            // a live bundle.
            error = e;
            Log.println(e);
        }finally{
            if (error != null && this.mBundle != null) {
                VAHelper.reportVideoError(this.mBundle, error);
            }
            // The bundle is read into a local and mBundle is cleared under the lock, so
            // startRecord, stopRecord and onTrimMemory see null from then on. Then 1002 is sent if
            // mThread is still set, the current thread's interrupt status is cleared, and the
            // bundle is stopped.
            VAHelper.VABundle bundle = this.mBundle;
            if (null != bundle) {
                synchronized (this) {
                    this.mBundle = null;
                    if (mThread != null) {
                        this.mVideoResultReceiver.send(1002, null);
                    }
                    Thread.interrupted();
                    VAHelper.stop(bundle);
                }
            }
        }
    }

    /**
     * Synchronized so the check of mBundle and mThread sees the same state that run's other locked
     * blocks write.
     */
    private synchronized void sendFailureIfNoBundle() {
        if (this.mBundle == null && mThread != null) {
            this.mVideoResultReceiver.send(1002, null);
        }
    }

    /**
     * The default null channel makes run throw a NullPointerException, which the generic catch
     * logs; subclasses supply the real channel.
     */
    protected TSChannel onBackgroundInitChannel() {
        return null;
    }

    /**
     * Called once, after the extras are applied and before "stream-id" is read back into
     * mStreamId.
     */
    protected void onBackgroundSetStreamParam(StreamParam param) {

    }

    protected void onBundleCreated(VAHelper.VABundle bundle, StreamParam param) throws IOException {}

    /**
     * The pause takes effect at the loop's next pass, after any nextStep already running has
     * returned.
     */
    public synchronized void pause() {
        this.mPaused = true;
    }

    public synchronized void resume() {
        this.mPaused = false;
        notify();
    }

    /**
     * Not synchronized, so it can return a bundle that run is about to stop, or null before the
     * first creation and after the thread ends.
     */
    public VAHelper.VABundle getBundle() {
        return this.mBundle;
    }

    /**
     * Reads only the cache: a missing or zero entry gives 1, and the device is never queried.
     */
    public static int helperGetSupportedStreamNumber(Context context, String puid, int resIdx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int streamNum = pref.getInt(String.format("%s-%s-%s", new Object[]{STREAM_NUM_PREFIX, puid, Integer.valueOf(resIdx)}), 0);
        return streamNum != 0 ? streamNum : 1;
    }

    /**
     * Stream type 1 returns 3 at once, and a cached non-zero count is returned without a request.
     * Otherwise one F_IV_SupportedStreamNum request covers resIdx plus each other InputVideo in
     * nodes, and every returned entry is cached by its own Idx. For example, if Idx 0 returns
     * Value 2 and Idx 1 returns an error, 2 and 1 are cached and 2 is returned for resIdx 0; a
     * failed request returns 1 and caches nothing.
     */
    public int helperGetSupportedStreamNumber(String puid, int resIdx, ArrayList<TSNode> nodes, TSChannel channel) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        int i = 1;
        if (helperGetStreamType() == 1) {
            return 3;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        int streamNum = pref.getInt(String.format("%s-%s-%s", new Object[]{STREAM_NUM_PREFIX, puid, Integer.valueOf(resIdx)}), 0);
        if (streamNum != 0) {
            return streamNum;
        }
        // The request root is the parent of the node that generateCommonGETRoot returns, so the
        // extra Res elements for the other nodes are added beside the first one.
        Element req = (Element) MCHelper.generateCommonGETRoot(channel, "F_IV_SupportedStreamNum", new MCHelper.ResInfo(puid, "IV", resIdx)).getParentNode();
        if (nodes != null) {
            for (TSNode node : nodes) {
                if ((node instanceof InputVideo) && ((InputVideo) node).getResIdx() != resIdx) {
                    TSXMLHelper.createElement(req, "Res", "Type", "IV", "Idx", Integer.valueOf(((InputVideo) node).getResIdx()), "OptID", "F_IV_SupportedStreamNum");
                }
            }
        }
        Element[] rootRef = new Element[]{req};
        // rootRef lets requestCommonResp hand back the response element; its parent is the first
        // result entry, and the loop walks that entry's siblings.
        int result = MCHelper.requestCommonResp(rootRef, (byte) -55, puid, null, channel);
        SharedPreferences.Editor edit = pref.edit();
        if (result == 0) {
            req = (Element) rootRef[0].getParentNode();
            streamNum = 1;
            while (req != null) {
                // A missing or non-numeric Error, Idx or Value attribute throws
                // NumberFormatException, which escapes to run's generic catch.
                int result1 = Integer.parseInt(req.getAttribute("Error"));
                int sN = Integer.parseInt(req.getAttribute("Idx"));
                if (result1 == 0) {
                    i = Integer.parseInt(TSXMLHelper.getFirstChildElement(req).getAttribute("Value"));
                } else {
                    i = 1;
                }
                if (sN == resIdx) {
                    streamNum = i;
                }
                edit.putInt(String.format("%s-%s-%s", new Object[]{STREAM_NUM_PREFIX, puid, Integer.valueOf(sN)}), i);
                req = TSXMLHelper.getNextSibling(req);
            }
            edit.commit();
        } else {
            streamNum = i;
        }
        return streamNum;
    }

    // Scroll-driven PTZ turning is not performed; always reports false.
    public boolean helperScrollTurnPTZ(TSChannel channel, MotionEvent e1, MotionEvent e2, float velocity) {
        float distanceX = e2.getX() - e1.getX();
        float distanceY = e2.getY() - e1.getY();
        Math.abs(distanceX);
        Math.abs(distanceY);
        return false;
    }

    public int helperGetStreamType() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The preference is stored as a string with default "0", so a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(pref.getString("key_stream_type", "0"));
    }

    public static int helperGetStreamId(Context context, String puid, int resIdx, int supportedStreamNumber) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = String.format("%s-%s-%s", new Object[]{STREAM_ID_PREFIX, puid, Integer.valueOf(resIdx)});
        int id = pref.getInt(key, -1);
        // A missing id (-1) or one at or above the supported count is replaced by
        // key_default_stream_id (default 0) and saved. For example, a saved 2 with a count of 2
        // resets to the default, and the default itself is not checked against the count.
        if (id == -1 || id >= supportedStreamNumber) {
            id = pref.getInt("key_default_stream_id", 0);
            pref.edit().putInt(key, id).commit();
        }
        return id;
    }

    public static void helperSaveStreamId(Context context, String puid, int resIdx, int streamId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt(String.format("%s-%s-%s", new Object[]{STREAM_ID_PREFIX, puid, Integer.valueOf(resIdx)}), streamId).commit();
    }

    /**
     * The value is neither locked nor saved; the run loop notices the difference from "stream-id"
     * on its next pass and rebuilds the bundle.
     */
    public void switchStreamId(int streamId) {
        this.mStreamId = streamId;
    }

    /**
     * Holding the monitor keeps run from swapping or clearing the bundle during the call; with no
     * bundle the call does nothing.
     */
    public synchronized void startRecord(String filename) {
        if(mBundle!=null)
            VAHelper.startRecord(mBundle, filename);
    }

    public synchronized void stopRecord(){
        if(mBundle!=null)
            VAHelper.stopRecord(mBundle);
    }

    @Override
    public void onLowMemory() {
        //跳出循环退出线程
        try {
            // An interrupt while stopping is only printed, so the stop may not complete.
            stop();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //do nothing
    }

    @Override
    public void onTrimMemory(int level) {
        // Reading mBundle once means a concurrent clear in run's finally block cannot cause a null
        // bundle to be passed on after the check.
        VAHelper.VABundle bundle = mBundle;
        if (bundle != null)
            VAHelper.trimMemery(bundle, level);
    }

}
