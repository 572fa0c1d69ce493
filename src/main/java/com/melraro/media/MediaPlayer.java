/*
 * Plays a live or replayed stream on Android by pairing a network receiver with separate audio and
 * video render threads. A DataProduceThread requests stream info and connects, and onRead sends
 * each frame on by type: video goes into a PlayVideoThread queue, and audio goes straight to the
 * PlayAudioThread renderer. Frame buffers move through one shared pool: the receiver draws from it
 * when allocating, and the players return buffers once rendered. Player, receiver and renderer
 * events become Messages to an EventHandler, which calls the registered listeners on its looper
 * thread. Playback controls only act between start() and stop(), while a receiver thread exists.
 */
package com.melraro.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.melraro.media.bean.ResInfo;
import com.melraro.media.bean.StreamInfo;
import com.melraro.media.util.AbstractDTC;
import com.melraro.media.util.Library;
import com.melraro.media.util.OneLAN;
import com.melraro.media.util.codec.AudioRender;
import com.melraro.media.util.codec.AudioRenderImpl;
import com.melraro.media.util.codec.AudioRenderWrapper;
import com.melraro.media.util.codec.SWVideoRenderImpl;
import com.melraro.media.util.codec.VideoRender;
import com.melraro.media.util.codec.VideoRenderImpl;
import com.melraro.media.util.codec.VideoRenderWrapper;
import com.melraro.va.StreamParam;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The outer object holds configuration, listener lists and the current receiver thread, and the
 * inner thread classes read its fields directly (mStreamParam, mSurface, mSpeed, the enable
 * flags). So changes made here are seen by threads that are already running.
 */
public class MediaPlayer {
    public final static String TAG = "MediaPlayer";
    public static boolean DEBUG = false;
    public final static int MEDIA_ERROR_DTC_CLOSE = -1006;
    public final static int MEDIA_ERROR_IO = -1004;
    public final static int MEDIA_ERROR_RANDER = -1005;
    public final static int MEDIA_ERROR_CODEC = -1007;
    public final static int MEDIA_INFO_START = 4;

    //定义视频播放的信息值
    private static final int MEDIA_COMPLETION = 1;
    /**
     * MEDIA_ERROR is the message code for errors, and the error code itself travels in arg1:
     * DTC_CLOSE, IO, RANDER or CODEC.
     */
    public static final int MEDIA_ERROR = 2;
    private static final int MEDIA_INFO = 3;
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    private static final int MEDIA_SET_VIDEO_SIZE = 4;
    private static final int MEDIA_PREPARED = 5;
    private static final String MIME_TYPE_AVC = "video/avc";
    private static final String MIME_TYPE_HEVC = "video/hevc";
    protected final Channel mChannel;
    protected final boolean replay;
    protected ResInfo mResInfo;
    protected Context mContext;
    protected Surface mSurface;
    //事件处理Handler，使用该Handler可以接受播放成功、播放登录失败、连接失败等事件
    protected EventHandler mEventHandler;
    /**
     * Kept even when no receiver exists, so a speed set before start() is applied once onPreInit
     * connects and again when the video renderer is created.
     */
    protected float mSpeed = 1.0F;
    /**
     * Non-null from start() until stop(). isPlaying() tests only this, so a paused player still
     * reports true.
     */
    protected DataProduceThread mDataThread;
    /**
     * Both flags are read when a video renderer is chosen: bRealPlay is passed to the hardware
     * renderer, and bVodFileStream turns off fixed render time.
     */
    protected boolean bVodFileStream = false;
    protected boolean bRealPlay = false;
    /**
     * Read from the "forbid-hw-on-video" parameter in the constructor; when true, getVideoRender
     * always picks the software renderer.
     */
    protected boolean bSoftDecode = false;
    /**
     * Set by the player threads once a frame of that kind is accepted, and never reset.
     * getTrackInfo reports from these flags.
     */
    private boolean bVideoStream = false;
    private boolean bAudioStream = false;
    private boolean mAudioEnable = true;
    private boolean mVideoEnable = true;
    /**
     * Set in onRead on the first audio frame, even if the audio track is deselected and the frame
     * is then ignored.
     */
    private boolean mHasAudioStream;
    /**
     * Written from the receiver thread in onRead and reset to 0 by start() and stop(). The getters
     * return the last size seen in the stream, not the size the renderer reports.
     */
    private int mWidth;
    private int mHeight;
    private MediaPlayer mNext;
    private List<OnCompletionListener> mCompletionListener = new ArrayList<>();
    private List<OnErrorListener> mErrorListener = new ArrayList<>();
    private List<OnInfoListener> mInfoListener = new ArrayList<>();
    private List<OnVideoSizeChangedListener> mVideoSizeChangedListener = new ArrayList<>();
    private List<OnPreparedListener> mPreparedListener = new ArrayList<>();
    private int mStreamId = 0;
    /**
     * Never null after construction: if the caller passes null, a default StreamParam is used
     * instead.
     */
    private final StreamParam mStreamParam;


    public MediaPlayer(Context context, Channel channel, ResInfo resInfo) {
        this(context, channel, resInfo, 0, null);
    }

    public MediaPlayer(Context context, Channel channel, ResInfo resInfo, int streamId) {
        this(context, channel, resInfo, streamId, null);
    }

    /**
     * The replay flag and the software-decode flag are both fixed here from the parameters, so
     * changing the StreamParam later has no effect on them.
     */
    public MediaPlayer(Context context, Channel channel, ResInfo resInfo, int streamId, StreamParam param) {
        Looper looper;
        // Events are delivered on the looper of the thread that built the player, or on the main
        // looper if that thread has none. Listeners therefore run on that thread, not on the
        // decoding threads.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        this.mResInfo = resInfo;
        this.mChannel = channel;
        this.mContext = context;
        this.mStreamId = streamId;
        if (param == null) {
            param = new StreamParam();
        }
        this.mStreamParam = param;
        // For example, a StreamParam with "forbid-hw-on-video" set to true and "key-is-replay"
        // unset gives bSoftDecode true and replay false.
        this.bSoftDecode = this.mStreamParam.getBoolean("forbid-hw-on-video", false);
        this.replay = this.mStreamParam.getBoolean("key-is-replay", false);
    }

    public float getSpeed() {
        return mSpeed;
    }

    public boolean hasAudioStream() {
        return mHasAudioStream;
    }

    /**
     * Passes the request down through the receiver and video thread to the renderer; it returns 0
     * while any of these is not yet created.
     */
    public int getCurrentPosition() {
        if (mDataThread != null) {
            return mDataThread.getCurrentPosition();
        }
        return 0;
    }

    public void setScreenOnWhilePlaying(boolean keepScreenOn) {
    }

    public int getVideoHeight() {
        return mHeight;
    }

    public int getVideoWidth() {
        return mWidth;
    }

    public boolean isPlaying() {
        return mDataThread != null;
    }

    public void pause() {
        if (mDataThread != null) {
            mDataThread.pause();
        }
    }

    public void play() {
        if (mDataThread != null) {
            mDataThread.play();
        }
    }

    public void seek(long delta) {
        if (mDataThread != null) {
            mDataThread.seek(delta);
        }
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        if (mDataThread != null) {
            mDataThread.setSpeed(speed);
        }
    }

    public void setNextMediaPlayer(MediaPlayer nextPlayer) {
        this.mNext = nextPlayer;
    }

    public void registerCompletionListener(OnCompletionListener listener) {
        mCompletionListener.add(listener);
    }

    public void unregisterCompletionListener(OnCompletionListener listener) {
        mCompletionListener.remove(listener);
    }

    public void registerErrorListener(OnErrorListener listener) {
        mErrorListener.add(listener);
    }

    public void unregisterErrorListener(OnErrorListener listener) {
        mErrorListener.remove(listener);
    }

    public void registerInfoListener(OnInfoListener listener) {
        mInfoListener.add(listener);
    }

    public void unregisterInfoListener(OnInfoListener listener) {
        mInfoListener.remove(listener);
    }

    public void registerPreparedListener(OnPreparedListener listener) {
        mPreparedListener.add(listener);
    }

    public void unregisterPreparedListener(OnPreparedListener listener) {
        mPreparedListener.remove(listener);
    }


    public void registerVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mVideoSizeChangedListener.add(listener);
    }

    public void unregisterVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mVideoSizeChangedListener.remove(listener);
    }

    public int getDuration() {
        return 0;
    }

    public void setSurface(Surface surface) {
        this.mSurface = surface;
    }

    protected DataProduceThread getDataThread() {
        return new DataProduceThread();
    }

    /**
     * Starting twice without stop() throws. The MEDIA_INFO message is queued before the receiver
     * connects, so info listeners get MEDIA_INFO_START ahead of any stream events.
     */
    public void start() {
        if (mDataThread != null) {
            throw new RuntimeException("MediaPlayer already started!!!");
        }

        mDataThread = getDataThread();
        mDataThread.start();
        Message msg = mEventHandler.obtainMessage(MEDIA_INFO, MEDIA_INFO_START, 0);
        mEventHandler.sendMessage(msg);
        // Resetting the size to 0 makes the first video frame's dimensions differ in onRead, so a
        // MEDIA_SET_VIDEO_SIZE event is posted for the new stream.
        mHeight = 0;
        mWidth = 0;
    }

    /**
     * Closing the receiver is what leads to onPostUnInit, which joins both player threads. The
     * field is cleared afterwards, so start() can be called again.
     */
    public void stop() {
        if (mDataThread != null) {
            mDataThread.close();
            mDataThread = null;
        }
        mHeight = 0;
        mWidth = 0;
    }


    /**
     * Returns null when no frame has been accepted yet. With both flags set, the result is [audio,
     * video], in that order and of length 2; with video only, it is a single video entry.
     */
    public TrackInfo[] getTrackInfo() {
        TrackInfo trackInfo[] = null;
        int count = 0;
        if (this.bAudioStream) {
            ++count;
        }
        if (this.bVideoStream) {
            ++count;
        }
        if (count == 0) {
            return null;
        } else {
            trackInfo = new TrackInfo[count];
        }
        // The counter is reused as the write index, so audio always goes before video.
        count = 0;
        if (this.bAudioStream) {
            trackInfo[count++] = new TrackInfo(TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        }
        if (this.bVideoStream) {
            trackInfo[count] = new TrackInfo(TrackInfo.MEDIA_TRACK_TYPE_VIDEO);
        }
        return trackInfo;
    }

    /**
     * The argument is a TrackInfo type constant, not a position in the getTrackInfo array:
     * deselectTrack(2) turns off audio, and deselectTrack(1) turns off video. Frames arriving
     * afterwards are dropped at the player threads.
     */
    public void deselectTrack(int index) {
        if (index == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
            this.mAudioEnable = false;
        } else if (index == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
            this.mVideoEnable = false;
        }
    }

    public void selectTrack(int index) {
        if (index == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
            this.mAudioEnable = true;
        } else if (index == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
            this.mVideoEnable = true;
        }
    }

    public boolean isAudioEnable() {
        return mAudioEnable;
    }

    /**
     * Reads the byte at absolute index 28 without moving the buffer position, and reports true
     * only for the values 6 or 7. A buffer whose limit is 28 or less throws
     * IndexOutOfBoundsException.
     */
    public static boolean isH265(ByteBuffer data) {
        byte flag = data.get(28);
        boolean is265 = (flag == 6 || flag == 7);
        return is265;
    }

    /**
     * Returns true as soon as one decoder (not encoder) lists the HEVC MIME type, and logs the
     * supported types of every decoder it checks. Below API 16 the answer is always false.
     */
    protected boolean hevcAvailable() {
        if (Build.VERSION.SDK_INT >= 16) {
            MediaCodecInfo[] codecs;
            // From API 21 the REGULAR_CODECS list is used; on API 16 to 20 the static index-based
            // MediaCodecList methods cover the same scan.
            if (Build.VERSION.SDK_INT >= 21) {
                codecs = (new MediaCodecList(MediaCodecList.REGULAR_CODECS)).getCodecInfos();
                for (MediaCodecInfo codec : codecs) {
                    if (!codec.isEncoder()) {
                        List<String> mimes = Arrays.asList(codec.getSupportedTypes());
                        Log.d(TAG, String.format("decoder %s support:%s", codec.getName(), mimes));
                        if (mimes.contains(MIME_TYPE_HEVC)) {
                            return true;
                        }
                    }
                }
            } else {
                int count = MediaCodecList.getCodecCount();
                for (int i = 0; i < count; i++) {
                    MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
                    if (!codec.isEncoder()) {
                        List<String> mimes = Arrays.asList(codec.getSupportedTypes());
                        Log.d(TAG, String.format("decoder %s support:%s", codec.getName(), mimes));
                        if (mimes.contains(MIME_TYPE_HEVC)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    /**
     * The type is one of MEDIA_TRACK_TYPE_AUDIO (2) or MEDIA_TRACK_TYPE_VIDEO (1). The no-argument
     * constructor leaves it at -1.
     */
    public class TrackInfo {
        public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
        public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
        private int mType = -1;

        public TrackInfo() {
        }

        public TrackInfo(int type) {
            this.mType = type;
        }

        public int getTrackType() {
            return mType;
        }
    }

    /**
     * Turns the message codes posted from the receiver, the player threads and the renderers into
     * listener calls. It runs on the looper chosen in the constructor.
     */
    protected class EventHandler extends Handler {
        private MediaPlayer mMediaPlayer;

        public EventHandler(MediaPlayer mp, Looper looper) {
            super(looper);
            this.mMediaPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            // The listener lists are ArrayLists iterated here on the handler thread. Only the
            // error list is copied under the player's monitor before iterating; the others are
            // walked directly.
            switch (msg.what) {
                case MEDIA_PREPARED: {
                    for (OnPreparedListener listener : mPreparedListener) {
                        listener.onPrepared(this.mMediaPlayer);
                    }
                    break;
                }
                case MEDIA_SET_VIDEO_SIZE: {
                    for (OnVideoSizeChangedListener listener : mVideoSizeChangedListener) {
                        listener.onVideoSizeChanged(this.mMediaPlayer, msg.arg1, msg.arg2);
                    }
                    // size changes are passed on to the info listeners as well
                }
                case MEDIA_INFO: {
                    for (OnInfoListener listener : mInfoListener) {
                        listener.onInfo(this.mMediaPlayer, msg.arg1, msg.arg2);
                    }
                    break;
                }
                case MEDIA_COMPLETION: {
                    for (OnCompletionListener listener : mCompletionListener) {
                        listener.onCompletion(this.mMediaPlayer);
                    }
                    break;
                }
                case MEDIA_ERROR: {
                    // Copying lets a listener unregister itself during the callback without
                    // breaking the loop. Dispatch stops at the first listener that returns true.
                    List<OnErrorListener> listeners;
                    synchronized (MediaPlayer.this) {
                        listeners = new ArrayList<>(mErrorListener);
                    }

                    for (OnErrorListener listener : listeners) {
                        if (listener.onError(this.mMediaPlayer, msg.arg1, msg.arg2)) {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    Log.e(TAG, "Unknown message type " + msg.what);
                }
            }
        }
    }

    /**
     * Feeds audio into an AudioRender. onAudio is called on the receiver thread to hand over data,
     * and run() keeps calling doRender on this thread until release() sets bExit.
     */
    protected class PlayAudioThread extends Thread {
        private boolean bPause;
        private boolean bExit = false;
        private AudioRender mAudioRender;
        private final ArrayBlockingQueue<ByteBuffer> mCache;

        public PlayAudioThread(ArrayBlockingQueue<ByteBuffer> cache) {
            super("PLAY_AUDIO");
            this.mCache = cache;
            // The renderer is built from the stream type (STREAM_MUSIC by default), a buffer-size
            // multiplier (0 by default) and the replay flag, all read from mStreamParam.
            mAudioRender = new AudioRenderWrapper(new AudioRenderImpl(mStreamParam.getInteger("audio_stream_type", AudioManager.STREAM_MUSIC),
                    mStreamParam.getInteger("audio_track_buffersize_times", 0), mStreamParam.getBoolean("key-is-replay", false)));
        }

        /**
         * Any exception other than an interrupt stops the loop and posts MEDIA_ERROR with
         * MEDIA_ERROR_RANDER and extra 1000. In every exit path the renderer gets onDataStop and
         * is then dropped.
         */
        @Override
        public void run() {
            super.run();
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            try {
                AudioRender audioRender = mAudioRender;
                while (!bExit) {
                    if (!bPause) {
                        // While paused the loop sleeps 100 ms per pass instead of rendering.
                        // release() interrupts that sleep, which ends the thread.
                        audioRender.doRender();
                    } else {
                        Thread.sleep(100L);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = MediaPlayer.this.mEventHandler.obtainMessage(MEDIA_ERROR, MEDIA_ERROR_RANDER, 1000);
                MediaPlayer.this.mEventHandler.sendMessage(msg);
            }
            // After this the field is null, so later play() and pause() calls skip the renderer.
            if (mAudioRender != null) {
                mAudioRender.onDataStop();
            }
            mAudioRender = null;
        }

        /**
         * Runs on the receiver thread. When audio is deselected the buffer is neither rendered nor
         * put back into the shared pool, so the receiver allocates a new one next time.
         */
        public void onAudio(ByteBuffer bb) {
            if (!mAudioEnable) {
                return;
            }
            bAudioStream = true;
            // onDataStart is called before every buffer, not once per stream. Once onData has the
            // data, the buffer is offered back to the pool right away; if the pool already holds
            // 100 buffers, offer drops it.
            mAudioRender.onDataStart(0, 0);
            mAudioRender.onData(bb);
            //进行释放
            mCache.offer(bb);
        }


        /**
         * Blocks the caller until run() has finished, including the renderer's onDataStop.
         */
        public void release() {
            bExit = true;
            interrupt();
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void play() {
            bPause = false;
            if (mAudioRender != null) {
                mAudioRender.play();
            }
        }

        public void pause() {
            bPause = true;
            if (mAudioRender != null) {
                mAudioRender.pause();
            }
        }
    }

    /**
     * Decouples receiving from rendering through mFrameQueue: onVideo enqueues on the receiver
     * thread, and run() dequeues, creates a renderer from the first frame and renders. It also
     * acts as the renderer's info, prepared and error listener, turning those callbacks into
     * handler messages.
     */
    protected class PlayVideoThread extends Thread implements OnInfoListener, OnPreparedListener, OnErrorListener {
        private boolean bExit = false;
        private boolean bPause = false;
        private final ArrayBlockingQueue<ByteBuffer> mCache;
        /**
         * Holds up to 100 frames for live play but only 10 for replay. put() in onVideo blocks the
         * receiver when the queue is full, which slows the incoming reads.
         */
        private ArrayBlockingQueue<ByteBuffer> mFrameQueue;
        private volatile long mLastQTS;
        private VideoRender mVideoRender;

        public PlayVideoThread(ArrayBlockingQueue<ByteBuffer> cache) {
            super("PLAYER_VIDEO");
            this.mCache = cache;
            if (!mStreamParam.getBoolean("key-is-replay", false)) {
                mFrameQueue = new ArrayBlockingQueue<>(100);
            } else {
                mFrameQueue = new ArrayBlockingQueue<>(10);
            }
        }

        /**
         * Chooses the renderer from the first frame. If isH265 is true, software is used when
         * bSoftDecode is set or no HEVC decoder exists, and hardware otherwise. For other frames,
         * hardware is used on API 16 or above unless bSoftDecode is set. For example, a non-HEVC
         * frame on API 21 with bSoftDecode false gets VideoRenderImpl.
         */
        protected VideoRender getVideoRender(ByteBuffer bb) {
            if (MediaPlayer.isH265(bb)) {
                // The software renderer gets only the "video-delay" parameter. The hardware
                // renderer gets its own copy of the StreamParam plus bRealPlay, and its fixed
                // render time is on except for VOD file streams.
                if (bSoftDecode || !MediaPlayer.this.hevcAvailable()) {
                    return new VideoRenderWrapper(new SWVideoRenderImpl(mSurface, this, this,
                            mStreamParam.getInteger("video-delay")));
                }
                VideoRender render = new VideoRenderWrapper(new VideoRenderImpl(mSurface, this, this, this, bRealPlay, new StreamParam(mStreamParam)));
                render.setFixRenderTime(!bVodFileStream);
                return render;
            } else {
                if (Build.VERSION.SDK_INT >= 16 && !bSoftDecode) {
                    VideoRender render = new VideoRenderWrapper(new VideoRenderImpl(mSurface, this, this, this, bRealPlay, new StreamParam(mStreamParam)));
                    render.setFixRenderTime(!bVodFileStream);
                    return render;
                } else {
                    return new VideoRenderWrapper(new SWVideoRenderImpl(mSurface, this, this, mStreamParam.getInteger("video-delay")));
                }
            }
        }

        /**
         * The outer loop starts or restarts rendering with the frame it holds; the inner loop
         * renders until exit or a size change. A frame that ends the inner loop stays in bb, so
         * the next outer pass begins with that same frame.
         */
        @Override
        public void run() {
            super.run();
            ByteBuffer bb = null;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            try {
                // When nothing has arrived, the loop polls every 10 ms so that bExit is rechecked.
                do {
                    if (bb == null) {
                        bb = mFrameQueue.poll(10L, TimeUnit.MILLISECONDS);
                    }

                    if (bb != null) {
                        // The size fields at offsets 12 and 14 are the same ones onRead reads.
                        // They are recorded here to detect the change that ends the inner loop.
                        short bbWidth = bb.getShort(12);
                        short bbHeight = bb.getShort(14);

                        // The renderer is created once per thread. After a size change the same
                        // renderer is restarted with onRendStart rather than being chosen again.
                        if (mVideoRender == null) {
                            mVideoRender = getVideoRender(bb);
                        }

                        if (mVideoRender == null) {
                            throw new IllegalStateException("getVideoRender error, no video render!");
                        }
                        // Applies the speed stored on the outer player each time rendering
                        // (re)starts, so a speed set earlier also reaches a renderer that was just
                        // created.
                        setSpeed(mSpeed);
                        mVideoRender.onRendStart(bb);

                        // The 1 ms poll, together with continue, keeps checking bExit while the
                        // queue is empty.
                        while (!bExit) {
                            if (bb == null) {
                                bb = mFrameQueue.poll(1L, TimeUnit.MILLISECONDS);
                            }

                            if (bb == null) {
                                continue;
                            }

                            short vWidth = bb.getShort(12);
                            short vHeight = bb.getShort(14);
                            // For example, going from 1280x720 to 1920x1080 breaks out; the
                            // renderer is stopped and restarted, with the new frame still held in
                            // bb.
                            if (vWidth != bbWidth || vHeight != bbHeight) {
                                Log.w(TAG, String.format("video size changed!"));
                                break;
                            }

                            if (bPause) {
                                Thread.sleep(10L);
                                continue;
                            }

                            // A false result leaves bb unchanged, so the same frame is tried again
                            // on the next pass. Only rendered frames go back to the shared pool.
                            if (mVideoRender.onRend(bb, this.mLastQTS)) {
                                mCache.offer(bb);
                                bb = null;
                            }
                        }

                        // This stop pairs with the onRendStart above, before the outer loop looks
                        // for the next start frame.
                        mVideoRender.onRendStop();
                    }
                }
                while (!bExit);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = MediaPlayer.this.mEventHandler.obtainMessage(MEDIA_ERROR, MEDIA_ERROR_RANDER, 1000);
                MediaPlayer.this.mEventHandler.sendMessage(msg);
            }

            if (mVideoRender != null) {
                mVideoRender.onRendStop();
            }
            mVideoRender = null;
        }


        /**
         * Runs on the receiver thread. The buffer is queued here, and run() renders it and puts it
         * back into the pool.
         */
        public void onVideo(ByteBuffer bb) {
            if (!mVideoEnable) {
                return;
            }

            // A zero-capacity buffer is a drain marker, not a frame. The caller is held, waiting 1
            // ms at a time (wait releases the lock), until the render thread has emptied the
            // queue, and nothing is enqueued.
            if (bb.capacity() == 0) {
                boolean release = false;
                synchronized (mFrameQueue) {
                    while (!release) {
                        if (mFrameQueue.isEmpty()) {
                            release = true;
                            continue;
                        }
                        try {
                            mFrameQueue.wait(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    Log.w(TAG, "video consumer done!");
                }
                return;
            }

            // The int at offset 4 is converted with uint2Long and multiplied by 1000. The volatile
            // field is the reference time passed to onRend, and it holds the most recently queued
            // frame's time, not the time of the frame being rendered.
            int timestamp = bb.getInt(4);
            this.mLastQTS = AbstractDTC.uint2Long(timestamp) * 1000L;
            bVideoStream = true;
            try {
                // In live mode, a frame whose byte at offset 8 equals 1 discards every frame still
                // queued. Playback then restarts from that frame instead of lagging behind a
                // backlog. In replay mode nothing is discarded.
                if (!replay && bb.get(8) == 1) {
                    if (DEBUG) {
                        Log.w(TAG, "clear buffered cache: " + mFrameQueue.size() + " to keep live.");
                    }
                    mFrameQueue.clear();
                }
                mFrameQueue.put(bb);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Clears the interrupt flag so the receiver thread can keep going. The interrupted
                // frame is not queued.
                Thread.interrupted();
            }
        }


        /**
         * Interrupting wakes a thread blocked in poll or sleep; join then waits until run() has
         * stopped the renderer.
         */
        public void release() {
            bExit = true;
            interrupt();
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void play() {
            bPause = false;
            if (mVideoRender != null) {
                mVideoRender.play();
            }
        }

        public void pause() {
            bPause = true;
            if (mVideoRender != null) {
                mVideoRender.pause();
            }
        }

        public void setSpeed(float speed) {
            if (mVideoRender != null) {
                mVideoRender.setSpeed(speed);
            }
        }

        public int getCurrentPosition() {
            if (mVideoRender != null) {
                return mVideoRender.getCurrentPosition();
            }
            return 0;
        }

        public int getVideoHeight() {
            if (mVideoRender != null) {
                return mVideoRender.getVideoHeight();
            }
            return 0;
        }

        public int getVideoWidth() {
            if (mVideoRender != null) {
                return mVideoRender.getVideoWidth();
            }
            return 0;
        }

        public boolean isPlaying() {
            return !bPause;
        }

        /**
         * Forwards renderer info as MEDIA_INFO with the same what and extra. Returning true
         * reports the event as handled.
         */
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Message msg = mEventHandler.obtainMessage(MEDIA_INFO, what, extra);
            mEventHandler.sendMessage(msg);
            return true;
        }

        @Override
        public void onPrepared(final MediaPlayer mp) {
            final Message msg = MediaPlayer.this.mEventHandler.obtainMessage(MEDIA_PREPARED);
            MediaPlayer.this.mEventHandler.sendMessage(msg);
        }

        /**
         * Whatever the renderer's what code, the message carries MEDIA_ERROR_CODEC as arg1 and
         * keeps only extra.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Message msg = MediaPlayer.this.mEventHandler.obtainMessage(MEDIA_ERROR, MEDIA_ERROR_CODEC, extra);
            MediaPlayer.this.mEventHandler.sendMessage(msg);
            return false;
        }
    }

    /**
     * The receiver for one stream, built on AbstractDTC. onPreInit requests the stream address and
     * connects; onRead sends frames to the player threads; onAllocateBuffer reuses pooled buffers;
     * and onPostUnInit stops both players. Control calls from the outer player are passed on to
     * the two threads.
     */
    public class DataProduceThread extends AbstractDTC implements AbstractDTC.OnErrorListener, AbstractDTC.OnInfoListener {
        /**
         * The buffer pool shared by the reader and both players, capped at 100. Rendered buffers
         * are offered back here, and onAllocateBuffer(-1) takes them out again.
         */
        private ArrayBlockingQueue<ByteBuffer> mCache = new ArrayBlockingQueue<>(100);
        private PlayAudioThread mAudioThread;
        private PlayVideoThread mVideoThread;
        long timestamp = 0;

        public DataProduceThread() {
            super();
        }

        public DataProduceThread(boolean audioOnly) {
            super(audioOnly);
        }

        /**
         * Fills messageRes through Api.requestLiveStream and returns its result code. If
         * Library.sEnableBCC is set and OneLAN returns a non-empty ip, the request is flagged as
         * LAN, and on success that ip and port[0] replace the returned address.
         */
        protected int requestStreamInfo(StreamInfo messageRes) {
            short[] port = new short[1];
            String ip = null;
            boolean bOneLAN = false;
            if (Library.sEnableBCC) {
                ip = OneLAN.JugeByPUID(mResInfo.mPuid, port);
            }

            // TextUtils.isEmpty treats both null and "" as no LAN address, so bOneLAN stays false
            // in either case.
            if (!TextUtils.isEmpty(ip)) {
                bOneLAN = true;
                Log.d(TAG, "OneLAN puid=" + mResInfo.mPuid + " ip=" + ip + " port=" + port[0]);
            }

            String[] codeOut = new String[1];
            int res = Api.requestLiveStream(mChannel, mResInfo, messageRes, bOneLAN, mStreamId);
            if (res == 0) {
                if (bOneLAN) {
                    messageRes.mIP = ip;
                    messageRes.mPort = port[0];
                }
                Log.i(TAG, "DTC.Create ip=" + messageRes.mIP + " port=" + messageRes.mPort + " token=" + messageRes.mToken);
            } else if (res == 1014) {
                res = Api.getPrivacyPassword(mContext, mChannel, mResInfo, codeOut);
                if (res == 0) {
                    messageRes.mPrivacyPassword = codeOut[0];
                    res = Api.requestLiveStream(mChannel, mResInfo, messageRes, bOneLAN, mStreamId);
                    if (res == 0) {
                        if (bOneLAN) {
                            messageRes.mIP = ip;
                            messageRes.mPort = port[0];
                        }
                        Log.i(TAG, "DTC.Create ip=" + messageRes.mIP + " port=" + messageRes.mPort + " token=" + messageRes.mToken);
                    }
                }
            }
            return res;
        }

        private void onDTCCreateParam(StreamInfo streamInfo) {
            MediaPlayer.this.onDTCCreateParam(streamInfo);
        }

        /**
         * Registers itself for receiver errors and info first, so both are reported even if
         * connecting fails. A closed status posts MEDIA_ERROR_DTC_CLOSE and still returns 0.
         */
        @Override
        public int onPreInit() {
            setOnInfoListener(this);
            setOnErrorListener(this);

            if (this.mStatus == AbstractDTC.DTCStatus.Close) {
                Message msg = MediaPlayer.this.mEventHandler.obtainMessage(MEDIA_ERROR, MEDIA_ERROR_DTC_CLOSE, 1000);
                MediaPlayer.this.mEventHandler.sendMessage(msg);
                return 0;
            }

            int res = 0;
            StreamInfo messageRes = new StreamInfo();
            res = requestStreamInfo(messageRes);
            // On a failed request no player threads are created, and the nonzero code is returned.
            if (res == 0) {
                setDTCFlag(4);
                // Both players start before create() connects, so they already exist when onRead
                // delivers the first frames.
                mVideoThread = new PlayVideoThread(mCache);
                mAudioThread = new PlayAudioThread(mCache);

                mVideoThread.start();
                mAudioThread.start();

                // The stream info goes to the onDTCCreateParam hook before DTCParam is built from
                // its IP, port and token, so an override can still change them.
                onDTCCreateParam(messageRes);
                DTCParam param = new DTCParam(messageRes.mIP, messageRes.mPort, messageRes.mToken, "", "", "");
                res = create(param);
                Log.i(TAG, String.format("onPreInit came in."));
                // A speed other than 1.0 set before start() is applied once the threads exist; at
                // 1.0 nothing needs to change.
                if (MediaPlayer.this.mSpeed != 1.0) {
                    this.setSpeed(MediaPlayer.this.mSpeed);
                }
            }
            return res;
        }

        /**
         * release() joins each thread, so no player still holds pooled buffers when the pool is
         * cleared.
         */
        @Override
        public void onPostUnInit() {
            Log.i(TAG, String.format("onPostUnInit came in."));
            if (mVideoThread != null) {
                mVideoThread.release();
            }
            if (mAudioThread != null) {
                mAudioThread.release();
            }

            mCache.clear();
        }

        /**
         * Called by the receiver for each frame. Frame type 1 is treated as video and type 2 as
         * audio; any other type is ignored and its buffer is not returned to the pool.
         */
        @Override
        public void onRead(ByteBuffer pv, FrameInfo frameInfo) {
            // A zero-capacity buffer is forwarded to the video thread as a drain marker, which
            // blocks here until queued video has been rendered.
            if (pv.capacity() == 0) {
                mVideoThread.onVideo(pv);
                return;
            }

            //视频类型流
            if (frameInfo.mFrametype == 1) {
                short w = pv.getShort(12);
                short h = pv.getShort(14);
                // The size is read from each video frame's offsets 12 and 14, and
                // MEDIA_SET_VIDEO_SIZE is posted only when it differs. After start() reset the
                // size to 0, the first frame's size is always reported.
                if (mWidth != w || mHeight != h) {
                    mWidth = w;
                    mHeight = h;
                    mEventHandler.obtainMessage(MEDIA_SET_VIDEO_SIZE, w, h).sendToTarget();
                }
                mVideoThread.onVideo(pv);
            } //音频类型流
            else if (frameInfo.mFrametype == 2) {
                mHasAudioStream = true;
                mAudioThread.onAudio(pv);
            }
        }

        /**
         * Only a size of -1 draws from the pool. Any other size, or an empty pool, falls through
         * to the base allocation.
         */
        @Override
        protected ByteBuffer onAllocateBuffer(int size) {
            if (size == -1) {
                ByteBuffer bb = mCache.poll();
                if (bb != null) {
                    return bb;
                }
            }
            return super.onAllocateBuffer(size);
        }

        /**
         * Only code 1 is forwarded, as MEDIA_ERROR_IO with the receiver's extra; other receiver
         * errors are not reported to listeners.
         */
        @Override
        public void onError(AbstractDTC dtc, int what, int extra) {
            if (what == 1) {
                Message msg = MediaPlayer.this.mEventHandler.obtainMessage(MEDIA_ERROR, MEDIA_ERROR_IO, extra);
                MediaPlayer.this.mEventHandler.sendMessage(msg);
            }
        }

        @Override
        public void onInfo(AbstractDTC dtc, int what, int extra) {
            // Info code 702 is turned into a completion event; all other info codes are dropped.
            if (what == 702) {
                MediaPlayer.this.mEventHandler.sendEmptyMessage(MEDIA_COMPLETION);
            }
        }

        public int getCurrentPosition() {
            if (mVideoThread != null) {
                return mVideoThread.getCurrentPosition();
            } else {
                return 0;
            }
        }

        public int getVideoHeight() {
            if (mVideoThread != null) {
                return mVideoThread.getVideoHeight();
            } else {
                return 0;
            }
        }

        public int getVideoWidth() {
            if (mVideoThread != null) {
                return mVideoThread.getVideoWidth();
            } else {
                return 0;
            }
        }

        public boolean isPlaying() {
            if (mVideoThread != null) {
                return mVideoThread.isPlaying();
            } else {
                return false;
            }
        }

        /**
         * Clears receiver flag 4, which onPreInit and play() set, and then pauses both renderers.
         */
        public void pause() {
            clearDTCFlag(4);
            if (mVideoThread != null) {
                mVideoThread.pause();
            }
            if (mAudioThread != null) {
                mAudioThread.pause();
            }
        }

        public void play() {
            setDTCFlag(4);
            if (mVideoThread != null) {
                mVideoThread.play();
            }
            if (mAudioThread != null) {
                mAudioThread.play();
            }
        }

        /**
         * Audio is paused at any speed other than 1.0 and resumed at exactly 1.0. For example,
         * setSpeed(2.0f) silences audio while video keeps playing.
         */
        public void setSpeed(float speed) {
            if (speed != 1.0) {
                if (mAudioThread != null) {
                    mAudioThread.pause();
                }
            } else {
                if (mAudioThread != null) {
                    mAudioThread.play();
                }
            }

            if (mVideoThread != null) {
                // Video is given the outer mSpeed field, which MediaPlayer.setSpeed assigns before
                // calling here and which equals the speed onPreInit passes.
                mVideoThread.setSpeed(mSpeed);
            }
        }

        public void seek(long position) {
        }
    }

    /**
     * A hook that receives the stream info after a successful request and before the receiver
     * connects; it does nothing here.
     */
    protected void onDTCCreateParam(StreamInfo info) {
    }
}
