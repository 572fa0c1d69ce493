/*
 * Plays one live or recorded video stream through VAHelper on a dedicated thread, rendering into a
 * SurfaceView, a TextureView or no view. TSPlayer is its own LifecycleOwner. View callbacks move
 * its registry to STARTED or back to STOPPED, and observers added in start() turn ON_START into
 * doPlay and ON_STOP into doStopPlay, so playback follows the render target's availability. The
 * playback thread opens a VAHelper session and pumps nextStep until a stop, an end or an error. It
 * then reopens the session after a pause until mPlaying is cleared. The session is published in
 * mBundle under the player's monitor, so the synchronized record, snapshot and audio methods
 * either act on an open session or do nothing.
 */
package com.melraro.va.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.OnLifecycleEvent;

import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.va.StreamParam;
import com.melraro.va.TSDataCallback;
import com.melraro.va.VAHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * Its lifecycle tracks whether a render target exists, not an Activity's. Within this class only
 * the constructor and the view callbacks fire its events.
 */
public class TSPlayer implements LifecycleOwner {

    /**
     * Starts in INITIALIZED. The constructor moves it to CREATED and, when a render target is
     * ready, on to STARTED.
     */
    final LifecycleRegistry registry = new LifecycleRegistry(this);
    /**
     * The constructor always replaces this initializer with the builder's value, which is 0 unless
     * setDelayMillis is called. doPlay passes it multiplied by 1000 as video-fixed-time, so 100
     * becomes 100000.
     */
    private int delayMillis = 100;
    /**
     * Weak references, so the player does not keep the views alive. When both views are set, the
     * SurfaceView is used and the TextureView is ignored.
     */
    final WeakReference<SurfaceView> surfaceViewRef;
    final WeakReference<TextureView> textureViewRef;
    final String puid;
    final int idx;
    final TSChannel channel;
    /**
     * When non-null, doPlay opens a session on this stored file instead of the live puid/idx
     * source, and attaches mOnProgressChangedListener to it.
     */
    final StoredFileInfo storeFile;
    final boolean softwareCodec;
    final Lifecycle lc;
    final boolean pushBlackBuffersOnStop;
    /**
     * Sent to VAHelper as start-stream-transport-mode: 1 when true, 0 when false.
     */
    final boolean transportModeUDP;
    private final boolean transportStream;
    private int streamId;
    /**
     * Receives the replay end and no-file codes, 13 when the camera is offline, and
     * ERRRO_TAKE_PICTURE_DONE with the picture path. It is also handed to VAHelper inside the
     * stream parameters.
     */
    private final ResultReceiver mVideoResultReceiver;

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }


    /**
     * Asked before every session start, so each attempt gets a fresh token, address and port.
     */
    private final SetStreamInfoCallback callback;

    /**
     * Returning null from onSetStreamInfo makes that attempt throw, and the attempt is retried
     * after one second.
     */
    public interface SetStreamInfoCallback {
        MCHelper.StreamInfo onSetStreamInfo();
    }

    /**
     * Copies the builder's settings and moves the registry to CREATED. It goes on to STARTED only
     * if a render target is usable now: a valid Surface from the SurfaceView's holder, an
     * available SurfaceTexture, or no view at all, in which case render stays null. Otherwise the
     * state stays CREATED until a view callback installed by start() reports the surface.
     */
    TSPlayer(TSPlayerBuilder builder) {
        surfaceViewRef = builder.surfaceViewRef;
        textureViewRef = builder.textureViewRef;
        puid = builder.puid;
        idx = builder.idx;
        channel = builder.channel;
        storeFile = builder.sfi;
        softwareCodec = builder.softwareCodec;
        lc = builder.lc;
        pushBlackBuffersOnStop = builder.pushBlackBuffersOnStop;
        transportModeUDP = builder.transportModeUDP;
        transportStream = builder.transportStream;
        streamId = builder.stream;
        mVideoResultReceiver = builder.mVideoResultReceiver;
        context = builder.context;
        privatePassword = builder.privatePassword;
        pullMode = builder.pullMode;
        audioEnabled = builder.audioEnable;
        codecName = builder.codecName;
        proxyConfig = builder.proxyConfig;
        delayMillis = builder.delayMillis;
        mOnProgressChangedListener = builder.mOnProgressChangedListener;
        // Fired first, so the registry passes through CREATED before any ON_START below.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        callback = builder.onSetStreamInfoCallback;
        waitingMillisWhenCameraOffline = builder.waitingMillisWhenCameraOffline;
        useAudioFocus = builder.useAudioFocus;
        // A missing tag falls back to a static counter, so untagged players log as 0, 1, 2 and so
        // on.
        tag = builder.tag != null ? builder.tag : String.valueOf(sTags++);
        mTSDataCallback = builder.mTSDataCallback;
        if (surfaceViewRef != null) {
            SurfaceView surfaceView = surfaceViewRef.get();
            final Surface surface = surfaceView.getHolder().getSurface();
            if (surface != null && surface.isValid()) {
                Timber.i(tag + " SurfaceAvailable");
                registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                render = surfaceView.getHolder();
            }
        } else if (textureViewRef != null) {
            final TextureView textureView = textureViewRef.get();
            if (textureView.isAvailable()) {
                Timber.i(tag + " TextureAvailable" + textureView);
                registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                render = textureView.getSurfaceTexture();
            }
        } else {
            // With neither view, the state goes straight to STARTED and the session is opened with
            // a null render target.
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            render = null;
        }
    }

    /**
     * The ON_STOP observer is added first and the ON_START observer last. A LifecycleRegistry
     * brings a new observer up to the current state at once, so if the state is already STARTED,
     * adding the last observer calls doPlay right here. Otherwise doPlay waits for a view callback
     * to fire ON_START.
     */
    public void start() {
        // Throws before any observer or callback is added, so the player is left untouched.
        if (context == null) throw new IllegalStateException("Call TSPlayerBuilder.setContext first!");
        getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            void start() {
                // Runs synchronously inside whatever fires ON_STOP, such as surfaceDestroyed, so
                // that call blocks until the playback thread has exited.
                doStopPlay();
            }
        });

        if (surfaceViewRef != null && surfaceViewRef.get() != null) {
            SurfaceView surfaceView = surfaceViewRef.get();
            surfaceViewCallbackWrapper = new SurfaceHolderCallbackWrapper();
            surfaceView.getHolder().addCallback(surfaceViewCallbackWrapper);
        } else if (textureViewRef != null && textureViewRef.get() != null) {
            // Replaces any listener already set on the TextureView. stop() later clears it only if
            // it is still this wrapper.
            textureViewRef.get().setSurfaceTextureListener(textureCallbackWrapper = new TextureViewCallbackWrapper());
        }

        getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            void start() {
                doPlay();
            }
        });
    }

    /**
     * Clearing mPlaying first makes the playback loop leave its inner and outer loops. The
     * wrappers are removed from the views and dropped.
     */
    public void stop() {
        mPlaying = false;
        SurfaceView surfaceView = surfaceViewRef != null ? surfaceViewRef.get() : null;
        if (surfaceView != null && surfaceViewCallbackWrapper != null) {
            surfaceView.getHolder().removeCallback(surfaceViewCallbackWrapper);
        }
        TextureView textureView = textureViewRef != null ? textureViewRef.get() : null;
        // The identity check keeps stop() from removing a listener set by other code after
        // start().
        if (textureView != null && textureCallbackWrapper != null
                && textureView.getSurfaceTextureListener() == textureCallbackWrapper) {
            textureView.setSurfaceTextureListener(null);
        }
        surfaceViewCallbackWrapper = null;
        textureCallbackWrapper = null;
        // Stops the thread directly, because with the callbacks removed the views can no longer
        // fire ON_STOP.
        doStopPlay();
    }

    private TextureViewCallbackWrapper textureCallbackWrapper;

    /**
     * Interrupting wakes the thread from any of its sleeps. With mPlaying already false the thread
     * leaves its loops, and join() blocks the caller until the thread's finally block has stopped
     * the session and cleared mBundle. mPlayingThread is cleared last so the next ON_START can
     * start a new thread. A second call finds no thread and only logs.
     */
    private void doStopPlay() {
        mPlaying = false;
        Thread playingThread = mPlayingThread;
        if (playingThread != null) {
            Timber.w("Play stop. destroy thread.");
            playingThread.interrupt();
            try {
                playingThread.join();
            } catch (InterruptedException e) {
                // If the caller is interrupted while waiting, the join is abandoned, but the
                // scanner and mPlayingThread are still cleared below.
                e.printStackTrace();
            }
        } else {
            Timber.w("Play not stop. thread already destroyed.");
        }
        MediaScannerConnection scanner = mScanner;
        if (scanner != null) {
            scanner.disconnect();
            mScanner = null;
        }
        mPlayingThread = null;
    }

    /**
     * Set by doPlay after the thread starts and cleared by doStopPlay. While it is non-null,
     * doPlay throws.
     */
    private Thread mPlayingThread;
    private SurfaceHolderCallbackWrapper surfaceViewCallbackWrapper;
    /**
     * Loop condition of the playback thread. It is written by the caller's thread and read by the
     * playback thread.
     */
    private boolean mPlaying;

    /**
     * An available texture sets render and fires ON_START. A destroyed texture fires ON_STOP,
     * which joins the playback thread before render is dropped.
     */
    public final class TextureViewCallbackWrapper implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
            Timber.i(tag + " TextureAvailable" + surfaceTexture);
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            render = surfaceTexture;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);

            Timber.i(tag + "TextureDestroy " + surfaceTexture);
            render = null;

            // Returning true lets the TextureView release the SurfaceTexture itself; by then
            // playback has already stopped.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    }

    /**
     * Same mapping as the texture wrapper, for a SurfaceView: created fires ON_START and destroyed
     * fires ON_STOP.
     */
    public final class SurfaceHolderCallbackWrapper implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Timber.i("%s SurfaceAvailable", tag);
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            render = surfaceHolder;
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Timber.i("%s SurfaceDestroyed", tag);
            // ON_STOP is fired before render is cleared, so the playback thread has exited by the
            // time the reference is dropped.
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            render = null;
        }
    }

    /**
     * A SurfaceHolder, a SurfaceTexture or null, passed to VAHelper.start as is. Which one it
     * holds depends on the view that was configured.
     */
    private Object render;
    private final Context context;
    private final String privatePassword;
    private final boolean pullMode;
    private final boolean audioEnabled;
    private final String codecName;
    private VAHelper.ProxyConfig proxyConfig;
    private VAHelper.OnProgressChangedListener mOnProgressChangedListener;
    private final String tag;

    /**
     * Pause before reopening the session after a -2205 result. Other failed attempts wait one
     * second.
     */
    private final long waitingMillisWhenCameraOffline;
    private final boolean useAudioFocus;

    /**
     * Sets mPlaying to true even when the start is left pending. The thread builds one StreamParam
     * from the settings and reuses it for every attempt. Each attempt refreshes the stream info,
     * opens a session under the monitor, and pumps nextStep while results stay 0. It then stops
     * the session and, unless playback is stopping, waits before the next attempt.
     */
    private void doPlay() {
        mPlaying = true;
        if (mPlayingThread != null) {
            throw new IllegalStateException("Thread already begin, call stop first!");
        }

        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            Timber.w("Play start. create new thread.");
            Thread playingThread = new Thread("REND") {
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                    try {
                        Timber.i("Player[" + tag + "] start.");
                        StreamParam param = new StreamParam();
                        param.setBoolean("push-blank-buffers-on-stop", pushBlackBuffersOnStop);
                        param.setBoolean("forbid-hw-on-video", softwareCodec);
                        // Booleans are sent as integers: UDP gives 1, otherwise 0, and a transport
                        // stream gives stream-type 1.
                        param.setInteger("start-stream-transport-mode", transportModeUDP ? 1 : 0);
                        param.setInteger("stream-type", transportStream ? 1 : 0);
                        param.setInteger("stream-id", streamId);
                        param.setParcelable("result-receiver", mVideoResultReceiver);
                        param.setString("private-password", privatePassword);
                        param.setBoolean("start-stream-pull-mode", pullMode);
                        param.setString("key-codec-name", codecName);
                        param.setParcelable("key-proxy", proxyConfig);
                        param.setInteger("video-fixed-time", delayMillis * 1000);
                        // Audio on is sent as 2, off as 0.
                        param.setInteger("audio-enable", audioEnabled ? 2 : 0);

                        param.setBoolean("audioFocus-enable", useAudioFocus);

                        do {
                            boolean offlined = false;
                            try {
                                // Runs inside the attempt's try block, so an IllegalStateException
                                // for null stream info ends only this attempt.
                                setStreamInfo(param);

                                // Uses the same monitor as the synchronized public methods, so
                                // they cannot touch mBundle until the session has its listener and
                                // callback attached.
                                synchronized (TSPlayer.this) {
                                    if (storeFile != null) {
                                        mBundle = VAHelper.start(context, render, storeFile, channel, param);
                                        VAHelper.setOnProgressChangedListener(mBundle, mOnProgressChangedListener);
                                    } else {
                                        mBundle = VAHelper.start(context, render, puid, "IV", idx, channel, param);
                                    }
                                    if (mBundle != null) {
                                        VAHelper.setTSDataCallBack(mTSDataCallback, mBundle);
                                    }
                                }

                                // When stop clears mPlaying, this loop ends normally, the session
                                // is stopped below, and the do-while exits without sleeping.
                                while (mPlaying) {
                                    int r = VAHelper.nextStep(mBundle);

                                    // nothing ready yet: wait briefly and treat as success
                                    if (r == 4001) {
                                        Thread.sleep(3);
                                        r = 0;
                                    }

                                    // 0 is a normal step. getState is called after each one, and
                                    // its result is not kept.
                                    if (r == 0) {
                                        VAHelper.getState(mBundle);
                                    } else if (r == ERROR_REPLAY_EOF) {
                                        if (mVideoResultReceiver != null) {
                                            mVideoResultReceiver.send(ERROR_REPLAY_EOF, null);
                                        }
                                        return;
                                    } else if (r == ERROR_REPLAY_NO_FILE_IN_CURRENT_TIMEPOINT) {
                                        if (mVideoResultReceiver != null) {
                                            mVideoResultReceiver.send(ERROR_REPLAY_NO_FILE_IN_CURRENT_TIMEPOINT, null);
                                        }
                                        return;
                                    } else if (r == -2205) {
                                        // camera offline: restart after the configured wait
                                        if (mVideoResultReceiver != null) {
                                            // 13 equals ERROR_PLAY_CAMERA_OFFLINE.
                                            mVideoResultReceiver.send(13, null);
                                        }
                                        offlined = true;
                                        break;
                                    } else {
                                        // Any other result ends this attempt, and the session is
                                        // reopened after one second.
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                // Exceptions here, including an interrupt during the 3 ms sleep,
                                // end only this attempt; the outer loop still checks mPlaying.
                                e.printStackTrace();
                            }

                            if (mBundle != null) {
                                VAHelper.stop(mBundle);
                            }

                            // No wait while stopping, so the join in doStopPlay is not held up by
                            // the pause.
                            if (mPlaying) {

                                // With the defaults this is 10000 ms after -2205 and 1000 ms
                                // otherwise. An interrupt here throws to the outer catch and ends
                                // the thread.
                                Thread.sleep(offlined ? waitingMillisWhenCameraOffline : 1000);
                            }

                        } while (mPlaying);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every exit, including the early returns that skip the stop
                        // inside the loop.
                        if (mBundle != null) {
                            VAHelper.stop(mBundle);
                        }
                        // Cleared under the monitor, so the synchronized methods see null instead
                        // of a stopped session.
                        synchronized (TSPlayer.this) {
                            mBundle = null;
                        }

                        Timber.i("Player[" + tag + "] quit.");
                    }
                }
            };
            playingThread.start();
            mPlayingThread = playingThread;
        } else {
            Timber.w("Play in pending due to wrong state.");
        }
    }

    /**
     * Without a callback, the parameters are left as they are. With one, each call overwrites
     * fixed-token, fixed-address and fixed-port, and a null result throws to fail the attempt.
     */
    private void setStreamInfo(StreamParam param) {
        if (callback != null) {
            MCHelper.StreamInfo streamInfo = callback.onSetStreamInfo();
            if (streamInfo != null) {
                param.setString("fixed-token", streamInfo.mToken);
                param.setString("fixed-address", streamInfo.mIP);
                param.setInteger("fixed-port", streamInfo.mPort);
            } else {
                throw new IllegalStateException("streamInfo is null");
            }
        }
    }

    /**
     * Returns -1 when no session is open. The audio flag passed is the build-time setting, not a
     * value set later through enableAudio.
     */
    public synchronized int postRecord(final String path) {
        return mBundle != null ? VAHelper.startRecord(mBundle, path, audioEnabled) : -1;
    }

    public synchronized void stopRecord() {
        if (mBundle != null) {
            VAHelper.stopRecord(mBundle);
        }
    }

    /**
     * Shared by the snapshot tasks and doStopPlay, which disconnects it and sets it back to null.
     */
    private MediaScannerConnection mScanner;

    private static int sTags;

    /**
     * The current session. Only the playback thread writes it, under the monitor, and it is null
     * when no session is open.
     */
    private VAHelper.VABundle mBundle;
    private TSDataCallback mTSDataCallback;

    /**
     * Does nothing unless a session is open and a TextureView was set and is still reachable. The
     * capture runs on AsyncTask's pool. A bitmap of the stream's video size is filled from the
     * view, written as JPEG at quality 90 to path, and ERRRO_TAKE_PICTURE_DONE is sent with the
     * path.
     */
    public synchronized void postSnapshot(final String path) {
        final TextureView tv = mBundle != null && textureViewRef != null ? textureViewRef.get() : null;
        if (tv == null) {
            Timber.w("postSnapshot err. null TextureView");
            return;
        }
        final VAHelper.VABundle session = mBundle;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The session object was taken under the lock when the snapshot was requested, so
                // it stays non-null here even if playback has cleared mBundle since.
                final int width = session.mVideoWidth;
                final int height = session.mVideoHeight;
                // A width or height of 0 drops the request with a warning.
                if (width > 0 && height > 0) {
                    try {
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        // getBitmap scales the view's current content to the bitmap's size, so the
                        // picture has the video's resolution, not the view's.
                        tv.getBitmap(bitmap);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(path);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            // A connection is opened only when none is held. It scans the path
                            // known when it was created.
                            if (mScanner == null) {
                                MediaScannerConnection msc = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
                                    @Override
                                    public void onMediaScannerConnected() {
                                        // Reads the field rather than msc. The field is assigned
                                        // before connect() is called, so it is set by the time
                                        // this runs.
                                        mScanner.scanFile(path, null);
                                    }

                                    @Override
                                    public void onScanCompleted(String s, Uri uri) {
                                        s.equals(path);
                                    }
                                });
                                mScanner = msc;
                                try {
                                    msc.connect();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            bitmap.recycle();
                            return;
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The done result is not sent when writing the file failed with an
                        // IOException.
                        bitmap.recycle();
                        final ResultReceiver receiver = mVideoResultReceiver;
                        if (receiver != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("extra-picture-path", path);
                            receiver.send(ERRRO_TAKE_PICTURE_DONE, bundle);
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        Timber.e(e);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Timber.e(e);
                    }
                } else {
                    Timber.w("postSnapshot err. 0 size");
                }
            }
        });

    }

    /**
     * Passes the caller's integer straight to the open session. The build-time flag, by contrast,
     * is sent as 2 or 0.
     */
    public synchronized void enableAudio(int audioEnabled) {
        if (mBundle != null) {
            VAHelper.enableAudio(mBundle, audioEnabled);
        }
    }

    /**
     * Result codes delivered through the ResultReceiver. In this class only
     * ERRRO_TAKE_PICTURE_DONE, the two replay codes and ERROR_PLAY_CAMERA_OFFLINE (as the literal
     * 13) are sent.
     */
    public static final int ERROR_START_RECORDING = 0x0001;
    public static final int ERROR_START_AUDIO_TRACK = 0x0002;
    public static final int ERROR_VIDEO_SIZE_CHANGED = 0x0003;
    public static final int ERROR_LOST_AUDIO_FOCUS = 0x0004;
    public static final int ERRRO_TAKE_PICTURE_DONE = 0x0005;
    public static final int ERROR_AUDIO_ENERGY_ZERO = 0x0006;
    public static final int ERROR_AUDIO_ENERGY_NOT_ZERO = 0x0007;
    public static final int ERROR_GAIN_AUDIO_FOCUS = 0x0008;
    public static final int ERROR_VIDEO_DISPLAYED = 0x0009;
    public static final int ERROR_UNKONW_DECODER = 0x000C;
    public static final int ERROR_PLAY_CAMERA_OFFLINE = 0x000D;
    public static final int ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR = 0x000A;
    public static final int ERROR_PLAY_VIDEO_UNKNOWN_ERROR = 0x000B;

    /**
     * These two are also compared directly with nextStep results, so the same value serves both as
     * a loop result and as a receiver code.
     */
    public static final int ERROR_REPLAY_EOF = 0x0FA3;
    public static final int ERROR_REPLAY_NO_FILE_IN_CURRENT_TIMEPOINT = 0x07E8;

    /**
     * Unset fields keep Java defaults, except waitingMillisWhenCameraOffline (10000) and
     * useAudioFocus (true). delayMillis defaults to 0 here, which overrides the player's 100.
     */
    public static class TSPlayerBuilder {
        Lifecycle lc;

        String puid;
        private long waitingMillisWhenCameraOffline = 10000;
        private boolean useAudioFocus = true;
        int idx;
        TSChannel channel;
        private Context context;

        WeakReference<SurfaceView> surfaceViewRef;
        WeakReference<TextureView> textureViewRef;
        StoredFileInfo sfi;
        private VAHelper.OnProgressChangedListener mOnProgressChangedListener;
        boolean softwareCodec;
        private boolean audioEnable;
        boolean pushBlackBuffersOnStop;
        boolean pullMode;
        int stream;
        boolean transportModeUDP;
        private boolean transportStream;
        private ResultReceiver mVideoResultReceiver;
        private String privatePassword;
        private String codecName;
        private SetStreamInfoCallback onSetStreamInfoCallback;
        VAHelper.ProxyConfig proxyConfig;
        private int delayMillis;
        private String tag;

        private TSDataCallback mTSDataCallback;

        public TSPlayerBuilder() {
        }

        /**
         * Keeps only the application context. A null argument throws NullPointerException here.
         */
        public TSPlayerBuilder setContext(Context context) {
            this.context = context.getApplicationContext();
            return this;
        }

        public TSPlayerBuilder setLifecycler(Lifecycle lc) {
            this.lc = lc;
            return this;
        }

        public TSPlayerBuilder setStreamInfoCallback(SetStreamInfoCallback callback) {
            onSetStreamInfoCallback = callback;
            return this;
        }

        public TSPlayerBuilder setPuid(String puid) {
            this.puid = puid;
            return this;
        }

        public TSPlayerBuilder setIdx(int idx) {
            this.idx = idx;
            return this;
        }

        public TSPlayerBuilder setStream(int stream) {
            this.stream = stream;
            return this;
        }

        /**
         * A null tag is ignored and keeps any earlier tag. If none was ever set, the player
         * numbers itself.
         */
        public TSPlayerBuilder setTag(String tag) {
            if (tag != null) {
                this.tag = tag;
            }
            return this;
        }

        public TSPlayerBuilder setDelayMillis(int delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }

        public TSPlayerBuilder setUseAudioFocus(boolean useAudioFocus) {
            this.useAudioFocus = useAudioFocus;
            return this;
        }

        public TSPlayerBuilder setCodecName(String name) {
            this.codecName = name;
            return this;
        }

        public TSPlayerBuilder setChannel(TSChannel channel) {
            this.channel = channel;
            return this;
        }

        /**
         * If a TextureView is also set, this SurfaceView takes precedence.
         */
        public TSPlayerBuilder setSurfaceView(SurfaceView surfaceView) {
            surfaceViewRef = new WeakReference<>(surfaceView);
            return this;
        }

        public TSPlayerBuilder setTextureView(TextureView textureView) {
            textureViewRef = new WeakReference<>(textureView);
            return this;
        }

        public TSPlayerBuilder setStoreFile(StoredFileInfo storeFile) {
            sfi = storeFile;
            return this;
        }

        public TSPlayerBuilder setOnProgressChangedListener(VAHelper.OnProgressChangedListener listener) {
            mOnProgressChangedListener = listener;
            return this;
        }

        /**
         * Milliseconds the playback thread sleeps after a -2205 result before reopening the
         * session.
         */
        public TSPlayerBuilder setWaitingMillisWhenCameraOffline(long waitingMillisWhenCameraOffline) {
            this.waitingMillisWhenCameraOffline = waitingMillisWhenCameraOffline;
            return this;
        }

        public TSPlayerBuilder setSoftwareCodec(boolean softwareCodec) {
            this.softwareCodec = softwareCodec;
            return this;
        }

        public TSPlayerBuilder setAudioEnabled(boolean enable) {
            audioEnable = enable;
            return this;
        }

        public TSPlayerBuilder setPushBlackBuffersOnStop(boolean pushBlackBuffersOnStop) {
            this.pushBlackBuffersOnStop = pushBlackBuffersOnStop;
            return this;
        }

        public TSPlayerBuilder setPullMode(boolean pullMode) {
            this.pullMode = pullMode;
            return this;
        }

        public TSPlayerBuilder setTransModeUDP(boolean transportModeUDP) {
            this.transportModeUDP = transportModeUDP;
            return this;
        }

        public TSPlayerBuilder setTransportStream(boolean transportStream) {
            this.transportStream = transportStream;
            return this;
        }

        public TSPlayerBuilder setResultReceiver(ResultReceiver resultReceiver) {
            this.mVideoResultReceiver = resultReceiver;
            return this;
        }

        public TSPlayerBuilder setPrivatePassword(String password) {
            this.privatePassword = password;
            return this;
        }

        public TSPlayerBuilder setProxyConfig(VAHelper.ProxyConfig proxyConfig) {
            this.proxyConfig = proxyConfig;
            return this;
        }

        public TSPlayerBuilder setTSDataCallback(TSDataCallback mTSDataCallback) {
            this.mTSDataCallback = mTSDataCallback;
            return this;
        }

        /**
         * Construction already fires CREATED and possibly STARTED, but nothing plays until start()
         * adds the observers.
         */
        public TSPlayer build() {
            return new TSPlayer(this);
        }

        public TSPlayer play() {
            TSPlayer player = build();
            player.start();
            return player;
        }

    }
}
