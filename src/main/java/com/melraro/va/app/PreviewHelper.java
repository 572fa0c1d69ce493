/*
 * Binds one camera preview, shown in either a SurfaceView or a TextureView, to a PreviewThread and
 * drives that thread from the view's lifecycle and from user calls. The surface callbacks and
 * startPreview/stopPreview share two flags, so a requested preview starts only once a surface
 * exists and starts again when the surface comes back. A streaming thread can outlive the view:
 * stopPreview parks it in an MPUSDKManager slot chosen by idx and starts BackgroundCameraService,
 * and the next startPreview for that idx takes it back. The helper also relays stream start and
 * stop, bitrate changes, MP4 recording of camera video plus PCM audio, and a snapshot upload that
 * runs on a pool thread.
 */
package com.melraro.va.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.DTC;
import com.melraro.channel.ICVSErrorException;
import com.melraro.channel.MPU;
import com.melraro.client.MCHelper;
import com.melraro.client.TSXMLHelper;
import com.melraro.va.Mp4Recorder;
import com.melraro.va.app.camera.CameraThread;
import com.melraro.va.app.camera.PreviewThread;
import com.melraro.va.app.camera.VideoParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.w3c.dom.Element;

public class PreviewHelper {
    /**
     * Log tag for both the android.util.Log and the com.melraro.log.Log output in this class.
     */
    private static final String TAG = "SNAPSHOT";
    /**
     * Boolean intent extra read in init; when true, startPreview begins the frame loop after it
     * opens a fresh camera.
     */
    public static final String EXTRA_AUTO_STREAMING = "auto-streaming";

    /**
     * Index of this preview. The value 0 selects the manager's mTempThread slot and any other
     * value selects mTempThread1. It also goes into the preference key and MPU config call in
     * setBitrate and into the Idx attribute of the snapshot upload.
     */
    private final int idx;
    /**
     * Null until startPreview takes a parked thread or creates one, and set back to null by
     * stopPreview; the public methods check it before use.
     */
    private PreviewThread mCameraThread;
    /**
     * The constructor used decides which one of the two view references is non-null. Because they
     * are weak references, each use also checks get() for null.
     */
    private final WeakReference<SurfaceView> mPreviewViewRef;
    private final WeakReference<TextureView> mSurfaceTextureRef;
    /**
     * Set and cleared only by the surface callbacks registered in init; startPreview returns early
     * while it is false.
     */
    private boolean surfaceAvailable = false;
    /**
     * Records that a preview was requested: startPreview sets it, stopPreview(boolean) clears it,
     * and the surface-created callbacks start the preview when it is set.
     */
    private boolean cameraShouldOpen = false;

    // recorder state
    private MPUSDKManager.PCMConsumer recordingPCMConsumer;
    /**
     * Audio source for the current recording; the consumer above is registered on it in
     * startRecord and unregistered in stopRecord.
     */
    private MPUSDKManager.AudioAsyncTask mRecordAudioTask;
    /**
     * Non-null while recording. The PCM callback reads it under the helper's monitor, and
     * stopRecord clears it under the same monitor.
     */
    private Mp4Recorder mMp4Recorder;

    /**
     * Built once by initVideoParam and handed to the camera thread on start, resume, reconfigure
     * and camera switch.
     */
    private final VideoParam mVideoParam;

    /**
     * Bound to the camera thread's looper and created lazily in getCameraCallback.
     */
    private Handler mHandler;

    /**
     * Written by initVideoParam; the camera id actually used is read back from the camera_id entry
     * of mVideoParam.
     */
    private int mCameraId;
    private final Activity mContext;
    /**
     * When true, the frame loop starts along with a fresh camera. It is seeded from the intent
     * extra and set again when stopPreview tears down a thread that was streaming.
     */
    private boolean mStreaming;

    /**
     * Receives status codes from the camera thread; built in init and passed on through
     * startThread or setResultReceiver.
     */
    private ResultReceiver mCameraRR;

    /**
     * init runs last because it reads both view references and mVideoParam.
     */
    public PreviewHelper(Activity context, SurfaceView previewView, int idx) {
        mContext = context;
        mPreviewViewRef = new WeakReference<>(previewView);
        mSurfaceTextureRef = null;
        mVideoParam = new VideoParam();
        this.idx = idx;
        init();
    }

    /**
     * TextureView variant; init registers a SurfaceTextureListener for it instead of a
     * SurfaceHolder callback.
     */
    public PreviewHelper(Activity context, TextureView surfaceTexture, int idx) {
        mContext = context;
        mPreviewViewRef = null;
        mSurfaceTextureRef = new WeakReference<>(surfaceTexture);
        mVideoParam = new VideoParam();
        this.idx = idx;
        init();
    }

    /**
     * Defaults idx to 0, which selects the mTempThread slot.
     */
    public PreviewHelper(Activity context, SurfaceView previewView) {
        this(context, previewView, 0);
    }

    public PreviewHelper(Activity context, TextureView surfaceTexture) {
        this(context, surfaceTexture, 0);
    }

    public PreviewThread getCameraThread() {
        return mCameraThread;
    }

    /**
     * Builds the result receiver, reads the auto-streaming extra, fills mVideoParam, then hooks
     * the surface callbacks of whichever view was given. If that view was already collected, no
     * callback is added, so surfaceAvailable stays false and startPreview never opens the camera.
     */
    private void init() {
        // The Handler binds to the looper of the thread running the constructor, so
        // onReceiveResult and the dialogs it shows run on that thread.
        mCameraRR = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                // Code 1 carries the new preview size in extra_width and extra_height, which read
                // as 0 when missing; the size is saved through PreviewThread.saveCameraPreviewSize
                // and passed on.
                if (resultCode == 1) {
                    PreviewThread.saveCameraPreviewSize(mContext, new int[]{
                            resultData.getInt("extra_width"),
                            resultData.getInt("extra_height")
                    });
                    fixOutputVideoWindowSize(new int[] {resultData.getInt("extra_width"), resultData.getInt("extra_height")});
                    int w = resultData.getInt("extra_width");
                    int h = resultData.getInt("extra_height");
                    Log.i(TAG, String.format("camera preview size changed to :%d*%d", w, h));
                } else if (resultCode == 2) {

                } else if (resultCode == 273) {
                    // Code 273 ends the frame loop first, then stops the camera and the thread,
                    // and reports the failed camera open in a dialog. mCameraThread keeps the
                    // stopped thread until stopPreview clears it.
                    mCameraThread.endFrameLoop();
                    mCameraThread.stopCamera();
                    mCameraThread.stopThread();

                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.app_name)
                            .setMessage("抱歉！打开摄像头失败,请检查是否有摄像头权限？")
                            .setPositiveButton(android.R.string.ok, null)
                            .show();

                } else if (resultCode == 276){
                    // Code 276 stops the camera and the thread without ending the frame loop. Its
                    // dialog shows extra_message_detail when present, else a fixed text, and the
                    // back key does not dismiss it.
                    mCameraThread.stopCamera();
                    mCameraThread.stopThread();

                    String msg = null;
                    if (resultData != null) {
                        msg = resultData.getString("extra_message_detail");
                    }
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.app_name)
                            .setMessage(msg == null ? "初始化编码库失败" : msg)
                             .setPositiveButton("确定", null)
                            .setCancelable(false)
                            .show();
                } else if (resultCode == 274) {
                    // Code 274 ends the frame loop and restarts the camera on the same thread with
                    // camera id -1, then shows a failure dialog; streaming is not restarted here.
                    mCameraThread.endFrameLoop();
                    mCameraThread.stopCamera();

                    if (mPreviewViewRef != null && mPreviewViewRef.get() != null)
                        mCameraThread.startCamera(mPreviewViewRef.get(), -1);
                    else if (mSurfaceTextureRef != null && mSurfaceTextureRef.get() != null) {
                        mCameraThread.startCamera(mSurfaceTextureRef.get(), -1);
                    }
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.app_name)
                            .setMessage("拍照失败")
                            .setPositiveButton("确定", null)
                            .setCancelable(false)
                            .show();
                } else {
                    //Unknown...
                }
            }
        };

        mStreaming = mContext.getIntent().getBooleanExtra(EXTRA_AUTO_STREAMING, false);

        // Must run before any startPreview so that mVideoParam holds the size, rates and camera
        // id.
        initVideoParam();

        if (mSurfaceTextureRef != null) {
            final TextureView textureView = mSurfaceTextureRef.get();
            if (textureView != null) {
                // Mirrors the SurfaceView callback below: availability gates startPreview, while
                // size changes and frame updates are ignored.
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        surfaceAvailable = true;

                        if (cameraShouldOpen) {
                            startPreview();
                        }
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        surfaceAvailable = false;

                        // stopPreview(false) clears cameraShouldOpen, so the flag is saved and
                        // restored around it. Without that, a preview requested before the surface
                        // went away would not restart when the surface returns.
                        boolean shouldOpen = cameraShouldOpen;
                        stopPreview(false);
                        cameraShouldOpen = shouldOpen;
                        // Returning true lets TextureView release the SurfaceTexture after this
                        // callback.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                    }
                });
            }
        }

        if (mPreviewViewRef != null) {
            final SurfaceView previewView = mPreviewViewRef.get();
            if (previewView != null) {
                previewView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        surfaceAvailable = true;

                        if (cameraShouldOpen) {
                            startPreview();
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        surfaceAvailable = false;
                        // Passes remove=false, so the thread is torn down even while streaming
                        // rather than parked; cameraShouldOpen is preserved as in the TextureView
                        // listener.
                        boolean shouldOpen = cameraShouldOpen;
                        stopPreview(false);
                        cameraShouldOpen = shouldOpen;
                    }
                });
            }
        }
    }

    /**
     * onCamera runs on the camera thread's looper, not on the caller's thread.
     */
    public abstract static class GetCameraCallback {
        protected abstract void onCamera(Camera camera);
    }

    /**
     * Returns false when no camera thread exists. Otherwise it returns the result of Handler.post,
     * which is false when the looper is quitting; the callback runs later.
     */
    public boolean getCameraCallback(final GetCameraCallback callback) {
        if (mCameraThread == null) return false;

        // The handler is created on the camera thread's looper, and rebuilt when mCameraThread
        // is replaced by a thread with another looper.
        if (mHandler == null || mHandler.getLooper() != mCameraThread.getLooper()) {
            mHandler = new Handler(mCameraThread.getLooper());
        }

        return mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The thread and its camera are read when the Runnable runs, not when it is
                // posted.
                Camera camera = mCameraThread.getCamera();
                callback.onCamera(camera);
            }
        });
    }


    /**
     * Marks the preview as wanted before checking the surface, so a call made too early is
     * replayed by the surface-created callback.
     */
    public void startPreview() {
        cameraShouldOpen = true;
        if (!surfaceAvailable) {
            Log.w(TAG, "startPreview(" + idx + "). camera not really start due to invalid surface");
            return;
        }

        com.melraro.log.Log.i(TAG, "out video' surfaceCreated, CameraThread:" + mCameraThread);

        //camera was not open
        if (mCameraThread == null) {
            // A thread parked by stopPreview for this idx is taken over and its slot cleared, so
            // the slot no longer holds it; otherwise createCameraThreadInstance makes a new
            // thread.
            MPUSDKManager instance = MPUSDKManager.__instance__;

            PreviewThread thread;
            if (idx == 0) {
                thread = instance.mTempThread;
            } else {
                thread = instance.mTempThread1;
            }
            com.melraro.log.Log.i(TAG, "out video' surfaceCreated, TheApp's temp CameraThread:" + thread);

            if (thread == null) {
                com.melraro.log.Log.i(TAG, "out video' surfaceCreated, create new PreviewThread");
                thread = MPUSDKManager.createCameraThreadInstance(mContext, idx);
            } else {
                if (idx == 0) {
                    instance.mTempThread = null;
                } else {
                    instance.mTempThread1 = null;
                }
                com.melraro.log.Log.i(TAG, "out video' surfaceCreated, clear TheApp'temp");
            }


            mCameraThread = thread;
        }

        com.melraro.log.Log.i(TAG, "out video' surfaceCreated, CameraThread streaming:" + mCameraThread.isStreaming());

        // A streaming thread keeps running. It is re-pointed at this receiver, paused, given the
        // current parameters and resumed onto this view without reopening the camera, and the
        // background service is stopped.
        if (mCameraThread.isStreaming()) {
            mCameraThread.setResultReceiver(mCameraRR);

            mCameraThread.pauseCamera();

            mCameraThread.setVideoParam(mVideoParam);
            if (mPreviewViewRef != null && mPreviewViewRef.get() != null)
                mCameraThread.resumeCamera(mPreviewViewRef.get());
            else if (mSurfaceTextureRef != null && mSurfaceTextureRef.get() != null) {
                mCameraThread.resumeCamera(mSurfaceTextureRef.get());
            }
            //kill the temp camera thread
            mContext.stopService(new Intent(mContext, BackgroundCameraService.class));
            com.melraro.log.Log.i(TAG, "out video' surfaceCreated, background service stoped.");
        } else {
            // The rates fall back to 10 and 500 only when the keys are absent; initVideoParam
            // normally sets both.
            mVideoParam.putParam("frame_rate", mVideoParam.getIntParam("frame_rate", 10));
            mVideoParam.putParam("bit_rate", mVideoParam.getIntParam("bit_rate", 500));
            mCameraThread.setVideoParam(mVideoParam);
            // Read from mVideoParam, so a camera chosen by switchCamera carries over to the
            // reopen.
            int mCameraId = mVideoParam.getIntParam("camera_id", 0);

            // A live thread only has its camera stopped before the reopen. A thread not yet
            // started is started with the receiver first, so that startCamera runs on a running
            // thread.
            if (mCameraThread.isAlive())
                mCameraThread.stopCamera();
            else
                mCameraThread.startThread(mCameraRR);
            if (mPreviewViewRef != null && mPreviewViewRef.get() != null)
                mCameraThread.startCamera(mPreviewViewRef.get(), mCameraId);
            else if (mSurfaceTextureRef != null && mSurfaceTextureRef.get() != null) {
                mCameraThread.startCamera(mSurfaceTextureRef.get(), mCameraId);
            }
            // mStreaming covers both the auto-streaming extra and a stream that was running when
            // the last thread was torn down. The frame loop needs the manager's MPU; without it
            // the preview runs without streaming.
            if (mStreaming) {
                MPUSDKManager manager = MPUSDKManager.__instance__;
                if (manager != null && manager.mMPU != null) {
                    mCameraThread.beginFrameLoop(manager.mMPU);
                }
            }



            com.melraro.log.Log.i(TAG, "out video' surfaceCreated, new thread requested to start");
        }
    }

    /**
     * Pauses the camera and lets the callback change parameters, for example through setParam. It
     * then resumes with mVideoParam on the current view. It does nothing without a camera thread,
     * and the callback must not be null.
     */
    public void reConfigPreview(OnReConfigPreviewCallback callback) {
        if (mCameraThread != null) {
            // Read before endFrameLoop so the stream can be restarted afterwards through
            // startStream.
            boolean streaming = mCameraThread.isStreaming();
            mCameraThread.endFrameLoop();
            mCameraThread.pauseCamera();

            callback.onReConfig(this);

            mCameraThread.setVideoParam(mVideoParam);

            if (mPreviewViewRef != null && mPreviewViewRef.get() != null)
                mCameraThread.resumeCamera(mPreviewViewRef.get());
            else if (mSurfaceTextureRef != null && mSurfaceTextureRef.get() != null) {
                mCameraThread.resumeCamera(mSurfaceTextureRef.get());
            }

            if (streaming) {
                startStream();
            }
        }
    }

    public interface OnReConfigPreviewCallback {
        void onReConfig(PreviewHelper helper);
    }

    /**
     * Either parks or tears down the camera thread, and the helper drops its reference in both
     * cases; the idx argument picks the manager slot for a parked thread.
     */
    public void stopPreview(int idx, boolean isRemoving) {
        com.melraro.log.Log.i(TAG, "out video' surfaceDestroyed, CameraThread:" + mCameraThread);

        if (mCameraThread == null) {
            return;
        }

        boolean streaming = mCameraThread.isStreaming();
        com.melraro.log.Log.i(TAG, "out video' surfaceDestroyed, CameraThread streaming:" + streaming + " isRemoving");

        // Parking happens only for a streaming thread that is being removed. The recorder is
        // detached and the camera paused, but the thread and stream keep going while
        // BackgroundCameraService runs. A later startPreview with the same idx reclaims the
        // thread.
        if(streaming && isRemoving) {
            MPUSDKManager instance = MPUSDKManager.__instance__;
            if (instance != null) {
                if (idx == 0 ) {
                    instance.mTempThread = mCameraThread;
                } else {
                    instance.mTempThread1 = mCameraThread;
                }
                mCameraThread.setRecorder(null, null);

                mCameraThread.pauseCamera();
                Intent bgIntent = new Intent(mContext, BackgroundCameraService.class);
                mContext.startService(bgIntent);
            }
            mCameraThread = null;
            com.melraro.log.Log.i(TAG, "out video' surfaceDestroyed, background service start");
        } else {
            // Teardown order: detach the recorder, stop the camera, end the frame loop, then stop
            // the thread.
            mCameraThread.setRecorder(null, null);
            mCameraThread.stopCamera();
            mCameraThread.endFrameLoop();

            mCameraThread.stopThread();
            mCameraThread = null;
            com.melraro.log.Log.i(TAG, "out video' surfaceDestroyed, CameraThread quit normally");

            // A stream cut by the teardown is remembered, so the next startPreview restarts the
            // frame loop on the new camera.
            if (streaming)
                mStreaming = true;
        }
    }

    /**
     * Swaps camera_id between 0 and 1, so 0 becomes 1 and 1 becomes 0, and hands the updated
     * parameters to the thread. Without a camera thread nothing changes, including camera_id.
     */
    public void switchCamera() {
        if (mCameraThread != null) {
            int mCameraId = 1 - mVideoParam.getIntParam("camera_id", 0);
            mVideoParam.putParam("camera_id", mCameraId);
            mCameraThread.switchCamera(mCameraId, mVideoParam);
        }
    }

    public void setParam(String key, Object value) {
        mVideoParam.putParam(key, value);
    }

    /**
     * Falls back to defaultVal when the key is absent or maps to null.
     */
    public Object getParam(String key, Object defaultVal) {
        Object result = mVideoParam.getParam(key);
        return result == null ? defaultVal : result;
    }

    public int getIntParam(String key, int defaultValue) {
        return mVideoParam.getIntParam(key, defaultValue);
    }

    /**
     * Fills mVideoParam from intent extras, then saved preferences, then fixed defaults, in that
     * priority order.
     */
    private void initVideoParam() {
        // camera id from the intent, else the last one saved in preferences
        mCameraId =  mContext.getIntent().getIntExtra("camera-id", -1);
        // -1 means the intent extra is missing; the id then comes from the current_camera_id
        // preference, which defaults to 0.
        if (mCameraId == -1) {
            mCameraId = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("current_camera_id",0);
        }
        mVideoParam.putParam("camera_id", mCameraId);
        mVideoParam.putParam("frame_rotate_degree", -1);

        // Display rotation constant from 0 to 3; the log converts it to degrees, so 3 logs 270.
        int screenOrientation = mContext.getWindowManager().getDefaultDisplay().getRotation();
        Log.i(TAG, "device rotation is : " + screenOrientation * 90);
        mVideoParam.putParam("screen_orientation", screenOrientation);

        int bitRate;
        int frameRate;
        int[] wh = new int[] {0,0};
        // With a known preview size, the bit rate is two per pixel, so 1280x720 gives 1843200. The
        // frame rate comes from the 0_F_IV_FrameRate preference, which defaults to "15".
        if (CameraThread.getCurrentCameraPreviewSize(mContext, mCameraId, wh)) {
            mVideoParam.putParam("width", wh[0]);
            mVideoParam.putParam("height", wh[1]);

            bitRate = wh[0] * wh[1] * 2;

            frameRate = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString(0+"_F_IV_FrameRate", "15"));
        } else {
            // Without a known size, 640x480 is used and the frame rate defaults to 10. The bit
            // rate preference is scaled by 1000, so the default "500" gives 500000. A non-numeric
            // preference makes parseInt throw NumberFormatException out of the constructor.
            mVideoParam.putParam("width", 640);
            mVideoParam.putParam("height", 480);

            frameRate = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString(0+"_F_IV_FrameRate", String.valueOf(10)));
            bitRate = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString(0+"_F_IV_BitRate", String.valueOf(500))) * 1000;
        }

        // Intent extras override both computed values when present.
        bitRate = mContext.getIntent().getIntExtra("EXTRA_BITRATE", bitRate);
        frameRate = mContext.getIntent().getIntExtra("EXTRA_FRAMERATE", frameRate);

        mVideoParam.putParam("bit_rate", bitRate);
        mVideoParam.putParam("frame_rate", frameRate);

        mVideoParam.putParam("take_picture_height", 1080);
        mVideoParam.putParam("take_picture_width", 1920);

    }

    /**
     * Begins the frame loop only when the manager, its MPU and a camera thread all exist;
     * otherwise it does nothing.
     */
    public void startStream() {
        MPUSDKManager instance = MPUSDKManager.__instance__;
        if (instance != null && instance.mMPU != null) {
            if (mCameraThread != null)
                mCameraThread.beginFrameLoop(instance.mMPU);
        }
    }

    /**
     * Clearing the flag stops a later surface-created callback from reopening the camera.
     */
    public void stopPreview(boolean remove) {
        cameraShouldOpen = false;
        // This passes this helper's own idx, so a parked thread lands in the slot that
        // startPreview reads back for this helper.
        stopPreview(idx, remove);
    }

    /**
     * Stops video on the MPU before ending the frame loop. An IOException from stopVideo is
     * printed and the loop still ends. Nothing happens when the manager or its MPU is missing.
     */
    public void stopStream() {
        MPUSDKManager instance = MPUSDKManager.__instance__;
        if (instance != null && instance.mMPU != null) {
            try {
                instance.mMPU.stopVideo();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mCameraThread != null)
                mCameraThread.endFrameLoop();
        }
    }

    /**
     * The value is saved under idx_F_IV_BitRate and sent to the MPU's IV config. The camera thread
     * gets it multiplied by 1000, so 800 becomes 800000. The preference is written even when there
     * is no manager.
     */
    public void setBitrate(int bitrate) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(idx + "_F_IV_BitRate", String.valueOf(bitrate)).apply();
        MPUSDKManager instance = MPUSDKManager.__instance__;
        if (instance != null) {
            if (instance.mMPU != null) {
                instance.mMPU.setConfig("IV", idx, "F_IV_BitRate", String.valueOf(bitrate));
            }
            if (mCameraThread != null)
                mCameraThread.setBitRate(bitrate * 1000);
        }
    }

    public boolean isRecording() {
        return mMp4Recorder != null;
    }

    /**
     * Opens a new MP4 at path, closing any recorder still open, then feeds it audio from the
     * manager's PCM task and video from the camera thread. It does nothing when the manager is
     * missing. Without a camera thread only audio reaches the file.
     */
    public void startRecord(String path) {
        MPUSDKManager instance = MPUSDKManager.__instance__;
        if (instance == null) return;

        if (mMp4Recorder != null) {
            mMp4Recorder.close();
        }
        mMp4Recorder = new Mp4Recorder();
        mMp4Recorder.open(path, true);


        mRecordAudioTask = instance.handleStartRecordAudio();
        mRecordAudioTask.register(recordingPCMConsumer = new MPUSDKManager.PCMConsumer() {

            // 960 bytes hold 480 little-endian 16-bit samples, which is 60 ms at the 8000 Hz mono
            // format set below. A pcm array longer than 480 makes put throw
            // BufferOverflowException.
            ByteBuffer buffer = ByteBuffer.allocate(960).order(ByteOrder.LITTLE_ENDIAN);
            @Override
            public void onPCM(short[] pcm, long time) {
                // onPCM runs on the audio task's thread, so its check and write share the helper's
                // monitor with stopRecord. Once stopRecord has closed and cleared the recorder, no
                // PCM is written to it.
                synchronized (PreviewHelper.this) {
                    if (mMp4Recorder != null) {
                        buffer.clear();
                        // asShortBuffer views the same bytes from position 0 with little-endian
                        // order, so the samples land in buffer.array().
                        buffer.asShortBuffer().put(pcm);

                        mMp4Recorder.setPCMFormat(8000, 1);
                        mMp4Recorder.pumpPCMFrame(buffer.array(), 960, time);
                    }
                }
            }
        });

        if (mCameraThread != null) {
            mCameraThread.setRecorder(mMp4Recorder, null);
        }
    }

    /**
     * Detaches video, unregisters the audio consumer, then closes and clears the recorder under
     * the monitor, so an onPCM call already running finishes before close. Each step checks for
     * null, so it also works when not recording.
     */
    public void stopRecord() {
        if (mCameraThread != null) {
            mCameraThread.setRecorder(null, null);
        }
        if (mRecordAudioTask != null) {
            mRecordAudioTask.unregister(recordingPCMConsumer);
        }
        synchronized (PreviewHelper.this) {
            if (mMp4Recorder != null) {
                mMp4Recorder.close();
            }
            mMp4Recorder = null;
        }
    }

    /**
     * Both callbacks are invoked on a pool thread, not the UI thread.
     */
    public interface UploadFileProgress {
        void onProgress(int progress);

        void onError(Exception exception);
    }

    /**
     * Runs on AsyncTask.THREAD_POOL_EXECUTOR. It requests a token, sends a control request
     * announcing the snapshot, then opens a data connection that sends the file in framed chunks
     * and waits for the reply. Any exception ends in onError, and the file and connection are
     * closed in finally.
     */
    public void uploadPicture(final String path, final int  reserveDays, final UploadFileProgress _progress) {
        // upload picture
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // 5 MiB buffer: 20 header bytes plus up to 5242860 bytes of file data per frame,
                // so a larger file is split across several frames.
                ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024 * 5).order(ByteOrder.LITTLE_ENDIAN);
                DTC dtc = null;
                MPU mpu;
                MPUSDKManager instance = MPUSDKManager.__instance__;

                FileInputStream fis = null;
                try {
                    if (instance == null) throw new NullPointerException("MPUSdk manager not initialized");
                    if ((mpu = instance.mMPU) == null) throw new NullPointerException("mpu not initialized");

                    Bundle bundle = new Bundle();
                    int ret;
                    // The bundle receives IP, Port, Token1 and Token2; Token1 goes into the
                    // control request and Token2 opens the data connection.
                    if ((ret = MCHelper.requestTokenPair(mpu, bundle)) != 0) throw new ICVSErrorException(ret);

                    Element generateCommonCTLRoot = MCHelper.generateCommonCTLRoot(mpu, "C_CSS_UploadSnapshot", new MCHelper.ResInfo(instance.puid, "ST", 0));
                    String ip = bundle.getString("IP");
                    // With fixAddr, the manager's addr replaces the returned IP for both the
                    // control attributes and the data connection.
                    if (instance.fixAddr) {
                        ip = instance.addr;
                    }
                    TSXMLHelper.addAttrs(generateCommonCTLRoot,
                            "Reason","Manual",
                            "ReserveDay", reserveDays,
                            "IP", ip,
                            "Port", bundle.getInt("Port"),
                            "Token", bundle.getString("Token1")
                    );

                    // OSets is attached to the root element of the document that owns the control
                    // root.
                    Element sets = TSXMLHelper.createElement(generateCommonCTLRoot.getOwnerDocument().getDocumentElement(), "OSets");

                    Element res = TSXMLHelper.createElement(sets, "Res",
                            "OType", 201,
                            "OID", instance.puid,
                            "Type", "IV",
                            "Idx", idx
                    );
                    Element param = TSXMLHelper.createElement(res, "Param",
                            "Value", 0
                    );

                    // A non-zero result becomes an ICVSErrorException, which is caught below and
                    // passed to onError.
                    if ((ret = MCHelper.requestCommonResp(new Element[]{param}, (byte) 14, "", null, mpu)) != 0) {
                        throw new ICVSErrorException(ret);
                    }

                    dtc = new DTC();
                    dtc.connect(ip, bundle.getInt("Port"), bundle.getString("Token2"));

                    _progress.onProgress(0);

                    fis = new FileInputStream(path);

                    // inJustDecodeBounds fills outWidth and outHeight without decoding pixels;
                    // this size goes into every frame header.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    File file = new File(path);
                    long length = file.length();

                    // Modification time in seconds, later truncated to int for the header.
                    long lastModified = file.lastModified() / 1000;

                    uploading:
                    while (true) {
                        // Each pass reads one chunk into the buffer after the 20-byte header slot
                        // and stops at end of file.
                        while (true) {
                            buffer.clear();
                            // Reading at offset 20 leaves room to write the header in front
                            // without copying.
                            buffer.position(20);
                            int read = fis.read(buffer.array(), buffer.position(), buffer.remaining());
                            if (read <= 0) break;

                            // The limit marks the end of the data, and the header puts that follow
                            // start at position 0.
                            buffer.limit(20 + read);
                            buffer.position(0);

                            // 20-byte header in front of the picture data
                            buffer.putInt((int) lastModified); // put file time
                            // Uptime in milliseconds, truncated to int.
                            buffer.putInt((int) SystemClock.elapsedRealtime());
                            buffer.put((byte) 1);
                            buffer.put((byte) 0);
                            buffer.putShort((short) 0);
                            buffer.putShort((short) options.outWidth); // put width
                            buffer.putShort((short) options.outHeight); // put height
                            buffer.put((byte) 0);
                            buffer.put((byte) 0);
                            buffer.putShort((short) 0);
                            // Rewound so sendFrame sees the header plus data, 20 + read bytes in
                            // all.
                            buffer.position(0);

                            while (true) {
                                DTC.FrameInfo frameInfo = new DTC.FrameInfo();
                                frameInfo.mFrameType = 6;
                                frameInfo.mFrameNO = 0;
                                // A result of 0 moves on to the next chunk and reports progress
                                // 99. A positive value retries after 10 ms, and a negative value
                                // aborts.
                                ret = dtc.sendFrame(buffer, frameInfo);
                                if (ret == 0) {
                                    _progress.onProgress(99);
                                    break;
                                } else if (ret > 0) {
                                    Thread.sleep(10);
                                } else if (ret < 0) {
                                    throw new ICVSErrorException(ret);
                                }
                            }
                        }

                        // flush data
                        do {
                            // An empty frame follows the data and is retried every 10 ms while the
                            // result is positive.
                            ret = dtc.sendEmptyFrame();
                            if (ret > 0) {
                                Thread.sleep(10);
                            } else if (ret < 0) {
                                throw new ICVSErrorException(ret);
                            }
                        } while (ret > 0);

                        buffer.clear();

                        // wait for done
                        DTC.FrameInfo frameInfo = new DTC.FrameInfo();
                        while (true) {
                            // A result of -4009 or 4003 ends the upload with progress 100, and a
                            // positive value keeps reading. Any other value repeats the outer
                            // loop: with the file already at its end, that pass sends only another
                            // empty frame and waits again.
                            ret = dtc.recvFrame(buffer, frameInfo);
                            if (ret == -4009 || ret == 4003) {
                                _progress.onProgress(100);
                                break uploading;
                            }
                            if (ret <= 0) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // This also catches InterruptedException from the sleeps and the
                    // NullPointerException thrown for a missing manager or MPU.
                    _progress.onError(e);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // dtc is assigned before connect, so close also runs when connect throws.
                    if (dtc != null) {
                        dtc.close();
                    }
                }
            }
        });
    }

    private void fixOutputVideoWindowSize(int[] size) {}

}
