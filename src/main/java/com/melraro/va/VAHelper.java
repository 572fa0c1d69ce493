/*
 * Runs one media session per VABundle against a remote resource: live video or audio, a
 * stored-file replay or download, a one-way call, or a two-way talk. A caller creates the bundle
 * with a start method and then calls nextStep (or nextStepVodFile) in a loop. Each call moves
 * mState from token request through creation and connection of the DTC to frame exchange, and then
 * reads or writes one frame per call. Received video goes to a decoder thread that renders to a
 * Surface through MediaCodec or a software decoder, audio goes to a thread that decodes PCM into
 * an AudioTrack, and GPS frames go to the ResultReceiver; talk modes add a microphone thread that
 * fills mSendQueue for doWrite. Buffers circulate through mFrameCache, and worker threads keep
 * running only while registered in mThreads, which stop() clears before it interrupts and joins
 * them. A static list of active bundles lets bundles for the same puid and index share one
 * Mp4Recorder.
 */
package com.melraro.va;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.melraro.channel.DTC;
import com.melraro.channel.MC;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.MCHelper.ResInfo;
import com.melraro.client.MCHelper.StreamInfo;
import com.melraro.client.StoredFileInfo;
import com.melraro.log.SL;
import com.melraro.va.libs.TSAudioDecoder;
import com.melraro.va.libs.TSAudioEncoder;
import com.melraro.va.libs.VideoDecoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import timber.log.Timber;

/**
 * Holds only static members; all per-session state lives in the VABundle passed to each call, so
 * one VAHelper serves any number of concurrent sessions.
 */
public class VAHelper {
    /**
     * Result codes passed to ResultReceiver.send. Despite the prefix, several of them report
     * events rather than failures; the picture-done code carries EXTRA_PICTURE_PATH in its Bundle.
     */
    public static final int ERRRO_TAKE_PICTURE_DONE = 5;
    public static final int ERROR_START_RECORDING = 1;
    public static final int ERROR_START_AUDIO_TRACK = 2;
    public static final int ERROR_LOST_AUDIO_FOCUS = 4;
    public static final int ERROR_GAIN_AUDIO_FOCUS = 8;

    public static final int ERROR_PLAY_CAMERA_OFFLINE = 13;
    public static final String EXTRA_PICTURE_PATH = "extra-picture-path";
    private static final String TAG = VAHelper.class.getSimpleName();
    private static final boolean VERBOSE = true;
    /**
     * Chosen through the "start-stream-transport-mode" parameter; nextStep and nextStepVodFile use
     * it to pick DTC.create or createByProxy for TCP, or createByUDP or createByUDP2Device for
     * UDP, and throw IllegalStateException for any other value.
     */
    public static final int STREAM_TRANSPORT_MODE_TCP = 0;
    public static final int STREAM_TRANSPORT_MODE_UDP = 1;
    /**
     * Read from the "stream-type" parameter. In STEP_BEGIN a transcode stream is requested only on
     * platform channels; a non-platform channel gets a real-time stream whatever the type.
     */
    public static final byte STREAM_TYPE_REALTIME = 0;
    public static final byte STREAM_TYPE_TRANSCODE = 1;
    /**
     * Size of the per-frame header in front of the payload, as skipped when audio frames are
     * queued, when GPS fields are parsed and when the microphone thread writes its own header.
     */
    private static final int FRAME_STORAGE_HEAD_LENGTH = 12;
    private static final String MIME_TYPE_AVC = "video/avc";
    private static final String MIME_TYPE_HEVC = "video/hevc";
    /**
     * H.265 NAL unit types, compared by getvps_sps_pps against (headerByte >> 1) & 0x3f.
     */
    private static final int NAL_VPS = 32;
    private static final int NAL_SPS = 33;
    private static final int NAL_PPS = 34;
    /**
     * Default target lag in microseconds for fixSleepTime (100000 us is 0.1 s). A decoder that is
     * exactly this far behind the reader sleeps the unscaled frame interval.
     */
    private static final int DEFAULT_DELAY_VALUE = 100000;
    /**
     * Keys into VABundle.mThreads. Only the two consumer types and the audio producer get a thread
     * body; the video producer key gets a plain Thread.
     */
    private static final int THREAD_TYPE_CONSUMER_VIDEO = 0;
    private static final int THREAD_TYPE_CONSUMER_AUDIO = 1;
    private static final int THREAD_TYPE_PRODUCER_VIDIEO = 2;
    private static final int THREAD_TYPE_PRODUCER_AUDIO = 3;



    /**
     * Playback counts as enabled at 2 and above. Sending in doWrite and in the microphone thread
     * uses a different test (flag == 1 or flag > 2), so 1 means send only, 2 means play only, and
     * 3 or more means both.
     */
    public static boolean isAudioEnabled(VABundle bundle) {
        return bundle.mAudioEnableFlag >= 2;
    }

    public static boolean isAudioFocused(VABundle bundle) {
        return bundle.mAudioFocused;
    }

    /**
     * Mirrors the "audioFocus-enable" parameter. When false, enableAudio only stores the flag and
     * the audio consumer skips its focus request.
     */
    public static boolean useAudioFocused(VABundle bundle) {
        return bundle.useAudioFocused;
    }

    /**
     * Makes the next doWrite send one empty frame through the DTC instead of queued audio; the
     * flag is consumed by that call.
     */
    public static void postEmptyPackage(VABundle bundle) {
        bundle.mPostEmptyPackage = true;
    }

    /**
     * Proxy settings used by TCP DTC creation via createByProxy whenever VABundle.proxy is
     * non-null. The Parcelable form carries the fields as strings and one int in a fixed order.
     */
    public static class ProxyConfig implements Parcelable {
        public String type = "";
        public String addr = "";
        public int port = 0;
        public String user = "";
        public String password = "";

        public ProxyConfig() {

        }

        /**
         * Must read in exactly the order writeToParcel writes (type, addr, port, user, password),
         * or the fields shift into each other.
         */
        protected ProxyConfig(Parcel in) {
            type = in.readString();
            addr = in.readString();
            port = in.readInt();
            user = in.readString();
            password = in.readString();
        }

        public static final Creator<ProxyConfig> CREATOR = new Creator<ProxyConfig>() {
            @Override
            public ProxyConfig createFromParcel(Parcel in) {
                return new ProxyConfig(in);
            }

            @Override
            public ProxyConfig[] newArray(int size) {
                return new ProxyConfig[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order here defines the parcel layout that the Parcel constructor reads back.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(addr);
            dest.writeInt(port);
            dest.writeString(user);
            dest.writeString(password);
        }
    }

    /**
     * Mutable state of one session. VAHelper's static methods read and write these fields from the
     * caller's nextStep thread, the consumer and producer threads, and the main looper, so
     * cross-thread fields are volatile or touched under the bundle's monitor or mThreads' monitor.
     */
    public static class VABundle {
        private Handler mHandler;
        private Context mContext;
        private TSChannel mChannel;
        /**
         * Current step, one of the STEP_ values from 0 to 4, advanced only by mState++ in
         * nextStep, nextStepVodFile, doRead and doReadVod. setBundleParams can start it at
         * STEP_TOKEN_GOTTEN and stop() resets it to 0.
         */
        private byte mState;
        private String mIP;
        private int mPort;
        private String mToken;
        private String mFixedIP;
        private int mFixedPort = 0;
        private String mFixedToken;
        private DTC mDTC;
        private boolean mStartStreamPullMode;
        private boolean mPushBlankBuffersOnStop;
        /**
         * Video render target given to start; getSurface accepts a TSRenderView, SurfaceTexture,
         * SurfaceHolder, Surface, TextureView or SurfaceView. When null, doRead treats the first
         * audio frame as the start of rendering.
         */
        private Object mRender1;
        /**
         * AudioTrack for playback. When null, the audio consumer builds its own track from the
         * stream's format and stores it here, and the consumer sets it back to null on exit.
         */
        private Object mRender2;
        private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
        private boolean mAudioFocused = true;
        private MediaScannerConnection mScanner;
        private SurfaceHolder.Callback mSurfaceCallback;
        private StoredFileInfo mSfi;
        /**
         * Receiver for the status codes; every send first copies the field to a local and checks
         * it for null. reportVideoError nulls it, so after the first crash report nothing more
         * reaches the receiver and attachedTo returns false.
         */
        private ResultReceiver mRR;
        /**
         * SystemClock.elapsedRealtime of the last state change; the connect timeout in
         * STEP_DTC_CREATED is measured from this value.
         */
        private long mLastStatusTimeStampMills;
        public long mDTCConnectTimeOutMills = 10000L;
        public int mVideoWidth;
        public int mVideoHeight;
        /**
         * Pending snapshot path. While it is non-empty, postSnap refuses a new request; hwSnapshot
         * clears it after saving or giving up.
         */
        private String mSnapPath;
        private boolean mHWDecode = true;
        //存储相关
        private boolean mEndFlagReceived;
        @Deprecated
        private boolean asyncReleaseCodec = false;
        private String mCodecName = null;
        /**
         * Target lag in microseconds handed to fixSleepTime by both decoder paths.
         */
        private long mVideoDelayTimeUS = DEFAULT_DELAY_VALUE;
        protected boolean mPaused = false;
        /**
         * Playback rate; video sleeps are divided by it, and the audio consumer writes PCM to the
         * track only when it is exactly 1.0.
         */
        protected float mSpeed = 1.0F;
        private String mPrivatePassword;
        /**
         * Timestamp of the last progress callback, used by doCallback for throttling.
         */
        private long mLastCallbackMillis = 0;
        private Mp4Recorder mMp4;
        //播放进度回调
        private OnProgressChangedListener mProgressChangedListener;
        /**
         * Difference between the first frame's UTC value and the progress start time, -1 until
         * doCallback has run once; doCallbackFrameProgress reports stored-file progress only after
         * it is set.
         */
        private long mTimeStampOffset = -1;
        private long mFirstFrameUTCSeconds = -1;
        private boolean mIsH265;
        /**
         * When true, silent audio frames are still queued; when false, doRead turns each silent
         * frame into result 4001 and drops it.
         */
        private boolean mIgnoreEnergy = true;
        /**
         * Last seen silence state, so the receiver gets ENERGY_ZERO or ENERGY_NOT_ZERO only when
         * the state flips, not on every frame.
         */
        private boolean mPreviewEnergyZero = false;
        private int mStreamId = 0;
        private ProxyConfig proxy;
        private Surface surface;
        private byte mStreamType;
        /**
         * Pool of at most 20 reusable buffers; offer drops a buffer silently when the pool is
         * full, and poll or peek returns null when it is empty, in which case the reader
         * allocates.
         */
        private ArrayBlockingQueue<ByteBuffer> mFrameCache = new ArrayBlockingQueue<ByteBuffer>(20);
        /**
         * Hands frames from doRead to the consumers. put blocks when 40 frames are waiting, which
         * holds back doRead, and with it the nextStep loop, until the decoder catches up.
         */
        private ArrayBlockingQueue<Frame> mVideoFrameQueue = new ArrayBlockingQueue<Frame>(40);
        private ArrayBlockingQueue<Frame> mAudioFrameQueue = new ArrayBlockingQueue<Frame>(40);
        //audio
        private byte mAudioChannel;
        /**
         * Lazily created by doReadVod to turn audio into PCM for the recorder; the live path
         * decodes in the audio consumer instead.
         */
        private TSAudioDecoder mAudioDecoder;
        private short[] mTmpShortBuffer;
        private ByteBuffer mTmpByteBuffer;
        private byte mAudioBitsPerSample;
        private int mAudioSample;
        //video解码相关
        private DTC.FrameInfo mFrameInfo;
        /**
         * Audio formats the device accepts for talk or call; the first entry picks the encoder in
         * the microphone thread.
         */
        private ArrayList<String> mSupportedAudioDecoders;
        //交互相关
        private DTC.FrameInfo mSendFrameInfo;
        /**
         * Encoded microphone frames waiting for doWrite; at most 10, and the producer's offer
         * drops frames beyond that.
         */
        private ArrayBlockingQueue<ByteBuffer> mSendQueue = new ArrayBlockingQueue<ByteBuffer>(10);
        /**
         * Registry of running worker threads keyed by THREAD_TYPE. A thread keeps working only
         * while it is registered (see shouldConsumerContinue), and every access is synchronized on
         * this map.
         */
        private final SparseArray<Thread> mThreads = new SparseArray<Thread>();
        private volatile long mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        private String mPuid;
        private String mResType;
        private int mResIdx;
        /**
         * 上一帧时间戳
         */
        private volatile long mLastQueuedTimeUs = 0;
        /**
         * Frame number of the previous received frame, -1 before the first one; used only to log
         * gaps.
         */
        private int mCurrentFrameNO = -1;
        //0无对讲，1喊话，2双向对讲
        private byte mTalk = 0;
        /**
         * Layout mode handed to a TSRenderView; one of the SCALE_MODE_ constants.
         */
        private byte mScaleMode = SCALE_MODE_FIX_HEIGHT;
        //1:adpcm; 2:pcm; 3:g.711 a律
        private byte mAudioEncFlag = AUDIO_FRAMEALG_G711A;
        /**
         * Playback and send switch; see isAudioEnabled for how the values split.
         */
        private volatile int mAudioEnableFlag = 2;
        /**
         * 实时/app播放时的时戳修复，单位：us
         */
        private volatile long mRTFixTimeUs = 0;
        private TSDataCallback tsDataCallback;
        private long mLastProgressChange = -1;
        private boolean mPostEmptyPackage;
        /**
         * 0-TCP
         * 1-UDP
         */
        private int mTransportMode;
        /**
         * Value of the "audioFocus-enable" parameter; see useAudioFocused.
         */
        private boolean useAudioFocused = true;
    }

    /**
     * Progress callback from the decoder threads via doCallback. The third argument is the stored
     * file's span (end minus begin seconds), or -1 without a stored file; the shown callers always
     * pass isEnd as false.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(long startTime, long progressTime, long endTime, boolean isEnd);
    }

    /**
     * Initial buffer size in bytes for live data that is neither video nor stored-file replay.
     */
    private static final int ENC_DATA_LEN = 1024;
    /**
     * One frame at 30 fps in microseconds: 1000 / 30 * 1000 = 33333.3, truncated to 33333 by the
     * int cast.
     */
    public static final long LEAST_FRAME_INTERVAL = (int) (1000 / 30.0f * 1000);



    /**
     * Scale modes passed to TSRenderView.setScaleMode; start only applies a non-FIX_WIDTH mode,
     * and postNewScallMode applies any change.
     */
    public static final byte SCALE_MODE_FIX_WIDTH = 0;
    public static final byte SCALE_MODE_FIX_HEIGHT = 1;
    public static final byte SCALE_MODE_FILL_WINDOW = 2;
    /**
     * Step values in order BEGIN 0, TOKEN_GOTTEN 1, DTC_CREATED 2, DTC_ESTABLISHED 3,
     * KEY_REND_BEGIN 4. KEY_FRAME_GOTTEN and EOS share the value 4, so only one of the three can
     * appear as a switch label.
     */
    public static final int STEP_BEGIN = 0;
    public static final int STEP_DTC_CREATED = 2;
    public static final int STEP_DTC_ESTABLISHED = 3;
    public static final int STEP_KEY_REND_BEGIN = 4;
    public static final int STEP_KEY_FRAME_GOTTEN = 4;
    public static final int STEP_TOKEN_GOTTEN = 1;
    public static final int STEP_EOS = 4;
    /**
     * Both constants are 0, so a receiver tells audio-ready from a GPS fix by the Bundle: GPS
     * carries KEY_GPS_DATA_INFO, and audio for an IV resource carries EXTRA_IS_ASSOCIATED_AUDIO.
     */
    public static final int ERROR_AUDIO_INIT_SUCCESS = 0;
    public static final int ERROR_GPS_GOTTEN = 0;
    /**
     * 提示：音频已停止
     */
    public static final int ERROR_AUDIO_ENERGY_ZERO = 6;
    /**
     * 提示：音频已启动
     */
    public static final int ERROR_AUDIO_ENERGY_NOT_ZERO = 7;
    /**
     * 提示：视频流分辨率变化
     */
    public static final int ERROR_VIDEO_SIZE_CHANGED = 3;
    /**
     * Bundle key for the MCHelper.GPSDataInfo parcelable sent with ERROR_GPS_GOTTEN.
     */
    public static final String KEY_GPS_DATA_INFO = "key_gps_data_info";
    /**
     * Every bundle between a start method and stop. Guarded by its own monitor and scanned by
     * start, startRecord and stopRecord to find bundles for the same puid and index.
     */
    private static ArrayList<VABundle> sRendingBundles = new ArrayList<VABundle>();
    public static final String EXTRA_IS_ASSOCIATED_AUDIO = "extra-is-associated-audio";

    public static final String EXTRA_CRASH_MSG_DETAIL = "extra-crash-msg";
    /**
     * 视频显示出来
     */
    public static final int ERROR_VIDEO_DISPLAYED = 9;
    public static final int ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR = 10;
    public static final int ERROR_PLAY_VIDEO_UNKNOWN_ERROR = 11;
    /**
     * 未知解码器
     */
    public static final int ERROR_UNKONW_DECODER = 12;



    /**
     * Resource types. IV routes the render to mRender1 and makes doRead allocate large buffers; IA
     * routes it to mRender2.
     */
    public static final String RES_IV = "IV";
    public static final String RES_IA = "IA";
    public static final String RES_GPS = "GPS";
    public static final String RES_OA = "OA";
    /**
     * Audio algorithm codes passed to TSAudioEncoder.create and stored in mAudioEncFlag.
     */
    public static final int AUDIO_FRAMEALG_ADPCM = 1;
    public static final int AUDIO_FRAMEALG_PCM = 2;
    public static final int AUDIO_FRAMEALG_G711A = 3;
    public static final int AUDIO_FRAMEALG_G711U = 4;
    public static final int AUDIO_FRAMEALG_AMR = 5;


    /**
     * 上报错误
     */
    public static void reportVideoError(VABundle bundle, Throwable cause) {
        ResultReceiver rr = bundle.mRR;
        if (rr == null) {
            return;
        }
        bundle.mRR = null;
        StackTraceElement[] elements = cause.getStackTrace();
        if (elements == null || elements.length <= 0) {
            return;
        }
        StackTraceElement crashElement = elements[0];
        final StringBuffer sb = new StringBuffer();
        printStackTrace(cause, sb, "");
        cause.printStackTrace();
        Bundle errorBundle = new Bundle();
        String msg = sb.toString();
        errorBundle.putString(EXTRA_CRASH_MSG_DETAIL, msg);
        if ("android.media.MediaCodec".equals(crashElement.getClassName())) {
            rr.send(ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR, errorBundle);
        } else {
            rr.send(ERROR_PLAY_VIDEO_UNKNOWN_ERROR, errorBundle);
        }
    }

    /**
     * Writes the throwable's string and one "\tat" line per frame, each prefixed by prefix; causes
     * and suppressed throwables are not printed. The IOException branch covers the Appendable
     * contract; a StringBuffer does not throw it.
     */
    private static void printStackTrace(Throwable cause, Appendable out, String prefix) {
        try {
            out.append(String.valueOf(cause));
            out.append("\n");
            final StackTraceElement[] stes = cause.getStackTrace();
            if (stes != null) {
                for (int i = 0, imax = stes.length - 0; i < imax; i++) {
                    out.append(prefix).append("\tat ").append(stes[i].toString()).append("\n");
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取总接收数据量，单位KB
     */
    public static long getReceivedBytes(VABundle bundle) {
        DTC dtc = bundle.mDTC;
        if (dtc != null) {
            DTC.ChannelInfo ci = new DTC.ChannelInfo();
            if (dtc.getChnInfo(ci) == 0) {
                return ci.mTotalMByte * 1024L + ci.mTotalKByte;
            }
        }
        return 0;
    }

    /**
     * 判定此岸是否为指定接收器对应的bundle
     *
     * @param rr
     * @return
     */
    public static boolean attachedTo(ResultReceiver rr, VABundle local) {
        return local != null && (local.mRR == rr);
    }

    /**
     * Ends the session and resets the bundle for another run. Threads are first copied out and the
     * map is cleared under its lock, so each thread's next shouldConsumerContinue check fails;
     * then they are interrupted to break blocking waits and joined outside the lock, because a
     * joined thread may itself need the map's lock to notice it must quit. The DTC is closed and
     * fields reset only after every thread has ended.
     */
    public static void stop(VABundle bundle) {

        Timber.i(String.format("stop stream : %s", bundle.mResType));
        final ArrayList<Thread> threads = new ArrayList<Thread>();
        synchronized (bundle.mThreads) {
            for (int i = 0; i < bundle.mThreads.size(); i++) {
                threads.add(bundle.mThreads.valueAt(i));
            }
            bundle.mThreads.clear();
        }
        for (Thread thread : threads) {
            if (thread != null) {
                thread.interrupt();
            }
        }
        //wait threads quit
        for (Thread thread : threads) {
            boolean joined = false;
            while (!joined) {
                try {
                    thread.join();
                    joined = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (bundle.mDTC != null) {
            bundle.mDTC.close();
            bundle.mDTC = null;
        }
        bundle.mFrameCache.clear();
        bundle.mVideoFrameQueue.clear();
        bundle.mAudioFrameQueue.clear();
        bundle.mPuid = null;
        bundle.mResType = null;
        bundle.mFrameInfo = null;
        bundle.mContext = null;
        bundle.mRender1 = null;
        bundle.mRender2 = null;
        bundle.mState = 0;
        bundle.mIP = null;
        bundle.mToken = null;
        bundle.mCurrentFrameNO = -1;
        bundle.mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        bundle.mEndFlagReceived = false;
        bundle.mTalk = 0;
        bundle.mAudioEnableFlag = 2;
        bundle.mAudioEncFlag = 3;
        bundle.mVideoHeight = 0;
        bundle.mVideoWidth = 0;
        bundle.mLastQueuedTimeUs = 0;
        bundle.mRTFixTimeUs = 0;
        bundle.mLastProgressChange = -1;
        bundle.mTimeStampOffset = -1;
        bundle.mFirstFrameUTCSeconds = -1;
        bundle.mProgressChangedListener = null;
        bundle.mVideoDelayTimeUS = 0;
        bundle.mLastCallbackMillis = 0;
        // A bundle stopped twice, or never added, is only logged here. stopRecord runs after
        // removal, so an owned recorder is closed and detached from every bundle still sharing it.
        synchronized (sRendingBundles) {
            if (!sRendingBundles.remove(bundle)) {
                Timber.w(String.format("bundle not successfully removed!"));
            }
        }

        stopRecord(bundle);


    }

    /**
     * Resolves mRender1 to the Surface the decoder draws on, or null when the render is another
     * type or absent, in which case initCodec configures MediaCodec without output. A
     * SurfaceTexture gets a new Surface on every call, which the video thread releases on exit; a
     * TextureView's Surface is created once and cached in bundle.surface.
     */
    private static Surface getSurface(VABundle bundle) {
        if (bundle.mRender1 instanceof TSRenderView) {
            return ((TSRenderView) bundle.mRender1).getSurface();
        }else if (bundle.mRender1 instanceof SurfaceTexture) {
            return new Surface((SurfaceTexture) bundle.mRender1);
        } else if (bundle.mRender1 instanceof SurfaceHolder) {
            return ((SurfaceHolder) bundle.mRender1).getSurface();
        } else if (bundle.mRender1 instanceof Surface) {
            return (Surface) bundle.mRender1;
        } else if (bundle.mRender1 instanceof TextureView) {
            if(bundle.surface==null) {
                bundle.surface = new Surface(((TextureView) bundle.mRender1).getSurfaceTexture());
            }
            return bundle.surface;
        } else if (bundle.mRender1 instanceof SurfaceView) {
            return ((SurfaceView) bundle.mRender1).getHolder().getSurface();
        }
        return null;
    }

    /**
     * A plain cast; a non-AudioTrack object in mRender2 throws ClassCastException, null returns
     * null.
     */
    private static AudioTrack getAudioTrack(VABundle bundle) {
        return (AudioTrack) bundle.mRender2;
    }

    /**
     * 接收数据包
     *
     * @param
     */
    private static int doRead(final VABundle bundle) throws InterruptedException, IOException {

        final DTC dtc = bundle.mDTC;
        //read
        ByteBuffer bb = bundle.mFrameCache.poll();
        if (bb == null) {
            try {
                if (bundle.mSfi != null || RES_IV.equals(bundle.mResType)) {
                    bb = ByteBuffer.allocate(10000);
                } else {
                    //非视频数据一般较小
                    bb = ByteBuffer.allocate(ENC_DATA_LEN);
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                Timber.e(ex);
                return -5007;
            }
            // Little-endian order makes the absolute getShort and getInt calls on the header, such
            // as the sample rate at index 16 and the GPS fields, read little-endian values.
            bb.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            bb.clear();
        }
        final Runtime rt = Runtime.getRuntime();
        final long max = rt.maxMemory();
        final long total = rt.totalMemory();
        final long free = rt.freeMemory();
        // Usable memory is the heap ceiling minus what is in use: for example max 256 MB, total
        // 100 MB and free 20 MB give 256 - 80 = 176 MB. Below 3,000,000 bytes the pool is dropped
        // and a collection requested; below 1,000,000 the call gives up with -5007 before
        // receiving.
        final long usable = max - (total - free);
        if (usable <= 3000000) {
            Timber.w(String.format("memery is low!!! free some"));
            bundle.mFrameCache.clear();
            System.gc();
        }
        if(usable <= 1000000){
            return  -5007;
        }
        // The loop only repeats after the 4002 reallocation; every other result leaves through the
        // return at the bottom after the finally block has routed the buffer.
        while (!Thread.interrupted()) {
            int result = dtc.recvFrame(bb, bundle.mFrameInfo);
            // 4002 is handled as a too-small buffer, as the log says: a buffer of exactly
            // mFrameLen bytes replaces it and the receive is retried. A length of zero or less, or
            // one larger than the usable memory, ends the call with -5007 instead.
            if(result==4002){
                //缓冲区不足，按需重新分配
                Timber.i(String.format("the buffer size : %d is too small! need:%d",bb.capacity(),bundle.mFrameInfo.mFrameLen));
                if (bundle.mFrameInfo.mFrameLen <= 0 || bundle.mFrameInfo.mFrameLen > usable) {
                    Timber.e(String.format("frame length %d can not be allocated", bundle.mFrameInfo.mFrameLen));
                    return -5007;
                }
                try {
                    bb = ByteBuffer.allocate(bundle.mFrameInfo.mFrameLen);
                    System.gc();
                }catch (OutOfMemoryError ex){
                    ex.printStackTrace();
                    Timber.e(ex);
                    return  -5007;
                }
                bb.order(ByteOrder.LITTLE_ENDIAN);
                continue;
            }
            try {
                switch (result) {
                    case 0: {
                        // By their handling here, type 1 frames carry video, 2 audio and 4 GPS;
                        // other types are received and returned to the pool untouched.
                        switch (bundle.mFrameInfo.mFrameType) {
                            case 1: {
                                final boolean needVideoConsumer;

                                synchronized (bundle.mThreads) {
                                    needVideoConsumer = bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO) == null;
                                }
                                boolean vswitch;
                                // Before the first key frame (state DTC_ESTABLISHED) the size is
                                // only recorded. Later, a size change removes the running consumer
                                // from the map, interrupts and joins it, and discards frames of
                                // the old size, so the new consumer's codec is configured for the
                                // new size; vswitch then forces a fresh consumer.
                                if (bundle.mState == STEP_DTC_ESTABLISHED) {
                                    bundle.mVideoWidth = bundle.mFrameInfo.mVideoWidth;
                                    bundle.mVideoHeight = bundle.mFrameInfo.mVideoHeight;
                                    vswitch = false;
                                } else if (bundle.mVideoWidth != bundle.mFrameInfo.mVideoWidth
                                        || bundle.mVideoHeight != bundle.mFrameInfo.mVideoHeight) {
                                    Timber.i("video size changed!!!");
                                    bundle.mVideoWidth = bundle.mFrameInfo.mVideoWidth;
                                    bundle.mVideoHeight = bundle.mFrameInfo.mVideoHeight;
                                    bundle.mVideoFrameQueue.clear();
                                    Thread oldVideoThread;
                                    synchronized (bundle.mThreads) {
                                        oldVideoThread = bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
                                        bundle.mThreads.remove(THREAD_TYPE_CONSUMER_VIDEO);
                                    }
                                    if (oldVideoThread != null) {
                                        oldVideoThread.interrupt();
                                        oldVideoThread.join();
                                    }
                                    vswitch = true;
                                } else {
                                    vswitch = false;
                                }
                                // Gate for rendering: until a key frame arrives, other video
                                // frames are logged and dropped, and the finally block returns
                                // their buffer to the pool. The first key frame moves the state to
                                // KEY_REND_BEGIN, after which every video frame passes.
                                if (bundle.mFrameInfo.mKeyFrame == 1 || bundle.mState == STEP_KEY_REND_BEGIN ) {
                                    if (bundle.mState == STEP_DTC_ESTABLISHED) {
                                        bundle.mState++;
                                        bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                                    }

                                    // Start stamps are taken only when no video consumer is
                                    // registered, which is the first key frame of a session; a
                                    // size switch keeps the original stamps.
                                    if(needVideoConsumer) {
                                        if (bundle.mSfi != null) {
                                            bundle.mSfi.mFirstFrameStamp = bundle.mFrameInfo.mTimestampMillis;
                                        }
                                        bundle.mFirstFrameUTCSeconds = bundle.mFrameInfo.mUTCSeconds;
                                    }
                                    // Sets the limit to the received length and the position to 0,
                                    // so remaining() in the finally block equals the frame length;
                                    // frames that skip this branch are not flipped and go back to
                                    // the pool.
                                    bb.flip();
                                    // The codec type is detected from this key frame before the
                                    // consumer is created, because isMediaCodecAvailable and
                                    // initCodec read mIsH265 when the thread starts.
                                    if (needVideoConsumer||vswitch) {
                                        //create decoder
                                        bundle.mIsH265 = isH265(bb);

                                        // Registers the thread in mThreads but does not start it;
                                        // createConsumer throws if the slot is taken, which is why
                                        // the size-switch path removed the old thread first.
                                        Thread videoThread=createConsumer(bundle, THREAD_TYPE_CONSUMER_VIDEO);


                                        // Sizes the view before the first decoded frame, with the
                                        // layout pass posted to the main looper.
                                        if (bundle.mRender1 instanceof TSRenderView) {
                                            final TSRenderView final_view = ((TSRenderView) bundle.mRender1);
                                            final_view.setVideoSize(bundle.mVideoWidth, bundle.mVideoHeight);
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    final_view.requestLayout();
                                                }
                                            });
                                        }
                                        // A crash in the video thread goes to reportVideoError, so
                                        // the receiver gets a MediaCodec or unknown error code
                                        // with the stack text instead of the process's default
                                        // handler.
                                        videoThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                                            @Override
                                            public void uncaughtException(Thread t, Throwable e) {
                                                reportVideoError(bundle, e);
                                                Timber.e(e);
                                            }
                                        });
                                        videoThread.start();
                                        Timber.i("video consumer started!");
                                        // Only a size switch reports the new width and height; the
                                        // first consumer of a session reports its size through
                                        // ERROR_VIDEO_DISPLAYED instead.
                                        if(vswitch){
                                            ResultReceiver rr=bundle.mRR;
                                            Bundle b = new Bundle();
                                            b.putInt("width", bundle.mVideoWidth);
                                            b.putInt("height", bundle.mVideoHeight);
                                            if (rr != null) {
                                                rr.send(ERROR_VIDEO_SIZE_CHANGED, b);
                                            }
                                        }

                                    }
                                    // Milliseconds to microseconds, for example 12345 ms becomes
                                    // 12,345,000 us; the decoder's lag is measured against this.
                                    bundle.mLastQueuedTimeUs = bundle.mFrameInfo.mTimestampMillis * 1000;
                                } else {
                                    Timber.i("video key frame has not gotten yet!!");
                                }
                                break;
                            }
                            case 2: {
                                final boolean needAudioConsumer;
                                synchronized (bundle.mThreads) {
                                    needAudioConsumer = bundle.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO) == null;
                                }
                                // Without a video render the first audio frame counts as the start
                                // of rendering and advances the state.
                                if (bundle.mState == STEP_DTC_ESTABLISHED && bundle.mRender1 == null) {
                                    bundle.mState++;
                                    bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                                }
                                bb.flip();
                                // The byte at absolute index 24 is treated as a silence marker:
                                // zero means the frame is silent. The receiver is told only when
                                // this differs from the previous frame's value.
                                boolean energyZero = bb.get(24) == 0;
                                if (bundle.mPreviewEnergyZero != energyZero) {
                                    ResultReceiver rr = bundle.mRR;
                                    if (rr != null) {
                                        rr.send(energyZero ? ERROR_AUDIO_ENERGY_ZERO : ERROR_AUDIO_ENERGY_NOT_ZERO, null);
                                    }
                                    bundle.mPreviewEnergyZero = energyZero;
                                }
                                // Reporting 4001 makes the finally block return the buffer to the
                                // pool and gives the caller the same result as when no data
                                // arrived.
                                if (energyZero && !bundle.mIgnoreEnergy) {
                                    //静音帧按无数据处理
                                    result = 4001;
                                    break;
                                }
                                // The first audio frame fixes the playback format for the whole
                                // consumer: channels from byte 14, bits from byte 15 and the
                                // sample rate in hundreds of hertz from the little-endian short at
                                // 16, so a stored 80 gives 8000 Hz. The consumer starts before
                                // this frame is queued in the finally block.
                                if (needAudioConsumer) {
                                    bundle.mAudioChannel = bb.get(14);
                                    bundle.mAudioBitsPerSample = bb.get(15);
                                    bundle.mAudioSample = bb.getShort(16) * 100;
                                    Timber.i("Audio channel %d,bitsPerSample:%d, sample:%d",
                                            bundle.mAudioChannel, bundle.mAudioBitsPerSample, bundle.mAudioSample);
                                    createConsumer(bundle, THREAD_TYPE_CONSUMER_AUDIO).start();
                                    Timber.i("audio consumer started!");
                                    TSDataCallback callback = bundle.tsDataCallback;
                                    if (callback != null) {
                                        callback.setPCMFormat(bundle.mAudioSample, bundle.mAudioBitsPerSample,
                                                bundle.mAudioChannel);
                                    }
                                }
                                break;
                            }
                            // Parsed only when a receiver exists. Fields start after the 12-byte
                            // header: UTC int, then longitude and latitude scaled by 1e7 (an int
                            // of 1,200,000,000 becomes 120.0), bearing and speed in hundredths,
                            // altitude, a 2-byte state read as char, one skipped byte, then
                            // maximum and minimum speed.
                            case 4: {
                                ResultReceiver rr = bundle.mRR;
                                if (rr != null) {
                                    bb.flip();
                                    MCHelper.GPSDataInfo gps = new MCHelper.GPSDataInfo();
                                    gps.mPuid = bundle.mPuid;
                                    bb.position(FRAME_STORAGE_HEAD_LENGTH);
                                    gps.mUTC = bb.getInt();
                                    gps.mLng = bb.getInt() / 1E07;
                                    gps.mLat = bb.getInt() / 1E07;
                                    gps.mBearing = bb.getShort() / 100.0F;
                                    gps.mSpeed = bb.getShort() / 100.0F;
                                    gps.mAlt = bb.getShort();
                                    gps.mState = bb.getChar();
                                    bb.get();
                                    gps.mMaxSpeed = bb.getShort();
                                    gps.mMinSpeed = bb.getShort();
                                    Bundle b = new Bundle();
                                    b.putParcelable(KEY_GPS_DATA_INFO, gps);
                                    rr.send(ERROR_GPS_GOTTEN, b);
                                }
                                break;
                            }


                        }
                        break;
                    }

                    // The end flag makes the video consumer leave its loop on its next check, so
                    // joining it here holds the reading thread until decoder teardown has
                    // finished.
                    case 4003: {
                        Timber.i("DTC recvd end, block until video thread play done.");
                        bundle.mEndFlagReceived = true;
                        if (bundle.mThreads != null) {
                            Thread t = bundle.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
                            if (t == null) {
                                Timber.i("the video thread is null !!!");
                            } else {
                                t.join();
                            }
                        }
                        break;
                    }
                    case 4001: {
                        break;
                    }
                    default: {
                        Timber.w(String.format("DTC recv result : %d", result));
                        break;
                    }
                }
            } finally {
                // Frames are routed only on result 0; any other result sends the buffer straight
                // back to the pool.
                if (result == 0) {
                    // Frame numbers are expected to rise by one; frame number 0 is taken as a
                    // restart and not logged as a gap.
                    if (bundle.mCurrentFrameNO != -1 && (bundle.mFrameInfo.mFrameNO != (bundle.mCurrentFrameNO + 1)) && (bundle.mFrameInfo.mFrameNO != 0)) {
                        Timber.v(String.format("frame (%d) is not continues(%d-%d), maybe lost frame(s),last frame KEY FLAG is %d", bundle.mFrameInfo.mFrameType, bundle.mCurrentFrameNO, bundle.mFrameInfo.mFrameNO, bundle.mFrameInfo.mKeyFrame));

                    }
                    bundle.mCurrentFrameNO = bundle.mFrameInfo.mFrameNO;
                    switch (bundle.mFrameInfo.mFrameType) {
                        case 1: {
                            // The recorder and callback run under the bundle's monitor, the same
                            // lock stopRecord takes before closing or swapping the recorder. Both
                            // receive the whole buffer from index 0, header included, for
                            // mFrameLen bytes.
                            synchronized (bundle) {
                                if (bundle.mMp4 != null) {
                                    bundle.mMp4.pumpVideoFrame(bb.array(), 0, bundle.mFrameInfo.mFrameLen, bundle.mFrameInfo.mTimestampMillis);
                                }


                                /**
                                 * 推数据给接口
                                 */

                                if (bundle.tsDataCallback != null) {
                                    TSDataCallback callback = bundle.tsDataCallback;
                                    callback.onVideoFrame(bb.array(), 0, bundle.mFrameInfo.mFrameLen, bundle.mFrameInfo.mTimestampMillis, bundle.mIsH265 ? 1 : 0);
                                }
                            }
                            // Frames dropped by the gate return to the pool. Gated frames become a
                            // Frame sharing bb's array, with the 40-byte header skipped and length
                            // remaining() - 40, so the buffer belongs to the consumer until it
                            // wraps and pools the array again; put blocks while 40 frames are
                            // queued.
                            if (bundle.mFrameInfo.mKeyFrame != 1 && bundle.mState != STEP_KEY_REND_BEGIN) {
                                bundle.mFrameCache.offer(bb);
                            } else {
                                Frame frame = new Frame((byte) 1, bb.array(),
                                        40,
                                        bb.remaining() - 40,
                                        (byte) bundle.mFrameInfo.mKeyFrame,
                                        bundle.mFrameInfo.mTimestampMillis);

                                frame.width=bundle.mVideoWidth;
                                frame.height=bundle.mVideoHeight;
                                // Recomputed from each frame's own array, so the decoder sees a
                                // per-frame codec flag even though the codec was chosen from the
                                // first key frame.
                                frame.h265=isH265(bb.array()) ? 1 : 0;
                                bundle.mVideoFrameQueue.put(frame);
                            }
                            break;
                        }

                        case 2: {

                            // Recording sees every received audio frame, including those that no
                            // consumer will play.
                            synchronized (bundle) {
                                if (bundle.mMp4 != null) {
                                    bundle.mMp4.pumpAudioFrame(bb.array(), 0, bundle.mFrameInfo.mFrameLen, bundle.mFrameInfo.mTimestampMillis);
                                }
                            }


                            boolean needAudio;
                            synchronized (bundle.mThreads) {
                                // Audio frames are only queued while an audio consumer runs; one
                                // that quit early stays registered but takes nothing. Otherwise the
                                // buffer is not offered back to the pool and is left for collection.
                                Thread audioConsumer = bundle.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO);
                                // The check reads isAlive so a consumer thread that has already
                                // left its loop does not receive frames that no one will take,
                                // which would otherwise fill the queue and block put.
                                needAudio = audioConsumer != null && audioConsumer.isAlive();
                            }
                            if(needAudio){
                                // Audio frames skip only the 12-byte header; the rest of the array
                                // is the encoded payload given to TSAudioDecoder.
                                Frame frame = new Frame((byte) 2, bb.array(),
                                        FRAME_STORAGE_HEAD_LENGTH,
                                        bb.remaining()-FRAME_STORAGE_HEAD_LENGTH,
                                        (byte) bundle.mFrameInfo.mKeyFrame,
                                        bundle.mFrameInfo.mTimestampMillis);

                                bundle.mAudioFrameQueue.put(frame);
                            }


                            break;
                        }


                    }
                } else {
                    bundle.mFrameCache.offer(bb);
                }
            }
            return result;
        }
        // Reached only if the interrupt flag was set before or between reallocation retries; the
        // flag is cleared by Thread.interrupted, so the exception carries the interrupt instead.
        throw new InterruptedException();
    }


    public static void setHandler(VABundle vaBundle, Handler handler) {
        vaBundle.mHandler = handler;
    }
    /**
     * 准备渲染某资源
     *
     * @param render  用于接收解码后流数据的render
     * @param resType
     * @param channel 通道
     * @return
     */

    public static VABundle start(Context context, Object render, String puid, String resType, int resIdx, TSChannel channel, StreamParam param) {

        VABundle vaBundle = new VABundle();

        vaBundle.mContext = context.getApplicationContext();

        if(resType.equals(RES_IV)){
            vaBundle.mRender1=render;
        }else if(resType.equals(RES_IA)){
            vaBundle.mRender2=render;
        }
        vaBundle.mChannel = channel;
        vaBundle.mPuid = puid;
        vaBundle.mResType = resType;
        vaBundle.mResIdx = resIdx;
        if(param!=null){
            setBundleParams(vaBundle, param);
        }
        synchronized (sRendingBundles) {
            for (VABundle item : sRendingBundles) {
                if (puid.equals(item.mPuid) &&  resIdx== item.mResIdx ) {
                    if (item.mMp4 != null) {
                        vaBundle.mMp4 = item.mMp4;
                    }
                }
            }
            sRendingBundles.add(vaBundle);
        }

        return vaBundle;
    }


    /**
     * The callback receives raw video frames from doRead and decoded PCM from the audio consumer,
     * both under the bundle's monitor, and setPCMFormat when the audio consumer starts.
     */
    public static void setTSDataCallBack(TSDataCallback tsDataCallBack, VABundle vaBundle) {
        vaBundle.tsDataCallback = tsDataCallBack;
    }


    /**
     * Creates a bundle for a stored file; a non-null mSfi makes nextStep request the file with
     * voidFile and gives doRead large buffers. The scale mode is applied to a TSRenderView here,
     * after setBundleParams has read it.
     */
    public static VABundle start(Context context, Object render, StoredFileInfo sfi, TSChannel channel, StreamParam param) {

        VABundle vaBundle = new VABundle();
        vaBundle.mContext = context.getApplicationContext();
        vaBundle.mRender1=render;
        vaBundle.mChannel = channel;
        vaBundle.mSfi = sfi;
        if(param!=null){
            setBundleParams(vaBundle, param);
        }

        if (vaBundle.mScaleMode != SCALE_MODE_FIX_WIDTH && render instanceof TSRenderView) {
            ((TSRenderView) render).setScaleMode(vaBundle.mScaleMode);
        }
        synchronized (sRendingBundles) {
            sRendingBundles.add(vaBundle);
        }


        return vaBundle;
    }


    /**
     * mTalk 2 makes nextStep start the microphone producer and alternate doWrite with doRead
     * through doReadWrite.
     */
    public static VABundle startTalk(Context context, String puid, String resType, int resIdx, TSChannel channel, StreamParam param) {
        VABundle vaBundle = new VABundle();
        vaBundle.mContext = context.getApplicationContext();
        vaBundle.mChannel = channel;
        vaBundle.mPuid = puid;
        vaBundle.mResType = resType;
        vaBundle.mResIdx = resIdx;
        vaBundle.mTalk = 2;
        if(param!=null){
            setBundleParams(vaBundle, param);
        }
        synchronized (sRendingBundles) {
            sRendingBundles.add(vaBundle);
        }

        return vaBundle;
    }

    /**
     * mTalk 1 makes nextStep start the microphone producer and only send, through doWrite.
     */
    public static VABundle startCall(Context context, String puid, String resType, int resIdx, TSChannel channel, StreamParam param) {
        VABundle vaBundle = new VABundle();
        vaBundle.mContext = context.getApplicationContext();
        vaBundle.mChannel = channel;

        vaBundle.mPuid = puid;
        vaBundle.mResType = resType;
        vaBundle.mResIdx = resIdx;
        vaBundle.mTalk = 1;
        if(param!=null){
            setBundleParams(vaBundle, param);
        }
        synchronized (sRendingBundles) {
            sRendingBundles.add(vaBundle);
        }

        return vaBundle;
    }

    /**
     * For an MC channel that is not a platform channel, fills "fixed-address" and "fixed-port"
     * from the channel's own info when the caller left them empty or zero, so later steps connect
     * to that address. Any exception is printed and the parameters are left as they are.
     */
    private static void fixP2PAddress(VABundle bundle, StreamParam params) {
        try {
            TSChannel channel = bundle.mChannel;
            String addr = params.getString("fixed-address");
            int port = params.getInteger("fixed-port", 0);
            boolean isMC = channel instanceof MC;
            String p2p = ((MC) channel).getInfo().mAddr;
            int p2pPort = ((MC) channel).getInfo().mPort;
            if (isMC && !channel.isPlatform()) {
                if (TextUtils.isEmpty(addr)) {
                    params.setString("fixed-address", p2p);
                }
                if (port == 0) {
                    params.setInteger("fixed-port", p2pPort);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Copies stream parameters into the bundle; keys are read exactly as spelled, including
     * "scall-mode". With a non-empty "fixed-token" the fixed address, port and token are used
     * directly and the state jumps to STEP_TOKEN_GOTTEN, so nextStep skips the token request.
     * "forbid-hw-on-video" is inverted into mHWDecode.
     */
    public static void setBundleParams(VABundle bundle, StreamParam params){
        fixP2PAddress(bundle, params);
        bundle.mRTFixTimeUs = params.getInteger("video-fixed-time", 0);
        bundle.mScaleMode = (byte) params.getInteger("scall-mode", SCALE_MODE_FIX_HEIGHT);
        bundle.mStreamType = (byte) params.getInteger("stream-type", STREAM_TYPE_REALTIME);
        // The id is cast to byte before widening to int, so values from -128 to 127 survive
        // unchanged.
        bundle.mStreamId = (byte) params.getInteger("stream-id", 0);
        bundle.mFixedIP = params.getString("fixed-address");
        bundle.mFixedPort = params.getInteger("fixed-port", 0);
        bundle.mAudioEnableFlag = params.getInteger("audio-enable", 2);
        bundle.mVideoDelayTimeUS = params.getInteger("video-delay", DEFAULT_DELAY_VALUE);
        bundle.mStartStreamPullMode = params.getBoolean("start-stream-pull-mode", false);
        bundle.mDTCConnectTimeOutMills = params.getLong("dtc-connect-timeout", bundle.mDTCConnectTimeOutMills);
        bundle.mPushBlankBuffersOnStop = params.getBoolean("push-blank-buffers-on-stop", false);
        bundle.mPrivatePassword = params.getString("private-password");
        bundle.mFixedToken = params.getString("fixed-token");
        // Replaces any receiver already set, including with null when the parameter is absent.
        bundle.mRR = (ResultReceiver) params.getParcelable("result-receiver");
        bundle.mHWDecode=!(params.getBoolean("forbid-hw-on-video",false));
        //默认开启
        bundle.mIgnoreEnergy= params.getBoolean("ignore_energy",true);
        bundle.asyncReleaseCodec= params.getBoolean("async-release-codec",false);
        bundle.mCodecName= params.getString("key-codec-name");

        bundle.mTransportMode = params.getInteger("start-stream-transport-mode", STREAM_TRANSPORT_MODE_TCP);
        bundle.useAudioFocused = params.getBoolean("audioFocus-enable", true);

        if (!TextUtils.isEmpty(bundle.mFixedToken)) {
            bundle.mIP = bundle.mFixedIP;
            bundle.mPort = bundle.mFixedPort;
            bundle.mToken = bundle.mFixedToken;
            bundle.mState = STEP_TOKEN_GOTTEN;

        }
    }


    /**
     * Records with audio; see the three-argument form.
     */
    public static int startRecord(VABundle bundle, String path) {
        return startRecord(bundle, path, true);

    }

    /**
     * Opens an Mp4Recorder at path and, on success, makes this bundle its owner. Other registered
     * bundles for the same puid and index that are not recording share it, so video and audio from
     * separate bundles land in one file. A key frame is then requested so the recording can start
     * decodable. Returns the open result, and leaves the bundle untouched when it is nonzero.
     */
    public static int startRecord(VABundle bundle, String path, boolean useAudio) {
        final Mp4Recorder mp4 = new Mp4Recorder();
        int ret = mp4.open(path, useAudio);
        if (ret == 0) {
            bundle.mMp4 = mp4;
            mp4.setOwner(bundle);

            synchronized (sRendingBundles) {
                //重用已有录制
                for (VABundle item : sRendingBundles) {
                    if (item == bundle) {
                        continue;
                    }
                    if (bundle.mPuid != null && bundle.mPuid.equals(item.mPuid) && bundle.mResIdx == item.mResIdx ) {
                        if (item.mMp4 == null) {
                            item.mMp4 = mp4;
                        }
                    }
                }
            }

            TSChannel channel = bundle.mChannel;
            if (channel != null && !TextUtils.isEmpty(bundle.mPuid)) {
                ResInfo resInfo = new ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx);
                requestIFrame(channel, resInfo, bundle.mStreamId);
            }
        }

        return ret;

    }

    public static void setOnProgressChangedListener(VABundle bundle, OnProgressChangedListener listener) {
        bundle.mProgressChangedListener = listener;
    }

    /**
     * Levels 40 and above both drop the pooled buffers; lower levels only log. Frames already
     * queued for the consumers are kept.
     */
    public static void trimMemery(VABundle bundle, int level) {
        if (level >= 60) {
            bundle.mFrameCache.clear();
        } else if (level >= 40) {
            bundle.mFrameCache.clear();
        }
        Timber.i(String.format("perform trim memory on level:" + level));

    }

    /**
     * Lock order is this bundle, then sRendingBundles, then each sharing bundle. A recorder owned
     * by this bundle is detached from every sharer under that sharer's monitor before close, and
     * pumps also run under the bundle monitor, so no pump can reach a closed recorder. A non-owner
     * only drops its own reference and the recording continues.
     */
    public static void stopRecord(VABundle bundle) {
        synchronized (bundle) {
            Mp4Recorder mp4 = bundle.mMp4;
            bundle.mMp4 = null;
            if (mp4 != null) {
                if (mp4.getOwner() == bundle) {
                    final ArrayList<VABundle> sharing = new ArrayList<VABundle>();
                    synchronized (sRendingBundles) {
                        for (VABundle item : sRendingBundles) {
                            if (item.mMp4 == mp4) {
                                sharing.add(item);
                            }
                        }
                    }
                    for (VABundle item : sharing) {
                        synchronized (item) {
                            if (item.mMp4 == mp4) {
                                item.mMp4 = null;
                            }
                        }
                    }
                    mp4.close();
                    mp4.setOwner(null);


                }
            }
        }
    }


    /**
     * @param bundle
     * @param picturePath 带有文件后缀，如.jpg
     */
    public static void postSnap(VABundle bundle, String picturePath) {
        if (!TextUtils.isEmpty(bundle.mSnapPath)) {
            //still working
            Timber.i(String.format("old snapshot path is not null:%s", bundle.mSnapPath));
            return;
        }
        if (bundle.mRender1 == null) {
            return;
        }

        if (bundle.mRender1 instanceof TextureView && bundle.mVideoWidth > 0 && bundle.mVideoHeight > 0) {
            TextureView view = (TextureView) bundle.mRender1;

            try {
                Bitmap bitmap = Bitmap.createBitmap(bundle.mVideoWidth, bundle.mVideoHeight, Bitmap.Config.ARGB_8888);
                view.getBitmap(bitmap);
                saveBitmapInFile(bundle, picturePath, bitmap);
                bitmap.recycle();
                ResultReceiver rr = bundle.mRR;
                if (rr != null) {
                    Bundle b = new Bundle();
                    b.putString(EXTRA_PICTURE_PATH, picturePath);
                    rr.send(VAHelper.ERRRO_TAKE_PICTURE_DONE, b);
                }
                return;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Timber.e(e);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Timber.e(e);
            }
        }

        bundle.mSnapPath = picturePath;
        TSChannel channel = bundle.mChannel;
        if (channel != null) {
            ResInfo resInfo = new ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx);
            requestIFrame(channel, resInfo, bundle.mStreamId);
        }
    }

    /**
     * The flag is always stored, so the audio consumer and doWrite see it at once; the track is
     * touched only when focus handling is enabled. Enabling requests focus through the consumer's
     * listener if it exists and resumes on grant; without the listener it only resumes a paused
     * track. Values below 2 pause a playing track.
     */
    public static void enableAudio(VABundle bundle, int enable) {
        bundle.mAudioEnableFlag = enable;
        if (!bundle.useAudioFocused) {
            return;
        }
        AudioTrack track = getAudioTrack(bundle);
        if (track != null) {
            if (enable >= 2) {
                AudioManager am = (AudioManager) bundle.mContext.getSystemService(Context.AUDIO_SERVICE);
                if (bundle.mOnAudioFocusChangeListener != null) {
                    int code = am.requestAudioFocus(bundle.mOnAudioFocusChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                    if (code == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        track.flush();
                        track.play();
                        ResultReceiver rr = bundle.mRR;
                        if (rr != null) {
                            rr.send(ERROR_GAIN_AUDIO_FOCUS, null);
                        }
                        bundle.mAudioFocused = true;
                    } else {
                        bundle.mAudioFocused = false;
                    }
                } else {
                    if (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                        track.flush();
                        track.play();
                    }
                }

            } else {
                if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    track.pause();
                }
            }
        }

    }


    public static int getAudioEnableState(VABundle bundle) {
        return bundle.mAudioEnableFlag;
    }

    /**
     * Identity lookup of the current thread among the registered values. stop(), or doRead on a
     * size switch, removes the thread, after which its loop ends; the map lock makes the removal
     * visible to the thread.
     */
    private static boolean shouldConsumerContinue(VABundle bundle) {

        synchronized (bundle.mThreads) {
            return bundle.mThreads.indexOfValue(Thread.currentThread()) != -1;
        }
    }

    /**
     * Builds and registers, but does not start, the video or audio consumer; any type other than
     * THREAD_TYPE_CONSUMER_VIDEO gets the audio body. Throws RuntimeException if the slot is
     * already taken. The thread name is the creating thread's name plus "_VC" or "_AC".
     */
    private static final Thread createConsumer(final VABundle bundle, final int consumerType) {
        synchronized (bundle.mThreads) {
            if (bundle.mThreads.get(consumerType) != null) {
                Timber.w("create Consumer:" + consumerType + " but already exists...");
               throw new RuntimeException("create Consumer:" + consumerType + " but already exists...");
            }

            Thread t;
            if (consumerType == THREAD_TYPE_CONSUMER_VIDEO) {
                //video
                t = new Thread(Thread.currentThread().getName() + "_VC") {

                    @Override
                    public void
                    run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                        // The Surface is resolved once; a render changed after start is not picked
                        // up by this thread.
                        final Surface surface = getSurface(bundle);
                        Frame frame = null;
                        int width = 0;
                        int height = 0;
                        try {
                            // Blocks for the first frame, whose size and parameter sets configure
                            // the codec; an interrupt here ends the thread before any codec is
                            // made.
                            frame = bundle.mVideoFrameQueue.take();
                            width = frame.width;
                            height = frame.height;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                        boolean swCodec;

                        MediaCodec codec = null;

                        boolean mediaCodecAvaiable = isMediaCodecAvailable(bundle);

                        if (mediaCodecAvaiable) {
                            try {
                                // initCodec wraps every failure, including missing parameter sets,
                                // in IOException, which selects the software decoder.
                                codec = initCodec(bundle, frame, surface);
                                swCodec = false;
                            } catch (IOException e) {
                                e.printStackTrace();
                                swCodec = true;
                            }
                        } else {
                            swCodec = true;
                        }

                        // A private copy of the first key frame, because queued frame arrays go
                        // back to the pool and get overwritten; the software decoder starts from
                        // it if the hardware path fails after feeding frames.
                        Frame lastKeyFrameToInitSWCodecWhenHWCrash = null;

                        if (!swCodec) {
                            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                            final MediaCodec codecFinal = codec;
                            long lastRealPutOutTimeUs = 0;
                            boolean videoSized = false;


                            // Each pass dequeues at most one output with a 1 ms timeout and then
                            // feeds at most one input. The loop ends when the thread is
                            // unregistered or the end flag is set.
                            try {
                                while (shouldConsumerContinue(bundle)
                                        && !bundle.mEndFlagReceived) {

                                    // An interrupt skips the software fallback: swCodec stays
                                    // false, and only the finally block runs.
                                    if (Thread.interrupted()) {
                                        throw new InterruptedException();
                                    }
                                    int s = codecFinal.dequeueOutputBuffer(info, 1000);


                                    switch (s) {
                                        case MediaCodec.INFO_TRY_AGAIN_LATER: {
                                            break;
                                        }
                                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                                            Timber.d("INFO_OUTPUT_FORMAT_CHANGED");

                                            break;
                                        }
                                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                                            Timber.d("INFO_OUTPUT_BUFFERS_CHANGED");

                                            break;
                                        }

                                        default: {
                                            // Pacing. thisVideoInterval is the timestamp gap
                                            // between outputs, and thisRealInterval is how far the
                                            // reader is ahead of this output. In live mode
                                            // mRTFixTimeUs is subtracted, the gap is capped at 500
                                            // ms and fixSleepTime scales it by the lag; then it
                                            // becomes milliseconds and is divided by speed.
                                            // Example: gap 40000 us, fix 0, lag equal to the
                                            // target delay gives factor 1, a 40 ms sleep, or 20 ms
                                            // at speed 2 ((long)(40 / 2 + 0.5)).
                                            if (lastRealPutOutTimeUs != 0) {
                                                //对时间戳进行修正对齐
                                                long thisVideoInterval = info.presentationTimeUs - lastRealPutOutTimeUs;
                                                long thisRealInterval = bundle.mLastQueuedTimeUs - info.presentationTimeUs;
                                                if (thisRealInterval < 0) {
                                                    Timber.e(String.format("see timestamp error!!! i'll fix the interval."));
                                                    thisRealInterval = 0;
                                                }
                                                lastRealPutOutTimeUs = info.presentationTimeUs;
                                                if (bundle.mSfi != null) {
                                                    //录屏不用实时修正延迟
                                                } else {
                                                    //视频
                                                    thisVideoInterval = thisVideoInterval - bundle.mRTFixTimeUs;
                                                }
                                                if (thisVideoInterval > 0) {
                                                    if (thisVideoInterval > 500000) {
                                                        thisVideoInterval = 500000;
                                                    }
                                                    if (bundle.mSfi == null) {
                                                        //实时修正
                                                        thisVideoInterval = fixSleepTime(thisVideoInterval, thisRealInterval, bundle.mVideoDelayTimeUS);
                                                    }
                                                    thisVideoInterval /= 1000;

                                                    if (bundle.mSpeed != 1.0F && bundle.mSpeed != 0.0F) {
                                                        thisVideoInterval = (long) (thisVideoInterval / bundle.mSpeed + 0.5F);
                                                    }
                                                    Thread.sleep(thisVideoInterval);
                                                }
                                            } else {
                                                lastRealPutOutTimeUs = info.presentationTimeUs;
                                            }

                                            // Outputs are always released so the codec keeps
                                            // draining; while paused they are dropped instead of
                                            // rendered.
                                            codecFinal.releaseOutputBuffer(s, !bundle.mPaused);
                                            // Picks up a snapshot requested through postSnap right
                                            // after a frame has been released to the surface.
                                            hwSnapshot(null, bundle);
                                            if (!videoSized) {
                                                ResultReceiver rr = bundle.mRR;
                                                Bundle b = new Bundle();
                                                b.putInt("width", width);
                                                b.putInt("height", height);
                                                if (rr != null) {
                                                    rr.send(ERROR_VIDEO_DISPLAYED, b);
                                                }
                                                videoSized = true;
                                            }
                                        }
                                    }

                                    // A frame that found no free input buffer stays in frame and
                                    // is retried on the next pass before any new frame is taken.
                                    if (frame == null) {
                                        frame = bundle.mVideoFrameQueue.poll(10, TimeUnit.MILLISECONDS);
                                        if (frame == null) {
                                            continue;
                                        }
                                    }
                                    // The null check keeps the first key frame only; later key
                                    // frames do not replace it.
                                    if ((lastKeyFrameToInitSWCodecWhenHWCrash == null) && frame.isKeyFrame()) {
                                        byte[] keyOfCopy = new byte[frame.data.length];
                                        System.arraycopy(frame.data, 0, keyOfCopy, 0, frame.data.length);
                                        lastKeyFrameToInitSWCodecWhenHWCrash = new Frame();
                                        lastKeyFrameToInitSWCodecWhenHWCrash.data = keyOfCopy;
                                        lastKeyFrameToInitSWCodecWhenHWCrash.alg = frame.alg;
                                        lastKeyFrameToInitSWCodecWhenHWCrash.offset = frame.offset;
                                        lastKeyFrameToInitSWCodecWhenHWCrash.length = frame.length;
                                        lastKeyFrameToInitSWCodecWhenHWCrash.keyFrmFlg = frame.keyFrmFlg;
                                        lastKeyFrameToInitSWCodecWhenHWCrash.timeStamp = frame.timeStamp;
                                        lastKeyFrameToInitSWCodecWhenHWCrash.type = frame.type;
                                        lastKeyFrameToInitSWCodecWhenHWCrash.alg = frame.alg;
                                        lastKeyFrameToInitSWCodecWhenHWCrash.width = frame.width;
                                        lastKeyFrameToInitSWCodecWhenHWCrash.height = frame.height;
                                        lastKeyFrameToInitSWCodecWhenHWCrash.h265 = frame.h265;
                                        Timber.i("save lastKeyFrameToInitSWCodecWhenHWCrash to KEY FRAME");
                                    }

                                    // Progress is reported when a frame is handed to the codec,
                                    // not when it is displayed.
                                    doCallbackFrameProgress(bundle, frame);

                                    int inputIndex = codecFinal.dequeueInputBuffer(0);
                                    if (inputIndex >= 0) {
                                        //get frame array to codec
                                        ByteBuffer requestBuffer = codecFinal.getInputBuffers()[inputIndex];
                                        // A frame larger than the input buffer is queued with
                                        // length 0, so its timestamp still advances but no data
                                        // reaches the codec.
                                        requestBuffer.clear();
                                        if (frame.length > requestBuffer.remaining()) {
                                            codecFinal.queueInputBuffer(inputIndex, 0, 0, frame.timeStamp * 1000, 0);
                                        } else {
                                            // Timestamps are stored in microseconds (milliseconds
                                            // times 1000), matching the units of mLastQueuedTimeUs
                                            // for the lag computation.
                                            requestBuffer.put(frame.data, frame.offset, frame.length);
                                            //pts 这里开始解码
                                            codecFinal.queueInputBuffer(inputIndex, 0, requestBuffer.position(), frame.timeStamp * 1000, 0);
                                        }

                                        // put copied the data into the codec, so the whole backing
                                        // array, header included, can go back to the pool; doRead
                                        // clears it before reuse.
                                        ByteBuffer reuseBuffer = ByteBuffer.wrap(frame.data);
                                        reuseBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                        bundle.mFrameCache.offer(reuseBuffer);

                                        frame = null;

                                    }

                                }
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                                //硬解异常时改用软解
                                swCodec = true;
                            } finally {
                                // stop is attempted and release always runs, so codec resources
                                // are freed even if stop throws. A Surface created from a
                                // SurfaceTexture is released here because getSurface made it for
                                // this thread.
                                long start = System.currentTimeMillis();
                                if (codecFinal != null) {
                                    try {
                                        if (bundle.mRender1 instanceof SurfaceTexture) {
                                            if (surface != null) surface.release();
                                        }
                                        Timber.i("begin Stop CODEC");
                                        codecFinal.stop();
                                        Timber.i("end Stop CODEC");
                                    } catch (Throwable ex) {
                                        Timber.e(ex);
                                    } finally {
                                        Timber.i("begin release CODEC");
                                        codecFinal.release();
                                        Timber.i("end release CODEC");
                                    }
                                    long end = System.currentTimeMillis();
                                    Timber.d(String.format("codec release spend:%d", end - start));
                                } else {
                                    Timber.w(String.format("codec init failed in sync mode.."));
                                }
                            }


                        }


                        // Starts with the frame that was pending when the hardware path failed, or
                        // with the saved key frame copy. With neither, the IllegalStateException
                        // reaches the uncaught handler and is reported as a video error.
                        if (swCodec) {
                            if (frame == null) {
                                frame = lastKeyFrameToInitSWCodecWhenHWCrash;
                            }
                            if (frame == null) {
                                throw new IllegalStateException("frame is null!!!");
                            }
                            VideoDecoder.VideoDecoderLite vdl = new VideoDecoder.VideoDecoderLite();
                            vdl.create(surface, frame.h265);
                            int[] pixels = new int[2];
                            long firstFrameTimeStamp = 0;
                            long firstFrameMillis = 0;
                            boolean firsted = true;
                            // Pacing against the wall clock: sleepTime is the frame's offset from
                            // the first frame minus the time elapsed since it was shown. Example:
                            // first frame at 1000 ms, this frame at 1400 ms, 300 ms elapsed gives
                            // 100 ms, which fixSleepTime rescales by the lag. A first-frame
                            // timestamp of 0 disables pacing for the run.
                            while (shouldConsumerContinue(bundle)) {
                                if (bundle.mEndFlagReceived) {
                                    break;
                                }
                                try {
                                    if (frame == null) {
                                        frame = bundle.mVideoFrameQueue.poll(10, TimeUnit.MILLISECONDS);
                                        if (frame == null) {
                                            continue;
                                        }
                                    }

                                    long start = System.currentTimeMillis();
                                    vdl.decodeFrame(frame, pixels);
                                    long end = System.currentTimeMillis();
                                    SL.i(TAG, String.format("decode frame spend:%dms", end - start));
                                    hwSnapshot(null, bundle);
                                    if (firsted) {
                                        ResultReceiver rr = bundle.mRR;
                                        Bundle b = new Bundle();
                                        b.putInt("width", frame.width);
                                        b.putInt("height", frame.height);
                                        if (rr != null) {
                                            rr.send(ERROR_VIDEO_DISPLAYED, b);
                                        }
                                        firstFrameTimeStamp = frame.timeStamp;
                                        firstFrameMillis = System.currentTimeMillis();

                                        firsted = false;
                                    }
                                    doCallbackFrameProgress(bundle, frame);
                                    long sleepTime;
                                    do {
                                        if (firstFrameTimeStamp == 0)
                                            break;
                                        if ((sleepTime = frame.timeStamp - firstFrameTimeStamp - (System.currentTimeMillis() - firstFrameMillis)) <= 0) {
                                            break;
                                        }
                                        long thisRealInterval = bundle.mLastQueuedTimeUs - frame.timeStamp * 1000;
                                        if (thisRealInterval < 0) {
                                            Timber.e(String.format("see timestamp error!!! i'll fix the interval."));
                                            thisRealInterval = 0;
                                        }
                                        long sleepUs = fixSleepTime(sleepTime * 1000, thisRealInterval, bundle.mVideoDelayTimeUS);
                                        if (sleepUs <= 0) {
                                            break;
                                        }
                                        final long ms = sleepUs / 1000;
                                        Thread.sleep(ms);
                                    } while (false);

                                    ByteBuffer reuseBuffer = ByteBuffer.wrap(frame.data);
                                    reuseBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    bundle.mFrameCache.offer(reuseBuffer);
                                    frame = null;
                                } catch (InterruptedException ex) {
                                    // The interrupt is swallowed; the loop then re-checks
                                    // registration, so stop() ends it by clearing mThreads.
                                    ex.printStackTrace();
                                }
                            }

                            vdl.close();
                            if (bundle.mRender1 instanceof SurfaceTexture) {
                                if (surface != null) surface.release();
                            }
                        }

                        if(bundle.mEndFlagReceived){
                            Timber.i(String.format("see end flag, i(%s)'ll quite gently",getName()));
                        }

                        Timber.i(String.format("thread : %s quit.", getName()));
                    }

                    // getUTC reads the first four bytes of the frame's backing array, which is the
                    // start of the frame header, not the payload at frame.offset. Stored-file
                    // progress is written only once doCallback has set mTimeStampOffset, which
                    // needs a listener.
                    private void doCallbackFrameProgress(VABundle bundle, Frame frame) {
                        OnProgressChangedListener listener = bundle.mProgressChangedListener;
                        long timestampUTC = getUTC(frame.data);

                        if (listener != null) {
                            doCallback(listener, timestampUTC, bundle);
                        }

                        if (bundle.mTimeStampOffset != -1) {
                            StoredFileInfo sfi = bundle.mSfi;
                            if (sfi != null) {
                                // mFirstFrameUTCSeconds is used in seconds here, as in
                                // doCallback.
                                sfi.mProgress = (int) (timestampUTC - bundle.mFirstFrameUTCSeconds);
                            }
                        }
                    }

                };
            } else {

                // Audio consumer: takes queued frames, decodes them to PCM, plays them through an
                // AudioTrack while enabled and at speed 1.0, and hands the PCM to the recorder and
                // the data callback.
                t = new Thread(Thread.currentThread().getName() + "_AC") {

                    @Override
                    public void run() {
                        final AudioManager am = (AudioManager) bundle.mContext.getSystemService(Context.AUDIO_SERVICE);
                        // Handles focus changes: a gain restores full volume and resumes a paused
                        // track, a loss pauses playback, and a duckable transient loss halves the
                        // volume; other changes are ignored. Each change except ducking is
                        // reported to the receiver and recorded in mAudioFocused.
                        final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

                            @Override
                            public void onAudioFocusChange(int focusChange) {
                                try {
                                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                                        AudioTrack track = getAudioTrack(bundle);
                                        if (track != null) {
                                            track.setStereoVolume(1f, 1f);
                                            if (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                                                track.flush();
                                                track.play();
                                            }
                                        }
                                        ResultReceiver rr = bundle.mRR;
                                        if (rr != null) {
                                            rr.send(ERROR_GAIN_AUDIO_FOCUS, null);
                                        }
                                        bundle.mAudioFocused = true;

                                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                                        AudioTrack track = getAudioTrack(bundle);
                                        if (track != null) {
                                            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                                track.pause();
                                            }
                                        }
                                        ResultReceiver rr = bundle.mRR;
                                        if (rr != null) {
                                            rr.send(ERROR_LOST_AUDIO_FOCUS, null);
                                        }
                                        bundle.mAudioFocused = false;
                                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                                        AudioTrack track = getAudioTrack(bundle);

                                        if (track != null) {
                                            track.setStereoVolume(0.5f, 0.5f);
                                        }
                                    }
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }
                        };
                        // Stored so enableAudio can request focus again with the same listener
                        // later.
                        bundle.mOnAudioFocusChangeListener = focusListener;
                        // audioTrack may come from the caller through mRender2; createdTrack is
                        // set only for a track built here, so only that one is released in
                        // finally.
                        AudioTrack audioTrack = null;
                        //本线程创建的track，退出时释放
                        AudioTrack createdTrack = null;
                        TSAudioDecoder codec = null;
                        AudioEffect[] audioEffects = new AudioEffect[10];
                        try {
                            boolean audioFocusGain;

                            // Focus is requested only when playback is enabled and focus handling
                            // is on; otherwise the thread proceeds as if granted.
                            if (isAudioEnabled(bundle) && bundle.useAudioFocused) {
                                int result = am.requestAudioFocus(focusListener,
                                        AudioManager.STREAM_MUSIC,
                                        AudioManager.AUDIOFOCUS_GAIN);
                                audioFocusGain = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                            } else {
                                audioFocusGain = true;
                            }
                            if (audioFocusGain) {
                                bundle.mAudioFocused = true;
                                int streamType = AudioManager.STREAM_MUSIC;
                                // Format comes from the first frame's header: one channel gives
                                // mono and anything else stereo; 8 bits gives 8-bit PCM and
                                // anything else 16-bit. Example: 8000 Hz, 1 channel, 16 bits
                                // builds an 8 kHz mono 16-bit stream track. A getMinBufferSize
                                // error code is only logged before the constructor runs.
                                if (bundle.mRender2 == null) {
                                    int sampleRate = bundle.mAudioSample;
                                    int channelFormat = bundle.mAudioChannel == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                                    int sampleFormat = bundle.mAudioBitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : (bundle.mAudioBitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT);
                                    int bufSize = AudioTrack.getMinBufferSize(sampleRate, channelFormat, sampleFormat);
                                    if (bufSize == AudioTrack.ERROR_BAD_VALUE || bufSize == AudioTrack.ERROR) {
                                        Timber.e("bufSize unsuport:" + bufSize);
                                    }
                                    audioTrack = new AudioTrack(streamType, sampleRate, channelFormat, sampleFormat, bufSize, AudioTrack.MODE_STREAM);
                                    createdTrack = audioTrack;
                                    bundle.mRender2 = audioTrack;
                                } else {
                                    audioTrack = getAudioTrack(bundle);
                                }
                                // The track is started and then paused if playback is off, so
                                // enableAudio can later resume it with flush and play.
                                audioTrack.play();
                                if (!VAHelper.isAudioEnabled(bundle)) {
                                    audioTrack.pause();
                                }
                                // An IV resource means this audio accompanies video, which the
                                // receiver can tell from the extra.
                                ResultReceiver rr = bundle.mRR;
                                if (rr != null) {
                                    if (RES_IV.equals(bundle.mResType)) {
                                        Bundle b = new Bundle();
                                        b.putBoolean(EXTRA_IS_ASSOCIATED_AUDIO, true);
                                        rr.send(ERROR_AUDIO_INIT_SUCCESS, b);
                                    } else {
                                        rr.send(ERROR_AUDIO_INIT_SUCCESS, null);
                                    }

                                }
                                codec = new TSAudioDecoder();

                                codec.create();
                                // 2000 samples of 16-bit PCM fill 4000 bytes, so the byte buffer
                                // holds one full decode.
                                short[] pcmBuf = new short[2000];
                                ByteBuffer pcmByteBuf = ByteBuffer.allocate(4000);
                                pcmByteBuf.order(ByteOrder.LITTLE_ENDIAN);
                                int[] sampleRefBytes = {0};

                                // take blocks; stop's interrupt makes it throw
                                // InterruptedException, which the catch of Exception absorbs
                                // before the finally block releases everything.
                                while (shouldConsumerContinue(bundle)) {
                                    Frame frame = bundle.mAudioFrameQueue.take();
                                    // The array carries the capacity in samples into decode and
                                    // the decoded sample count out.
                                    sampleRefBytes[0] = pcmBuf.length;
                                    int result = codec.decode(frame.data, frame.offset, frame.length, pcmBuf, 0, sampleRefBytes);
                                    if (result == 0) {
                                        SL.i(TAG, "decoded audio buffer len:%d", sampleRefBytes[0]);
                                        // Sample counts are passed to write as shorts; a bad-value
                                        // or invalid-operation result ends playback for this
                                        // thread.
                                        if (bundle.mAudioEnableFlag >= 2) {
                                            //bundle.mSpeed != 1.0f 当倍速播放要清理掉音频
                                            if (bundle.mSpeed == 1.0f) {
                                                result = audioTrack.write(pcmBuf, 0, sampleRefBytes[0]);
                                                // 处理write可能出现的错误
                                                if (result == AudioTrack.ERROR_BAD_VALUE
                                                        || result == AudioTrack.ERROR_INVALID_OPERATION) {
                                                    Timber.e(String.format(
                                                            "audioTrack.write return :%d.break!",
                                                            result));
                                                    break;
                                                }
                                            }
                                        }

                                        // Under the bundle monitor, like the other recorder pumps.
                                        // The recorder is told 8000 Hz mono whatever the stream's
                                        // header said, and both it and the callback get samples *
                                        // 2 bytes of little-endian PCM.
                                        synchronized (bundle) {
                                            pcmByteBuf.clear();
                                            pcmByteBuf.asShortBuffer().put(pcmBuf, 0, sampleRefBytes[0]);

                                            if (bundle.mMp4 != null) {
                                                bundle.mMp4.setPCMFormat(8000, 1);
                                                bundle.mMp4.pumpPCMFrame(pcmByteBuf.array(), sampleRefBytes[0] * 2, frame.timeStamp);
                                            }


                                            /**
                                             * 推数据给接口
                                             */

                                            if (bundle.tsDataCallback != null) {
                                                bundle.tsDataCallback.onPCMFrame(pcmByteBuf.array(), sampleRefBytes[0] * 2, frame.timeStamp);
                                            }
                                        }


                                    } else {
                                        Timber.e("decoder decode error! code:" + result);
                                    }
                                    // The frame's array goes back to the pool whether or not
                                    // decoding succeeded.
                                    ByteBuffer reuseBuffer = ByteBuffer.wrap(frame.data);
                                    reuseBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    bundle.mFrameCache.offer(reuseBuffer);
                                }
                            } else {
                                ResultReceiver rr = bundle.mRR;
                                if (rr != null) {
                                    rr.send(ERROR_START_AUDIO_TRACK, null);
                                }
                                bundle.mAudioFocused = false;
                            }
                        } catch (IllegalArgumentException ex) {
                            //遇到bug非法参数
                            Timber.e(ex);
                            // An IllegalArgumentException, for example from the AudioTrack
                            // constructor rejecting the format, is reported as
                            // ERROR_START_AUDIO_TRACK.
                            ResultReceiver rr = bundle.mRR;
                            if (rr != null) {
                                rr.send(ERROR_START_AUDIO_TRACK, null);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Cleanup runs on every exit path. mRender2 is set to null even when
                            // the caller supplied the track, so a later consumer builds its own.
                            if (codec != null) {
                                codec.close();
                            }
                            for (int i = 0; i < 10; i++) {
                                AudioEffect af = audioEffects[i];
                                if (af != null) {
                                    af.release();
                                }
                            }
                            if (createdTrack != null) {
                                createdTrack.release();
                            }
                            am.abandonAudioFocus(focusListener);
                            bundle.mRender2 = null;
                            Timber.i(String.format("thread : %s quit.", getName()));
                        }
                    }

                };
            }

            bundle.mThreads.put(consumerType, t);


            return t;
        }

    }


    /**
     * 直至连接建立，或错误发生
     *
     * @param bundle
     * @throws InterruptedException
     * @throws IOException
     */
    public static int nextStep(VABundle bundle) throws InterruptedException, IOException, TimeoutException, ParserConfigurationException, SAXException {

        long t1 = System.currentTimeMillis();
        int ret;
        try {
            switch (bundle.mState) {
                case VAHelper.STEP_BEGIN: {
                    Timber.i("first step:");
                    StreamInfo streamInfo = new StreamInfo();
                    streamInfo.mInPrivatePassword = bundle.mPrivatePassword;
                    // Cloud files get a token pair first: voidFile runs with Token1 and, on
                    // success, Token2 replaces it as the stream token; pull mode is forced off.
                    // Local files call voidFile directly.
                    if (bundle.mSfi != null) {
                        if (bundle.mSfi.mInCloud) {
                            bundle.mStartStreamPullMode = false;
                            Bundle dataBundle = new Bundle();
                            Timber.i(" coud vod.requestTokenPair before:");
                            ret = MCHelper.requestTokenPair(bundle.mChannel, dataBundle);
                            Timber.i("requestTokenPair end:%d", ret);
                            if (ret == 0) {
                                streamInfo.mIP = dataBundle.getString("IP");
                                streamInfo.mPort = dataBundle.getInt("Port");
                                streamInfo.mToken = dataBundle.getString("Token1");

                                Timber.i("vodFile before [%s,%d]", streamInfo.mIP, streamInfo.mPort);
                                ret = MCHelper.voidFile(bundle.mChannel, bundle.mSfi, streamInfo, false);
                                Timber.i("vodFile end:%d", ret);
                                if (ret == 0) {
                                    streamInfo.mToken = dataBundle.getString("Token2");
                                }
                            }


                        } else {
                            Timber.i("vodFile before");
                            ret = MCHelper.voidFile(bundle.mChannel, bundle.mSfi, streamInfo, bundle.mStartStreamPullMode);
                            Timber.i("vodFile end :%d, [%s,%d]", ret, streamInfo.mIP, streamInfo.mPort);
                        }
                        if (ret == 0) {
                            bundle.mSfi.mProgress = 0;
                        }

                    } else if (bundle.mTalk == 0) {
                        int stream = bundle.mStreamId;
                        byte streamType = bundle.mStreamType;
                        // A non-platform channel always gets the real-time request, so the
                        // transcode branch is reached only on platform channels.
                        if (streamType == STREAM_TYPE_REALTIME || !bundle.mChannel.isPlatform()) {
                            Timber.i(" start real-time stream [%s,%s,%d] before,stream:%d", bundle.mPuid, bundle.mResType, bundle.mResIdx, stream);
                            ret = MCHelper.startStream(bundle.mChannel, new ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), streamInfo, bundle.mStartStreamPullMode, stream);
                            Timber.i(" start real-time stream end:%d, [%s,%d]", ret, streamInfo.mIP, streamInfo.mPort);

                        } else if (streamType == STREAM_TYPE_TRANSCODE) {

                            Timber.i(" start trans-code stream [%s,%s,%d] before,stream:%d", bundle.mPuid, bundle.mResType, bundle.mResIdx, stream);
                            ret = MCHelper.startTranscodeStream(bundle.mChannel, new ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), streamInfo, stream);
                            Timber.i(" start trans-code stream end:%d, [%s,%d]", ret, streamInfo.mIP, streamInfo.mPort);
                        } else {
                            Timber.e(new IllegalArgumentException("illegal streamType"));
                            throw new IllegalArgumentException("illegal streamType");
                        }

                    } else if (bundle.mTalk == 1) {
                        ArrayList<String> supportDecoders = new ArrayList<String>();
                        ret = MCHelper.getAudioDecoders(bundle.mChannel, bundle.mPuid, bundle.mResIdx, supportDecoders);
                        // A failed or empty answer falls back to a one-entry list with G711A,
                        // which the microphone thread then encodes.
                        if (ret == 0 && !supportDecoders.isEmpty()) {
                            Timber.w(" MCHelper.getAudioDecoders get %s", supportDecoders);
                        } else {
                            supportDecoders.add("G711A");
                            Timber.w(" MCHelper.getAudioDecoders err:%d, use G711A", ret);
                        }
                        bundle.mSupportedAudioDecoders = supportDecoders;


                        ret = MCHelper.startCall(bundle.mChannel, new ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), streamInfo, bundle.mStartStreamPullMode);
                        Timber.i(" startCall end:%d, [%s,%d]", ret, streamInfo.mIP, streamInfo.mPort);
                    } else {

                        ArrayList<String> supportDecoders = new ArrayList<String>();
                        ret = MCHelper.getAudioDecoders(bundle.mChannel, bundle.mPuid, bundle.mResIdx, supportDecoders);
                        if (ret == 0 && !supportDecoders.isEmpty()) {
                            Timber.w(" MCHelper.getAudioDecoders get %s", supportDecoders);
                        } else {
                            supportDecoders.add("G711A");
                            Timber.w(" MCHelper.getAudioDecoders err:%d, use G711A", ret);
                        }
                        bundle.mSupportedAudioDecoders = supportDecoders;

                        ret = MCHelper.startTalk(bundle.mChannel, new ResInfo(bundle.mPuid, bundle.mResType, bundle.mResIdx), streamInfo, bundle.mStartStreamPullMode);
                        Timber.i(" startTalk end:%d, [%s,%d]", ret, streamInfo.mIP, streamInfo.mPort);
                    }
                    // Fixed address, port and token from the parameters override the server's
                    // answer field by field. With a fixed token the answer must still carry an IP
                    // and a nonzero port, or NullPointerException is thrown before the state
                    // advances.
                    if (ret == 0) {
                        if (bundle.mFixedIP == null) {
                            bundle.mIP = streamInfo.mIP;
                        } else {
                            bundle.mIP = bundle.mFixedIP;
                        }
                        if (bundle.mFixedPort == 0) {
                            bundle.mPort = streamInfo.mPort;
                        } else {
                            bundle.mPort = bundle.mFixedPort;
                        }
                        if (bundle.mFixedToken == null) {
                            bundle.mToken = streamInfo.mToken;
                        } else {
                            bundle.mToken = bundle.mFixedToken;
                        }
                        if (bundle.mFixedToken != null && (streamInfo.mIP == null || streamInfo.mPort == 0)) {
                            throw new NullPointerException("IP and port should be valid here!");
                        }
                        bundle.mState++;
                        bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                        Timber.i("state changed, TOKEN_GOTTEN");
                    }
                    break;
                }
                case VAHelper.STEP_TOKEN_GOTTEN: {
                    if (bundle.mTalk != 0) {
                        // Ensures the microphone thread finds at least G711A, also when the state
                        // was entered directly through a fixed token and STEP_BEGIN never fetched
                        // decoders.
                        ArrayList<String> supportDecoders = bundle.mSupportedAudioDecoders;
                        if (supportDecoders == null || supportDecoders.isEmpty()) {
                            supportDecoders = new ArrayList<String>();
                            supportDecoders.add("G711A");
                        }
                        bundle.mSupportedAudioDecoders = supportDecoders;
                    }
                    DTC localDTC = new DTC();


                    if (bundle.mTransportMode == STREAM_TRANSPORT_MODE_TCP) {
                        ProxyConfig pc = bundle.proxy;
                        if (bundle.proxy == null) {
                            Timber.i("Create DTC: " + bundle.mIP + " " + bundle.mPort);
                            ret = localDTC.create(bundle.mIP, bundle.mPort, bundle.mToken, "", "", "");
                        } else {
                            Timber.i("CreateDTCByProxy: " + bundle.mIP + " " + bundle.mPort);
                            ret = localDTC.createByProxy(bundle.mIP, bundle.mPort, bundle.mToken, pc.type, pc.addr, pc.port, pc.user, pc.password);
                        }
                    } else if (bundle.mTransportMode == STREAM_TRANSPORT_MODE_UDP) {
                        boolean isPlatform = bundle.mChannel.isPlatform();
                        if (isPlatform) {
                            Timber.i("CreateDTCByUDP: " + bundle.mIP + " " + bundle.mPort);
                        } else {
                            Timber.i("CreateDTCByUDP2Device: " + bundle.mIP + " " + bundle.mPort);
                        }
                        if (isPlatform) {
                            ret = localDTC.createByUDP(bundle.mIP, bundle.mPort, bundle.mToken, "", "");
                        } else {
                            ret = localDTC.createByUDP2Device(bundle.mIP, bundle.mPort, bundle.mToken, "", "");
                        }
                    } else {
                        throw new IllegalStateException("transport mode error:" + bundle.mTransportMode);
                    }

                    // On a nonzero result the state is unchanged and the new DTC is not kept, so
                    // the next call builds another one.
                    if (ret != 0) {
                        break;
                    }
                    bundle.mState++;
                    bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                    bundle.mDTC = localDTC;
                    Timber.i("state changed, DTC CREATE");
                    break;
                }
                case VAHelper.STEP_DTC_CREATED: {

                    DTC localDTC = bundle.mDTC;
                    ret = localDTC.getConnectStatus();
                    // On success the frame info used by recvFrame is created; talk modes also get
                    // a send descriptor of frame type 2 for doWrite.
                    if (ret == 0) {
                        bundle.mState++;
                        bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                        Timber.i("%s state changed, DTC ESTABLISHED", localDTC);
                        bundle.mDTC = localDTC;
                        bundle.mFrameInfo = new DTC.FrameInfo();
                        if (bundle.mTalk != 0) {
                            bundle.mSendFrameInfo = new DTC.FrameInfo();
                            bundle.mSendFrameInfo.mFrameType = 2;
                        }

                    } else if (ret == 4001) {
                        long now = SystemClock.elapsedRealtime();
                        if (now - bundle.mLastStatusTimeStampMills > bundle.mDTCConnectTimeOutMills) {
                            Timber.i("%s getConnectStatus timeout!", localDTC);
                            throw new TimeoutException(localDTC + "connect timeout!");
                        }
                    }
                    break;
                }

                case VAHelper.STEP_DTC_ESTABLISHED:
                case VAHelper.STEP_KEY_REND_BEGIN: {

                    // The producer is created at most once per session; the lookup and
                    // registration share one lock so two calls cannot both start it.
                    if (bundle.mState == STEP_DTC_ESTABLISHED && bundle.mTalk != 0) {
                        synchronized (bundle.mThreads) {
                            boolean needAudio = bundle.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO) == null;

                            if (needAudio) {

                                Thread t = createProducer(bundle, THREAD_TYPE_PRODUCER_AUDIO);
                                t.start();

                            }

                        }
                    }

                    // While paused, only dtc.run() is called and no frame is read, so queued
                    // frames stay where they are.
                    if (bundle.mPaused) {
                        ret = bundle.mDTC.run();
                    } else if (bundle.mTalk == 0) {
                        ret = doRead(bundle);
                    } else if (bundle.mTalk == 1) {
                        ret = doWrite(bundle);
                    } else {
                        ret = doReadWrite(bundle);
                    }
                    break;
                }
                // Any state outside 0 to 4 returns 0 without work.
                default: {
                    ret = 0;
                    break;
                }
            }
        } finally {
            long t2 = System.currentTimeMillis();
            long cost = t2 - t1;
            if (cost > 2000) {
                Timber.w(String.format("nextStep take too much time:%d", cost));
            }
        }
        return ret;

    }

    /**
     * Download variant of nextStep for a stored file: the same address, DTC and connection steps,
     * then doReadVod, which records frames without starting decoder threads. Returns -1 at
     * STEP_BEGIN when the bundle has no stored file.
     */
    public static int nextStepVodFile(VABundle bundle) throws InterruptedException, ParserConfigurationException, SAXException, IOException, TimeoutException {
        int ret = 0;
        StoredFileInfo sfi = bundle.mSfi;
        switch (bundle.mState) {
            case VAHelper.STEP_BEGIN: {
                StreamInfo streamInfo = new StreamInfo();
                streamInfo.mInPrivatePassword = bundle.mPrivatePassword;
                if (sfi != null) {
                    ret = MCHelper.voidFile(bundle.mChannel, bundle.mSfi, streamInfo, bundle.mStartStreamPullMode);
                } else {
                    return -1;
                }
                if (ret == 0) {
                    bundle.mSfi.mProgress = 0;
                }

                if (ret == 0) {
                    if (bundle.mFixedIP == null) {
                        bundle.mIP = streamInfo.mIP;
                    } else {
                        bundle.mIP = bundle.mFixedIP;
                    }
                    if (bundle.mFixedPort == 0) {
                        bundle.mPort = streamInfo.mPort;
                    } else {
                        bundle.mPort = bundle.mFixedPort;
                    }
                    if (bundle.mFixedToken == null) {
                        bundle.mToken = streamInfo.mToken;
                    } else {
                        bundle.mToken = bundle.mFixedToken;
                    }
                    if (bundle.mFixedToken != null && (streamInfo.mIP == null || streamInfo.mPort == 0)) {
                        throw new NullPointerException("IP and port should be valid here!");
                    }
                    bundle.mState++;
                    bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                    Timber.i("state changed, TOKEN_GOTTEN");
                }
                break;
            }
            case VAHelper.STEP_TOKEN_GOTTEN: {
                DTC dtc = new DTC();
                Timber.i("dtc.create " + bundle.mIP + " " + bundle.mPort);

                if (bundle.mTransportMode == STREAM_TRANSPORT_MODE_TCP) {
                    ProxyConfig pc = bundle.proxy;
                    if (bundle.proxy == null) {

                        ret = dtc.create(bundle.mIP, bundle.mPort, bundle.mToken, "", "", "");
                    } else {
                        ret = dtc.createByProxy(bundle.mIP, bundle.mPort, bundle.mToken, pc.type, pc.addr, pc.port, pc.user, pc.password);
                    }
                } else if (bundle.mTransportMode == STREAM_TRANSPORT_MODE_UDP) {
                    boolean isPlatform = bundle.mChannel.isPlatform();
                    if (isPlatform) {
                        ret = dtc.createByUDP(bundle.mIP, bundle.mPort, bundle.mToken, "", "");
                    }else{
                        ret = dtc.createByUDP2Device(bundle.mIP, bundle.mPort, bundle.mToken, "", "");
                    }
                } else {
                    throw new IllegalStateException("transport mode error:" + bundle.mTransportMode);
                }

                if (ret != 0) {
                    break;
                }
                bundle.mState++;
                bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                bundle.mDTC = dtc;
                Timber.i("state changed, DTC CREATE");
                break;
            }

            case VAHelper.STEP_DTC_CREATED: {
                DTC dtc = bundle.mDTC;
                ret = dtc.getConnectStatus();
                if (ret == 0) {
                    bundle.mState++;
                    bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                    Timber.i("state changed, DTC ESTABLISHED");
                    bundle.mDTC = dtc;
                    bundle.mFrameInfo = new DTC.FrameInfo();
                    if (bundle.mTalk != 0) {
                        bundle.mSendFrameInfo = new DTC.FrameInfo();
                        bundle.mSendFrameInfo.mFrameType = 2;
                    }

                } else if (ret == 4001) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - bundle.mLastStatusTimeStampMills > bundle.mDTCConnectTimeOutMills) {
                        throw new TimeoutException("data channel connect timeout!");
                    }
                }
                break;
            }
            case VAHelper.STEP_DTC_ESTABLISHED:
            case VAHelper.STEP_KEY_REND_BEGIN: {
                ret = doReadVod(bundle);
                break;
            }
        }
        return ret;
    }

    /**
     * Sends a playback command for the stored file, addressed to resource type "ST" with the
     * file's source puid and index. Throws NullPointerException on a bundle without a stored file.
     */
    public static int playCMD(VABundle bundle, String cmd) throws InterruptedException, ParserConfigurationException, SAXException, IOException, TimeoutException {
        TSChannel channel = bundle.mChannel;
        ResInfo pu = new ResInfo(bundle.mSfi.mSrcPuid, "ST", bundle.mSfi.mSrcResIdx);

        return MCHelper.setPlayCMD(channel, bundle.mSfi.mID, cmd, pu);
    }

    /**
     * Stops reading (nextStep only runs the DTC) and makes the hardware decoder drop outputs
     * instead of rendering them.
     */
    public static void pause(VABundle bundle) {
        bundle.mPaused = true;
    }

    public static void resume(VABundle bundle) {
        bundle.mPaused = false;
    }

    /**
     * 0 and 1.0 leave video pacing unchanged; any other value divides the sleeps and mutes audio
     * playback.
     */
    public static void setSpeed(VABundle bundle, float speed) {
        bundle.mSpeed = speed;
    }

    public static float getSpeed(VABundle bundle) {
        return bundle.mSpeed;
    }


    /**
     * 发送语音数据并接收数据
     *
     * @param
     */

    private static int doReadWrite(VABundle bundle) throws InterruptedException, IOException {
        int code = doWrite(bundle);
        switch (code) {
            case 0:
            case 4001: {
                return doRead(bundle);
            }
            default: {
                return code;
            }
        }
    }

    /**
     * While mLastCallbackMillis is nonzero, calls within 800 ms of it return early. The first call
     * records the timestamp offset and the baseline without notifying; later calls notify only
     * when the UTC value changes, so timestamps 100, 100, 101 give one callback, at 101. The start
     * time is the file's begin plus offset, or the first frame's UTC when bTime is set.
     */
    private static void doCallback(OnProgressChangedListener listener, long timestampUTC, VABundle bundle) {
        {
            if (bundle.mLastCallbackMillis != 0) {
                if ((System.currentTimeMillis() - bundle.mLastCallbackMillis) < 800) {
                    return;
                }
                bundle.mLastCallbackMillis = System.currentTimeMillis();
            }

        }

        StoredFileInfo recordFile = bundle.mSfi;
        long startTime = recordFile != null ? recordFile.mBeginUTCSecond + recordFile.mOffset : 0;
        if (recordFile != null && recordFile.bTime) {
            startTime = bundle.mFirstFrameUTCSeconds;
        }
        if (bundle.mLastProgressChange == -1) {
            bundle.mTimeStampOffset = timestampUTC - startTime;
        }
        if (bundle.mLastProgressChange == -1) {
            bundle.mLastProgressChange = timestampUTC;
        }
        if (timestampUTC != bundle.mLastProgressChange) {
            bundle.mLastProgressChange = timestampUTC;
            listener.onProgressChanged(startTime, timestampUTC, recordFile != null ? recordFile.mEndUTCSecond - recordFile.mBeginUTCSecond : -1, false);
        }
    }

    /**
     * Reads and records one stored-file frame without decoding video. One 1,000,000-byte buffer
     * stays at the head of the pool, found with peek and reused each call; a larger reallocation
     * replaces the pool's content. Returns -5007 when usable memory is at or below 1,000,000 bytes
     * or a frame cannot be allocated.
     */
    private static int doReadVod(VABundle bundle) throws InterruptedException, IOException {

        final Runtime rt = Runtime.getRuntime();
        final long max = rt.maxMemory();
        final long total = rt.totalMemory();
        final long free = rt.freeMemory();
        final long usable = max - (total - free);
        if (usable <= 1000000) {
            return -5007;
        }
        //read
        final DTC dtc = bundle.mDTC;
        ByteBuffer bb = (ByteBuffer) bundle.mFrameCache.peek();
        if (bb == null) {
            bb = ByteBuffer.allocate(1000000);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bundle.mFrameCache.offer(bb);
        } else {
            bb.clear();
        }
        while (!Thread.interrupted()) {
            int result = dtc.recvFrame(bb, bundle.mFrameInfo);
            if (result == 4002) {
                //缓冲区不足，按需重新分配
                Timber.w(String.format("the buffer size : %d is too small! need:%d", bb.capacity(), bundle.mFrameInfo.mFrameLen));
                if (bundle.mFrameInfo.mFrameLen <= 0 || bundle.mFrameInfo.mFrameLen > usable) {
                    Timber.e(String.format("frame length %d can not be allocated", bundle.mFrameInfo.mFrameLen));
                    return -5007;
                }
                try {
                    bb = ByteBuffer.allocate(bundle.mFrameInfo.mFrameLen);
                    System.gc();
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                    Timber.e(ex);
                    return -5007;
                }
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bundle.mFrameCache.clear();
                bundle.mFrameCache.offer(bb);
                continue;
            }
            try {
                switch (result) {
                    case 0: {
                        // Only video frames move the state and progress; the first key frame sets
                        // the file's first-frame stamp that progress is measured from.
                        if (bundle.mFrameInfo.mFrameType == 1) {
                            if (bundle.mState == STEP_DTC_ESTABLISHED) {
                                bundle.mVideoWidth=bundle.mFrameInfo.mVideoWidth;
                                bundle.mVideoHeight=bundle.mFrameInfo.mVideoHeight;
                            }
                            if (bundle.mFrameInfo.mKeyFrame == 1 || bundle.mState == STEP_KEY_REND_BEGIN) {
                                if (bundle.mState == STEP_DTC_ESTABLISHED) {
                                    bundle.mSfi.mFirstFrameStamp = bundle.mFrameInfo.mTimestampMillis;
                                    bundle.mState++;
                                    bundle.mLastStatusTimeStampMills = SystemClock.elapsedRealtime();
                                }
                                // Whole seconds since the first frame, for example first 5000 ms
                                // and current 65000 ms give 60.
                                bundle.mSfi.mProgress = (int) ((bundle.mFrameInfo.mTimestampMillis - bundle.mSfi.mFirstFrameStamp) / 1000);
                                Timber.d(String.format("download sfi.progress:%d, begin:%d, end:%d", bundle.mSfi.mProgress, bundle.mSfi.mBeginUTCSecond + bundle.mSfi.mOffset, bundle.mSfi.mEndUTCSecond));
                            } else {
                                Timber.w("video key frame has not gotten yet!!");
                            }
                        }
                        break;
                    }

                    // Only sets the end flag here; there is no decoder thread to wait for.
                    case 4003: {
                        Timber.i("DTC recvd end, block util video thread play done.");
                        bundle.mEndFlagReceived = true;
                        break;
                    }
                    case 4001: {
                        break;
                    }
                    default: {
                        Timber.i(String.format("DTC recv result : %d", result));
                        break;
                    }
                }
            } finally {
                if (result == 0) {
                    if (bundle.mCurrentFrameNO != -1 && (bundle.mFrameInfo.mFrameNO != (bundle.mCurrentFrameNO + 1)) && (bundle.mFrameInfo.mFrameNO != 0)) {
                        Timber.i(String.format("frame (%d) is not continues(%d-%d), maybe lost frame(s),last frame KEY FLAG is %d", bundle.mFrameInfo.mFrameType, bundle.mCurrentFrameNO, bundle.mFrameInfo.mFrameNO, bundle.mFrameInfo.mKeyFrame));

                    }
                    bundle.mCurrentFrameNO = bundle.mFrameInfo.mFrameNO;
                    switch (bundle.mFrameInfo.mFrameType) {
                        case 1: {
                            synchronized (bundle) {
                                if (bundle.mMp4 != null) {
                                    bundle.mMp4.pumpVideoFrame(bb.array(), 0, bundle.mFrameInfo.mFrameLen, bundle.mFrameInfo.mTimestampMillis);
                                }
                            }
                            break;
                        }
                        case 2: {
                            synchronized (bundle) {
                                if (bundle.mMp4 != null) {
                                    //音频数据存到mp4必须是PCM
                                    if (bundle.mAudioDecoder == null) {
                                        bundle.mAudioDecoder = new TSAudioDecoder();
                                        bundle.mAudioDecoder.create();
                                    }
                                    if (bundle.mTmpShortBuffer == null) {
                                        bundle.mTmpShortBuffer = new short[2048];
                                    }
                                    if (bundle.mTmpByteBuffer == null) {
                                        bundle.mTmpByteBuffer = ByteBuffer.allocate(4096);
                                        bundle.mTmpByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    }

                                    // Capacity 2048 samples in, decoded count out; the 12-byte
                                    // header is skipped and the rest decoded.
                                    int[] refLen = new int[]{2048};
                                    int ret = bundle.mAudioDecoder.decode(bb.array(), 12, bundle.mFrameInfo.mFrameLen - 12, bundle.mTmpShortBuffer, 0, refLen);
                                    if (ret == 0) {
                                        // The byte buffer's position is never moved, so each
                                        // asShortBuffer view starts at index 0 and overwrites the
                                        // previous frame's PCM.
                                        bundle.mTmpByteBuffer.asShortBuffer().put(bundle.mTmpShortBuffer, 0, refLen[0]);
                                        bundle.mMp4.setPCMFormat(8000, 1);
                                        bundle.mMp4.pumpPCMFrame(bundle.mTmpByteBuffer.array(), refLen[0] * 2, bundle.mFrameInfo.mTimestampMillis);
                                    }
                                }

                            }

                            break;
                        }

                    }
                }
            }
            return result;
        }
        throw new InterruptedException();
    }


    /**
     * 初始化解码器，以h264或h265初始化
     *
     * @param bundle
     * @param frame
     * @param surface 若为null表示只采集数据
     * @throws IOException 可能编解码器无法初始化
     */
    private static MediaCodec initCodec(VABundle bundle, Frame frame, Surface surface) throws IOException {
        MediaCodec codec = null;
        try {
            MediaFormat mf = null;
            int videoSizeWidth = bundle.mVideoWidth;
            int videoSizeHeight = bundle.mVideoHeight;
            boolean pushBlankBuffersOnStop = bundle.mPushBlankBuffersOnStop;
            {
                mf = new MediaFormat();
                mf.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
                mf.setInteger(MediaFormat.KEY_WIDTH, videoSizeWidth);
                mf.setInteger(MediaFormat.KEY_HEIGHT, videoSizeHeight);
                mf.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, pushBlankBuffersOnStop ? 1 : 0);
                if (bundle.mIsH265) {
                    byte[] hevc = getvps_sps_pps(frame.data, frame.offset, frame.offset + Math.min(frame.length, 200));
                    if (hevc == null) {
                        throw new IOException("parse vps sps pps error...switch to swcodec");
                    }
                    ByteBuffer buffer = ByteBuffer.allocate(hevc.length);
                    buffer.put(hevc);
                    // put advanced the position; clear resets it to 0 so the codec reads the
                    // parameter sets from the start.
                    buffer.clear();
                    mf.setByteBuffer("csd-0", buffer);

                    mf.setString(MediaFormat.KEY_MIME, MIME_TYPE_HEVC);
                    if (!TextUtils.isEmpty(bundle.mCodecName)) {
                        codec = MediaCodec.createByCodecName(bundle.mCodecName);
                        Timber.i("createByCodecName:%s", bundle.mCodecName);
                    } else {
                        codec = MediaCodec.createDecoderByType(MIME_TYPE_HEVC);
                        Timber.i("createDecoderByType:%s", MIME_TYPE_HEVC);
                    }

                } else {
                    // One 128-byte scratch array serves both searches; getXPS writes the output
                    // length into preSPSLen[0], so it is reset to the capacity before the PPS
                    // search.
                    byte[] preSPS = new byte[128];
                    int[] preSPSLen = new int[]{128};
                    //H.264 SPS(7)
                    boolean hasCurSPS = VAHelper.getXPS(frame.data, frame.offset, frame.offset + frame.length, preSPS, preSPSLen, 7) == 0;
                    if (hasCurSPS) {
                        ByteBuffer buffer = ByteBuffer.allocate(preSPSLen[0]);
                        buffer.put(preSPS, 0, preSPSLen[0]);
                        buffer.clear();
                        mf.setByteBuffer("csd-0", buffer);
                    }

                    preSPSLen[0] = 128;
                    //H.264 PPS(8)
                    hasCurSPS = VAHelper.getXPS(frame.data, frame.offset, frame.offset + frame.length, preSPS, preSPSLen, 8) == 0;
                    if (hasCurSPS) {
                        ByteBuffer buffer = ByteBuffer.allocate(preSPSLen[0]);
                        buffer.put(preSPS, 0, preSPSLen[0]);
                        buffer.clear();
                        mf.setByteBuffer("csd-1", buffer);

                    }

                    mf.setString(MediaFormat.KEY_MIME, MIME_TYPE_AVC);
                    if (!TextUtils.isEmpty(bundle.mCodecName)) {
                        codec = MediaCodec.createByCodecName(bundle.mCodecName);
                        Timber.i("createByCodecName:%s", bundle.mCodecName);
                    } else {
                        codec = MediaCodec.createDecoderByType(MIME_TYPE_AVC);
                        Timber.i("createDecoderByType:%s", MIME_TYPE_AVC);
                    }


                }
            }
            {
                Timber.i("config MediaCodec:%s", String.valueOf(mf));
                // A null surface configures the decoder without display output.
                codec.configure(mf, surface, null, 0);
                Timber.i("setVideoScalingMode:VIDEO_SCALING_MODE_SCALE_TO_FIT");
                codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            }
            Timber.i("start:MediaCodec Begin");
            codec.start();
            Timber.i("start:MediaCodec Done");
        } catch (Exception ex) {
            Timber.e(ex);
            ex.printStackTrace();
            if (codec != null) {
                try {
                    Timber.i("release:MediaCodec Begin");
                    codec.release();
                    Timber.i("release:MediaCodec Done");
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }
            }

            throw new IOException(ex.getMessage());

        } finally {
            // getName and getCodecInfo need API 18 or later.
            if (codec != null && Build.VERSION.SDK_INT >= 18) {
                Timber.i(String.format("codec name:%s,info:%s", codec.getName(), codec.getCodecInfo()));
            }
        }


        return codec;
    }

    /**
     * 发送数据
     *
     * @param
     */

    private static int doWrite(VABundle bundle) throws InterruptedException {
        final DTC dtc = bundle.mDTC;


        if (bundle.mPostEmptyPackage) {
            bundle.mPostEmptyPackage = false;

            while (true) {
                int ret = dtc.sendEmptyFrame();
                switch (ret) {
                    case 4001: {
                        Thread.sleep(10);
                        break;
                    }
                    default: {
                        return ret;
                    }

                }
            }
        } else {
            //发送语音数据
            ByteBuffer frame = bundle.mSendQueue.peek();
            if (frame == null) {
                int ret = dtc.run();
                return ret;
            }


            // Incremented on every attempt, so a retried frame goes out with a new number.
            bundle.mSendFrameInfo.mFrameNO++;
            int ret;
            if (bundle.mSendFrameInfo.mFrameType == 2) {

                // With sending off (flag 0 or 2) audio frames are treated as sent, so they leave
                // the queue and return to the pool unsent.
                if (bundle.mAudioEnableFlag == 1 || bundle.mAudioEnableFlag > 2) {
                    ret = dtc.sendFrame(frame, bundle.mSendFrameInfo);
                } else {

                    ret = 0;
                }
            } else {
                ret = dtc.sendFrame(frame, bundle.mSendFrameInfo);
            }


            // Only a successful send removes the frame and returns its buffer to the pool.
            if (ret == 0) {
                bundle.mSendQueue.poll();
                bundle.mFrameCache.offer(frame);
            }


            return ret;

        }
    }


    /**
     * Captures the TextureView on the main thread and blocks this thread until it is done, then
     * saves the JPEG and clears mSnapPath. An interrupt abandons the snapshot, and a render that is
     * not a TextureView clears mSnapPath without a picture.
     */
    private static void hwSnapshot(ByteBuffer bb, VABundle bundle) {
        final String path = bundle.mSnapPath;
        if (path == null) {
            return;
        }
        if (bundle.mRender1 == null) {
            return;
        }
        // The bitmap uses the current video size; any other render type leaves it null.
        Bitmap bitmap = null;
        if (bundle.mRender1 instanceof TextureView) {
            final TextureView tv = (TextureView) bundle.mRender1;

            try {
                final Bitmap fbitmap = Bitmap.createBitmap(bundle.mVideoWidth, bundle.mVideoHeight, Bitmap.Config.ARGB_8888);
                bitmap = fbitmap;
                // The capture runs on the main looper while this decoder thread waits on the
                // bitmap's monitor; the posted runnable notifies under that same monitor, also
                // after a failed capture.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tv.getBitmap(fbitmap);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        synchronized (fbitmap) {
                            fbitmap.notify();
                        }
                    }
                });
                synchronized (bitmap) {
                    try {
                        bitmap.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        bundle.mSnapPath = null;
                        return;
                    }

                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                return;
            }
        }

        if (bitmap == null) {
            bundle.mSnapPath = null;
            return;
        }


        // A capture that threw IllegalStateException on the main thread still reaches here and
        // saves whatever the bitmap holds.
        saveBitmapInFile(bundle, path, bitmap);
        bitmap.recycle();
        ResultReceiver rr = bundle.mRR;
        if (rr != null) {
            Bundle b = new Bundle();
            b.putString(EXTRA_PICTURE_PATH, path);
            rr.send(VAHelper.ERRRO_TAKE_PICTURE_DONE, b);
        }

        bundle.mSnapPath = null;
    }

    /**
     * Writes a JPEG at quality 90 and submits the file to the media scanner. The scanner connects
     * once per bundle, scans on connection, and disconnects and clears itself when the scanned
     * path matches. While an earlier connection is still held, a new file is written without a
     * scan.
     */
    private static void saveBitmapInFile(final VABundle bundle, final String path, Bitmap bitmap) {

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            if (bundle.mScanner == null) {
                bundle.mScanner = new MediaScannerConnection(bundle.mContext, new MediaScannerConnection.MediaScannerConnectionClient() {

                    @Override
                    public void onScanCompleted(String scannedPath, Uri url) {
                        if (scannedPath.equals(path)) {
                            bundle.mScanner.disconnect();
                            bundle.mScanner = null;
                        }
                    }

                    @Override
                    public void onMediaScannerConnected() {
                        bundle.mScanner.scanFile(path, null);
                    }
                });
                try {
                    bundle.mScanner.connect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Stores the mode, and for a TSRenderView applies it only when it differs, with the layout
     * pass posted to the main looper.
     */
    public static void postNewScallMode(final VABundle bundle, final byte newMode) {
        bundle.mScaleMode = newMode;

        if (bundle.mRender1 instanceof TSRenderView) {
            final TSRenderView tv = (TSRenderView) bundle.mRender1;
            if (tv == null) {
                return;
            }
            if (tv.getScaleMode() != newMode) {
                tv.setScaleMode(bundle.mScaleMode);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        tv.requestLayout();
                    }
                });

            }
        }

    }


    public static byte getState(VABundle bundle) {
        return bundle.mState;
    }

    /**
     * Like doCallback, but reports the timestamp minus the first-call offset, so progress starts
     * at the start time. Example: first UTC 1000 with start 900 gives offset 100, and a later 1005
     * is reported as 905.
     */
    private static void doCallback2(OnProgressChangedListener listener, long timestampUTC, VABundle bundle) {
        if (bundle.mLastCallbackMillis != 0) {
            if ((System.currentTimeMillis() - bundle.mLastCallbackMillis) < 800) {
                return;
            }
            bundle.mLastCallbackMillis = System.currentTimeMillis();

        }

        StoredFileInfo recordFile = bundle.mSfi;
        long startTime = recordFile != null ? recordFile.mBeginUTCSecond + recordFile.mOffset : 0;
        if (recordFile != null && recordFile.bTime) {
            startTime = bundle.mFirstFrameUTCSeconds;

        }
        if (bundle.mLastProgressChange == -1) {
            bundle.mTimeStampOffset = timestampUTC - startTime;
        }
        /**
         * 对时间戳进行补偿
         *
         */
        timestampUTC = (timestampUTC - bundle.mTimeStampOffset);
        if (bundle.mLastProgressChange == -1) {
            bundle.mLastProgressChange = timestampUTC;
        }
        if (timestampUTC != bundle.mLastProgressChange) {
            bundle.mLastProgressChange = timestampUTC;
            listener.onProgressChanged(startTime, timestampUTC, recordFile != null ? recordFile.mEndUTCSecond - recordFile.mBeginUTCSecond : -1, false);
        }
    }

    /**
     * Reads the first four bytes as a little-endian signed int, so bytes 01 00 00 00 give 1;
     * arrays shorter than four bytes throw.
     */
    private static long getUTC(byte[] data) {
        final ByteBuffer bb =ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(data,0,4);
        bb.flip();
        return bb.getInt();
    }

    /**
     * Builds and registers the producer without starting it. The audio body records 8 kHz mono
     * 16-bit PCM, encodes it with the format named by the first supported decoder, prefixes a
     * 12-byte header and queues it for doWrite. Any other type gets a Thread with no body.
     */
    private static Thread createProducer(final VABundle bundle, int type) {
        Thread thread;
        if (type == THREAD_TYPE_PRODUCER_AUDIO) {
            thread = new Thread("AUDIO_PRODUCER") {

                @Override
                public void run() {
                    int bufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    AudioRecord audioRecord = null;
                    TSAudioEncoder codec = null;
                    ArrayList<String> supportedDecoders = bundle.mSupportedAudioDecoders;
                    if (supportedDecoders == null || supportedDecoders.isEmpty()) {
                        ResultReceiver rr = bundle.mRR;
                        if (rr != null) {
                            rr.send(VAHelper.ERROR_UNKONW_DECODER, null);
                        }
                        return;
                    }
                    int audioEncodeAlg;
                    int sampleCount;
                    // Sample counts per frame at 8000 Hz: 480 samples is 60 ms and 80 samples is
                    // 10 ms. An unknown name is reported as ERROR_UNKONW_DECODER and the thread
                    // ends.
                    String encodeKey = supportedDecoders.get(0);
                    if ("ADPCM".equals(encodeKey)) {
                        audioEncodeAlg = VAHelper.AUDIO_FRAMEALG_ADPCM;
                        sampleCount = 480;
                    } else if ("ADPCM10".equals(encodeKey)) {
                        audioEncodeAlg = VAHelper.AUDIO_FRAMEALG_ADPCM;
                        sampleCount = 80;
                    } else if ("G711A".equals(encodeKey)) {
                        audioEncodeAlg = VAHelper.AUDIO_FRAMEALG_G711A;
                        sampleCount = 480;
                    } else if ("G711A10".equals(encodeKey)) {
                        //10ms
                        audioEncodeAlg = VAHelper.AUDIO_FRAMEALG_G711A;
                        sampleCount = 80;
                    } else if ("G711U".equals(encodeKey)) {
                        audioEncodeAlg = VAHelper.AUDIO_FRAMEALG_G711U;
                        sampleCount = 480;
                    } else if ("G711U10".equals(encodeKey)) {
                        audioEncodeAlg = VAHelper.AUDIO_FRAMEALG_G711U;
                        sampleCount = 80;
                    } else if ("PCM".equals(encodeKey)) {
                        audioEncodeAlg = VAHelper.AUDIO_FRAMEALG_PCM;
                        sampleCount = 480;
                    } else {

                        //switch none
                        ResultReceiver rr = bundle.mRR;
                        if (rr != null) {
                            rr.send(VAHelper.ERROR_UNKONW_DECODER, null);
                        }
                        return;
                    }
                    bundle.mAudioEncFlag = (byte) audioEncodeAlg;

                    int audioSource = MediaRecorder.AudioSource.DEFAULT;
                    if (Build.VERSION.SDK_INT >= 11) {
                        audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                    }
                    // Twice the platform minimum, but at least one frame of samples in bytes.
                    // Example: a 640-byte minimum becomes 1280, and 480 samples need 960, so 1280
                    // is kept.
                    bufSize = bufSize * 2;
                    int savePCMBufSize = sampleCount * 2;//16BIT
                    if (bufSize < savePCMBufSize) {
                        bufSize = savePCMBufSize;
                    }
                    try {

                        audioRecord = new AudioRecord(audioSource, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
                        audioRecord.startRecording();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ResultReceiver rr = bundle.mRR;
                        if (rr != null) {
                            rr.send(VAHelper.ERROR_START_RECORDING, null);
                        }
                        if (audioRecord != null) {
                            try {
                                audioRecord.stop();
                                audioRecord.release();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }
                    try {


                        codec = new TSAudioEncoder();

                        codec.create(audioEncodeAlg);
                        short[] pcmBuf = new short[sampleCount];

                        //引用传参
                        int[] outStoredLen = {0};
                        ResultReceiver rr = bundle.mRR;
                        if (rr != null) {
                            rr.send(VAHelper.ERROR_AUDIO_INIT_SUCCESS, null);
                        }
                        loop:
                        while (shouldConsumerContinue(bundle)) {

                            int size = 0;
                            // Fills pcmBuf completely, since read may return fewer samples than
                            // asked; a negative result ends the outer loop.
                            while (size != pcmBuf.length && VAHelper.shouldConsumerContinue(bundle)) {
                                final int res = audioRecord.read(pcmBuf, size, pcmBuf.length - size);
                                if (res >= 0) {
                                    size += res;
                                } else {
                                    break loop;
                                }
                            }

                            VAHelper.save2file(pcmBuf);
                            // Recording continues while sending is off; frames are only built when
                            // the flag is 1 or above 2.
                            if (bundle.mAudioEnableFlag == 1 || bundle.mAudioEnableFlag > 2) {
                                long timeStamp = SystemClock.elapsedRealtime();
                                ByteBuffer bb = bundle.mFrameCache.poll();
                                if (bb == null) {
                                    try {
                                        bb = ByteBuffer.allocate(1024*2);
                                    } catch (OutOfMemoryError ex) {
                                        ex.printStackTrace();
                                        Timber.e(ex);
                                        break loop;
                                    }
                                    bb.order(ByteOrder.LITTLE_ENDIAN);
                                } else {
                                    bb.clear();
                                }
                                //预留帧头
                                bb.position(12);
                                // Encoding starts after 12 reserved header bytes, with the space
                                // left as the output capacity.
                                outStoredLen[0] = bb.remaining();
                                int encRes = codec.encode(pcmBuf, 0, pcmBuf.length, bb.array(), 12, outStoredLen);


                                if (encRes == 0) {
                                    SL.i(TAG, "encoded audio buffer len:%d", outStoredLen[0]);
                                    //帧头：UTC秒、时间戳、帧类型及保留字段

                                    bb.limit(bb.position() + outStoredLen[0]);
                                    // The limit is set to 12 plus the encoded length, then the
                                    // header is filled from index 0: UTC seconds, elapsedRealtime
                                    // milliseconds truncated to int, two single bytes and a zero
                                    // short, 12 bytes in all.
                                    bb.position(0);
                                    int now = (int) (System.currentTimeMillis() / 1000);
                                    bb.putInt(now);//
                                    bb.putInt((int) timeStamp);//
                                    bb.put((byte) 0x01);
                                    bb.put((byte) 0x00);
                                    bb.putShort((short) 0);
                                    bb.position(0);


                                } else {
                                    Timber.e("encoder error ,error code = " + encRes);
                                    // A frame the encoder rejects is skipped and recording
                                    // continues with the next one.
                                    continue;
                                }
                                if (bundle.mAudioEnableFlag == 1 || bundle.mAudioEnableFlag > 2) {
                                    // offer drops the frame when ten are already waiting, so a
                                    // slow sender loses audio rather than blocking capture.
                                    bundle.mSendQueue.offer(bb);
                                }
                            }
                        }
                        codec.close();

                    } finally {
                        // The recorder is stopped and released on every exit after it started.
                        try {
                            audioRecord.stop();
                            audioRecord.release();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    Timber.i(String.format("thread : %s quit.", getName()));
                }

            };
        } else {
            //video
            thread = new Thread("VIDEO_PRODUCER");
        }
        synchronized (bundle.mThreads) {
            bundle.mThreads.put(type, thread);
        }
        return thread;

    }


    /**
     * 检查是否支持视频解码
     *
     * @return
     */
    public static boolean isMediaCodecAvailable(VABundle vaBundle) {
        try {
            //check media codec exists here
            Class.forName("android.media.MediaCodec");

            if (!vaBundle.mIsH265) {
                return vaBundle.mHWDecode;
            }

            if (!vaBundle.mHWDecode) {
                return false;
            }
            if (Build.VERSION.SDK_INT < 16) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= 21) {
                MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                MediaCodecInfo[] mcis = mcl.getCodecInfos();
                for (MediaCodecInfo mci : mcis) {
                    if (mci.isEncoder()) {
                        continue;
                    }
                    List<String> types = Arrays.asList(mci.getSupportedTypes());
                    Timber.d(String.format("decoder %s support:%s", mci.getName(), types));
                    if (types.contains(MIME_TYPE_HEVC)) {
                        return true;
                    }
                }
            } else {
                int count = MediaCodecList.getCodecCount();
                for (int i = 0; i < count; i++) {
                    MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
                    if (mci.isEncoder()) {
                        continue;
                    }
                    List<String> types = Arrays.asList(mci.getSupportedTypes());
                    Timber.d(String.format("decoder %s support:%s", mci.getName(), types));
                    if (types.contains(MIME_TYPE_HEVC)) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    private static void save2file(short[] pcmBuf) {
    }

    private static void save2file(byte[] encData, int offset, int length) {
    }




    //请求关键帧
    private static void requestIFrame(TSChannel channel, ResInfo pu, int stream) {
        try {
            MCHelper.requestNoResp(MCHelper.generateCommonCTLRoot(channel, "C_IV_StartKeyFrame", pu, stream), (byte) 201, pu.getPuid(), channel);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }


    /**
     * Scales a sleep by e^((target - lag) / 1e6). A decoder behind the target sleeps less: 40000
     * us with lag 600000 and target 100000 gives exp(-0.5) = 0.6065 and 24261 us. A decoder ahead
     * sleeps more: lag 0 gives exp(0.1) = 1.1052 and 44207 us.
     */
    private static final long fixSleepTime(long now, long lastTimeStamp, long defaultDelay) {
        double factor;
        try {
            factor = Math.exp((defaultDelay - lastTimeStamp) / 1E06);
        } catch (Throwable thr) {
            Timber.d(String.format("fixSleepTime:%d,%d,%d->%d", now, lastTimeStamp, defaultDelay, 0L));
            throw thr;
        }
        long fixed = (long) (now * factor + 0.5);
        Timber.d(String.format("fixSleepTime:%d,%d,%d->%d", now, lastTimeStamp, defaultDelay, fixed));
        return fixed;
    }

    /**
     * Copies the first H.264 NAL of the given type (low 4 bits of the header byte) from its 00 00
     * 01 start code up to the next 00 00 00 or 00 00 01, after one leading zero byte. Returns 0, -1 if not
     * found, -2 if no end is found, -3 if outbuf is too small; outbufLen is capacity in and length
     * out.
     */
    private static int getXPS(byte[] data, int offset, int end, byte[] outbuf, int[] outbufLen, int type) {
        int lastPreIndex = -1;
        // The scan stops four bytes before end so data[i + 3] stays in range.
        for (int i = offset, imax = end - 4; i < imax; i++) {
            if (data[i] == 0x0 && data[i + 1] == 0x0 && 0x1 == data[i + 2]) {
                if (type == (data[i + 3] & 0x0f)) {
                    lastPreIndex = i;
                    break;
                }
            }
        }
        if (-1 == lastPreIndex) {
            return -1;
        }

        int curIndex = -1;
        // The end search starts after the start code and header byte, so the NAL's own start code
        // is not found again.
        for (int i = lastPreIndex + 4, imax = end - 4; i < imax; i++) {
            if (data[i] == 0x0 && data[i + 1] == 0x0 && (data[i + 2] == 0x0 || data[i + 2] == 0x1)) {
                curIndex = i;
                break;
            }
        }

        if (-1 == curIndex) {
            return -2;
        }

        // The copy spans from the start code to the next start code; the extra leading zero makes
        // a 4-byte start code, for example a NAL from index 10 to 30 gives 20 bytes plus one, 21
        // in all.
        int storageLen = curIndex - lastPreIndex;
        int headLen = 1;
        if ((storageLen + headLen) > outbufLen[0]) {

            return -3;
        }
        outbuf[0] = 0;

        System.arraycopy(data, lastPreIndex, outbuf, headLen, storageLen);
        outbufLen[0] = storageLen + headLen;
        return 0;
    }


    /**
     * 取VPS、SPS、PPS
     * @param data
     * @param offset
     * @param end
     * @return
     */

    private static byte[] getvps_sps_pps(byte[] data, int offset, int end) {
        int start[] = {-1, -1, -1};
        if (start[0] == -1) {
            for (int i = offset; i < end - 4; i++) {
                if (data[i] == 0x0 && data[i + 1] == 0x0 && 0x1 == data[i + 2]) {
                    if (NAL_VPS == ((data[i + 3] >> 1) & 0x3f)) {
                        //fix pre0
                        if (0x0 == data[i - 1]) {
                            start[0] = i - 1;
                        } else {
                            start[0] = i;
                        }
                        break;
                    }
                }
            }
        }

        if (start[1] == -1) {
            for (int i = start[0]; i < end - 4; i++) {
                if (data[i] == 0x0 && data[i + 1] == 0x0 && 0x1 == data[i + 2]) {
                    if (NAL_SPS == ((data[i + 3] >> 1) & 0x3f)) {
                        //fix pre0
                        if (0x0 == data[i - 1]) {
                            start[1] = i - 1;
                        } else {
                            start[1] = i;
                        }
                        break;

                    }
                }
            }
        }

        if (start[2] == -1) {
            for (int i = start[1]; i < end - 4; i++) {
                if (data[i] == 0x0 && data[i + 1] == 0x0 && 0x1 == data[i + 2]) {
                    if (NAL_PPS == ((data[i + 3] >> 1) & 0x3f)) {
                        //fix pre0
                        if (0x0 == data[i - 1]) {
                            start[2] = i - 1;
                        } else {
                            start[2] = i;
                        }
                        break;

                    }
                }
            }
        }

        byte[] ret = null;


        if (start[0] == -1 || start[1] == -1 || start[2] == -1) {
            return ret;
        }
        int packLen = -1;
        // Starts past the PPS's own start code so the end search finds the following NAL.
        for (int i = start[2] + 3; i < end - 4; i++) {
            if (data[i] == 0x0 && data[i + 1] == 0x0 && 0x1 == data[i + 2]) {
                //fix pre0
                if (0x0 == data[i - 1]) {
                    packLen = (i - 1) - start[0];
                    break;
                }
                packLen = i - start[0];
                break;
            }
        }

        if (packLen != -1) {

            if (packLen >= 0) {
                ret = new byte[packLen];
                System.arraycopy(data, start[0], ret, 0, packLen);
            }
        }
        return ret;
    }


    /**
     * Compares the byte at absolute index 28 (12 + 16) with 0x06 or 0x07; the absolute get leaves
     * the buffer's position unchanged.
     */
    private static boolean isH265(ByteBuffer byteBuffer) {
        byte sencondByte = byteBuffer.get(12 + 16);
        return sencondByte == 0x06 || sencondByte == 0x07;

    }

    /**
     * Same test as the ByteBuffer form, on index 28 of the backing array.
     */
    private static boolean isH265(byte[] src) {
        byte sencondByte = src[12 + 16];
        return sencondByte == 0x06 || sencondByte == 0x07;

    }

}
