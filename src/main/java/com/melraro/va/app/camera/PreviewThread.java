/*
 * Captures camera preview frames, converts and rotates them into the colour layout a hardware
 * H.264 encoder accepts, and sends the encoded frames to an Mp4Recorder, a TSChannel, or both.
 * Camera and encoder work runs on the thread's handler looper: public calls made from other
 * threads are posted as messages, and PreviewHandler routes those messages back into the same
 * methods. The preview callback fills encoder input buffers. A separate FrameThread drains encoder
 * output, puts a 40-byte header in front of each frame, and writes it out until endFrameLoop
 * clears mReadThread. The recorder, its result receiver and codec release are guarded by the
 * PreviewThread monitor, which both threads share.
 */
package com.melraro.va.app.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melraro.android.library.YUVTransfer2;
import com.melraro.channel.TSChannel;
import com.melraro.log.SL;
import com.melraro.va.Mp4Recorder;
import com.melraro.va.app.MPUSDKManager;
import com.melraro.va.app.MPUSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import junit.framework.Assert;

public class PreviewThread  extends CameraThread{

    static final int PRIVATE_DATA_LENGTH = 12;
    static final int VIDEO_DATA_LENGTH = 16;

    /**
     * Bit flags OR-ed into mLoopType. beginFrameLoop(TSChannel) sets the remote bit. setRecorder
     * sets the local bit while a recorder is attached and clears it when the recorder is removed.
     */
    public static final int WRITE_FRAME_REMOTE_CHANNEL = 1;
    public static final int WRITE_FRAME_LOCAL_PATH = 0x10;

    public static final String MIME_TYPE_VIDEO_AVC = "video/avc";

    /**
     * Result codes sent through mRR or mRecordResultRR. The two size codes carry the adjusted
     * width and height in a Bundle under EXTRA_WIDTH and EXTRA_HEIGHT.
     */
    public static final int RESULT_PREVIEW_SIZE_INVALID = 1;
    public static final int RESULT_TAKE_PICTURE_SIZE_INVALID = 2;
    public static final int RESULT_CONNECT_CAMERA_ERROR = 3;
    public static final int RESULT_RECORD_ERROR = 4;

    public static final String EXTRA_WIDTH = "extra_width" ;
    public static final String EXTRA_HEIGHT = "extra_height" ;

    public static final boolean DEBUG = true;
    private static final String TAG = "CameraP";
    /**
     * tryInitHWEncoder refuses a selected encoder whose name equals this string and throws
     * IOException instead of configuring it.
     */
    private static final String MX2_AVC_ENCODER = "AVCEncoder";
    protected static final int MSG_PREVIEW_FRAME_FETCHED = 1000;
    protected static final int MSG_PREVIEW_FRAME_REQUESTED = 1001;

    /**
     * Doubles as the loop flag. FrameThread keeps running only while this still refers to a
     * thread, and isStreaming reports whether it is set.
     */
    protected FrameThread mReadThread;
    /**
     * Read and written only inside synchronized(PreviewThread.this), because the preview callback,
     * FrameThread and setRecorder all reach it from different threads.
     */
    private Mp4Recorder mMp4Recoder;
    protected final Context mContext;
    private BroadcastReceiver mReceiver;

    private boolean mWaitingForNextKeyFrame = false;

    /**
     * Identity of the buffer last handed to the camera. The preview callback ignores any frame
     * whose array is not this exact object. stopPreview sets it to null so that late frames from
     * an old preview are dropped.
     */
    byte[] mCameraData = null;
    /**
     * Working copy of a preview frame. Colour conversion and the overlay change this copy, so the
     * camera's own buffer can be queued again at once. It is sized from the first frame after each
     * stopPreview.
     */
    byte[] mBufferReuse = null;
    /**
     * Holds at most 10 frames. offerFrameToBuffer blocks on put when the queue is full, and
     * FrameThread blocks on take when no codec exists.
     */
    protected ArrayBlockingQueue<ByteBuffer> mEncoded264 = new ArrayBlockingQueue<ByteBuffer>(10);
    /**
     * Buffers already written are returned here through offerCache so producers can reuse them. It
     * also holds at most 10, and offer silently drops any extra.
     */
    private ArrayBlockingQueue<ByteBuffer> mCached264 = new ArrayBlockingQueue<ByteBuffer>(10);
    /**
     * Encoder input colour format chosen by getColorFormat. It decides which NV21 conversion and
     * which rotation layout the preview callback uses.
     */
    protected int mColorFormat;
    private OrientationEventListener mEventListener;
    private int mLoopType;
    private TSChannel mChannel;
    protected short mFrameIdx;

    protected final Camera.CameraInfo mCameraInfo;

    /**
     * Last format reported by the codec. setRecorder passes it to a recorder that is attached
     * after the format event has already come and gone.
     */
    private MediaFormat mOutputFormat;

    /**
     * Codec configuration data (SPS/PPS) captured from the config output buffer. hwcodec copies it
     * in front of every key frame.
     */
    private ByteBuffer mSpspps;
    /**
     * Held weakly, so a callback with no other strong reference can be collected;
     * modifiedCameraParameter then treats it as absent.
     */
    private WeakReference<OnModifyCameraParameterCallback> mModifyCameraParameterCB;
    /**
     * Volatile so FrameThread and the preview callback see codec creation and release. It is typed
     * Object and cast back through getMediaCodec.
     */
    protected volatile Object mMediaCodec;
    /**
     * Milliseconds per frame, derived in setFrameRate. FrameThread sleeps three quarters of this
     * after each channel write.
     */
    protected int mTimePerFrame;
    protected long mLastRequestFrameTime;
    /**
     * Stream index. Broadcasts whose extra-idx differs are ignored, and error bundles and the stop
     * broadcast carry this value.
     */
    private final int mIdx;

    private final AddVideoOverlay mOverlay;
    
    /**
     * startPreview calls this after its own settings are applied. Returning true makes
     * startPreview re-check the preview size and apply the parameters again.
     */
    public interface OnModifyCameraParameterCallback{
        boolean onModifyCameraParameter( Camera.Parameters param );
    }

    public PreviewThread(Context context, int idx){
        this(context, "PreviewThread", android.os.Process.THREAD_PRIORITY_DEFAULT, idx);
    }
    public PreviewThread(Context context){
        this(context, "PreviewThread", android.os.Process.THREAD_PRIORITY_DEFAULT, 0);
    }
    /**
     * Keeps the application context rather than the caller's, so the long-lived thread does not
     * hold an Activity. The overlay is built with the same context and index.
     */
    public PreviewThread(Context context, String name, int priority, int idx){
        super(name, priority);
        mIdx = idx;
        mContext = context.getApplicationContext();
        // CameraInfo exists only from Gingerbread on. When it is null, openCamera and
        // getAdaptedRotateDegree decide by camera id instead.
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD){
            mCameraInfo = new Camera.CameraInfo();
        }else{
            mCameraInfo = null;
        }

        // Default of 50 ms per frame, the same value setFrameRate uses for a frame rate of 0.
        mTimePerFrame = 50;

        mOverlay = new AddVideoOverlay(mContext, mIdx);
    }

    /**
     * Runs for each preview frame delivered into a buffer queued with addCallbackBuffer. It serves
     * a pending one-shot snapshot, then, while streaming with a codec, converts the NV21 frame,
     * rotates it, draws the overlay and queues it as encoder input.
     */
    protected Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback(){

        // Scratch array for rotation, kept across frames and reallocated only when the frame size
        // changes. The local ByteBuffer named buffer further down shadows it.
        byte[] buffer;
          @Override
          public void onPreviewFrame(byte[] data, Camera camera){

              // Only the buffer currently held in mCameraData is processed and handed back to the
              // camera. Frames in any other array return here without being queued again.
              if(mCameraData == null || mCameraData != data || camera == null || data == null)
                  return;

              // The buffer goes back to the camera first. Every later step works on copies, so the
              // camera can fill it again while this frame is encoded.
              camera.addCallbackBuffer(data);
              // The callback is read once and cleared before use, so each snapshot request gets
              // exactly one frame, converted with the current size and JPEG quality.
              TakeShotCallback callback = mTakeShotCallback;
              if (callback != null){
                  mTakeShotCallback = null;
                  callback.onOneShot(nv21ToBitmap(data, mSize[0], mSize[1], mJpegQuality));
              }

              if(mBufferReuse == null){
                  mBufferReuse = new byte[data.length];
              }
              // Without a running FrameThread nobody drains encoder output, so nothing is queued
              // as input.
              if(!isStreaming()){
                  return;
              }

              if(mMediaCodec != null){
                  MediaCodec codec = getMediaCodec();
                  // Locked on the codec so this work does not interleave with another caller
                  // locking the same codec object.
                  synchronized (codec){
                      ByteBuffer[] inputBuffers = codec.getInputBuffers();
                      // A timeout of 0 means the frame is dropped when no input buffer is free,
                      // instead of stalling the camera thread.
                      int index = codec.dequeueInputBuffer(0);
                      if(index >= 0){
                          System.arraycopy(data, 0, mBufferReuse, 0, data.length);
                          byte[] out = mBufferReuse;
                          // The camera delivers NV21. Planar encoders get it converted by
                          // yuvConvert, and semi-planar ones by reordering the chroma pairs.
                          // getColorFormat only ever selects these four formats.
                          if(mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                                  || mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar){
                              YUVTransfer2.yuvConvert(mBufferReuse, mSize[0],mSize[1], 5);
                          }else if(mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                                  || mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar){
                              YUVTransfer2.nV21To420SP(mBufferReuse, mSize[0], mSize[1]);
                          }

                          int rotate = getAdaptedRotateDegree();
                          int width = mSize[0];
                          int height = mSize[1];
                          // For 90 or 270 degrees the frame is rotated into the scratch array and
                          // width and height swap. For example, 640x480 becomes 480x640, which
                          // matches the swapped size tryInitHWEncoder gives the encoder.
                          if(rotate%180 != 0){
                              if(buffer == null || buffer.length != out.length)
                                  buffer = new byte[out.length];
                              System.arraycopy(out, 0, buffer, 0, buffer.length);
                              out = buffer;
                              yuvRotate(out, (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                                      || mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) ? 0 : 1, mSize[0], mSize[1], rotate);
                              width = mSize[1];
                              height = mSize[0];
                          }

                          addOverlay2YUV(out, width, height);

                          // The count set by requestKeyFrame is only used up and logged here. No
                          // flag goes to queueInputBuffer.
                          if(mKeyFrmCount > 0){
                              mKeyFrmCount--;
                              Log.e("CameraThread", "request key frame!");
                          }
                          ByteBuffer buffer = inputBuffers[index];
                          buffer.clear();
                          // Copies no more than the input buffer's capacity, so a frame larger
                          // than the buffer is cut off rather than overflowing it.
                          int size = Math.min(buffer.capacity(), out.length);

                          buffer.put(out, 0, size);
                          // The wall-clock time in milliseconds, times 1000, becomes the
                          // presentation time in microseconds.
                          long ptsUsec = System.currentTimeMillis();
                          codec.queueInputBuffer(index, 0, size, ptsUsec * 1000, 0);
                      }

                  }
              }
          }
    };

    /**
     * Encodes an NV21 frame at the camera's current preview size to a JPEG of quality 80. The file
     * goes under MPUSDKManager.sPictureRoot, named by month, day and time, and the directory is
     * created when it is missing. Exceptions are only logged.
     */
    private static void takePicture(byte[] bytes, Camera camera) {
        Camera.Size previewSize = camera.getParameters().getPreviewSize();

        try {
            YuvImage yuvimage = new YuvImage(bytes, ImageFormat.NV21, previewSize.width, previewSize.height, null);

            File file = new File(MPUSDKManager.sPictureRoot);
            if (!file.exists()) {
                file.mkdirs();
            }

            String name = String.format("%s/%s.jpg", MPUSDKManager.sPictureRoot, new SimpleDateFormat("MM-dd HH.mm.ss").format(new Date()));

            FileOutputStream outStream = new FileOutputStream(name);
            yuvimage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 80, outStream);

            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            Log.e("Sys", "Error:" + e.getMessage());
        }
    }

    /**
     * True for characters in the CJK ideograph blocks, CJK symbols and punctuation, halfwidth and
     * fullwidth forms, and general punctuation.
     */
    private static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION;
    }

    /**
     * Draws the overlay onto the frame in place, with the frame's final orientation and size.
     */
    private void addOverlay2YUV(byte[]out, int width, int height){
        mOverlay.onVideo(out, width, height);
    }

    /**
     * Returns null when no written buffer is waiting for reuse.
     */
    protected ByteBuffer pollCache(){
        return mCached264.poll();
    }
    protected void offerCache(ByteBuffer buffer){
        mCached264.offer(buffer);
    }
    /**
     * Passes the frame to the recorder, reading the frame time from byte offset 4 of the header,
     * then queues it for FrameThread. A result of -5 counts as success. Any other nonzero result
     * sends RESULT_RECORD_ERROR once, and mRecordResultRR is then cleared so later failures stay
     * silent. put blocks while 10 frames are waiting.
     */
    protected void offerFrameToBuffer(ByteBuffer buffer) throws InterruptedException {
        synchronized (PreviewThread.this) {
            if (mMp4Recoder != null) {
                // the frame time is stored at byte offset 4 of the private header
                int result = mMp4Recoder.pumpVideoFrame(buffer.array(), buffer.position(), buffer.remaining(), buffer.getInt(4));
                if(result == -5)
                    result = 0;
                if (result != 0) {
                    if (mRecordResultRR != null) {
                        mRecordResultRR.send(RESULT_RECORD_ERROR, null);
                        mRecordResultRR = null;
                    }
                }
            }
        }
        mEncoded264.put(buffer);
    }
    /**
     * Writes the frame header in place. Seconds go at 0, the truncated millisecond clock at 4 and
     * the key flag at 8. Bytes 9 to 11 are skipped by get and getShort and keep their old
     * contents. Width and height, swapped for 90 or 270 degrees, go at 12 and 14. Fixed fields
     * fill 16 to 28, and a 180-degree flag goes at 29. The position is reset to 0 at the end.
     */
    private void swcodec(ByteBuffer buffer, byte key, long time){
        buffer.position(0);
        buffer.putInt((int)(time / 1000));
        buffer.putInt((int)time);
        buffer.put(key);
        buffer.get();
        buffer.getShort();

        int rotate = getAdaptedRotateDegree();

        boolean swap = rotate%180 != 0;

        short width = (short) (swap ? mSize[1] : mSize[0]);
        short height = (short) (swap ? mSize[0] : mSize[1]);

        buffer.putShort(width);
        buffer.putShort(height);

        buffer.putShort((short)1);
        buffer.put((byte)0x14);
        buffer.put((byte)0);
        buffer.putInt(0);
        buffer.putInt(0);

        buffer.put((byte)0x4);
        buffer.put((byte) (rotate == 180 ? 1 : 0));
        buffer.position(0);
    }

    /**
     * Registers a local broadcast receiver after the base thread starts. stopThread unregisters
     * it, so each start should be paired with a stop.
     */
    @Override
    public void startThread(ResultReceiver rr) {
        super.startThread(rr);
        final IntentFilter filter = new IntentFilter("ACTION_REQUEST_KEYFRAME");
        filter.addAction("ACTION_VIDEO_QUALITY_CHANGED");
        filter.addAction("com.melraro.android.mpu.ACTION_CHENNEL_LOGOUT");
        filter.addAction("action-F-plugin-insert-state-changed");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("ACTION_REQUEST_KEYFRAME")){
                    requestKeyFrame();
                }else if(intent.getAction().equals("ACTION_VIDEO_QUALITY_CHANGED")){
                    // Only this stream's index is acted on. The bitrate defaults to 500000, and
                    // the encoder is reset with that bitrate and a frame rate of 20.
                    int bitrate = intent.getIntExtra("EXTRA_BITRATE", 500000);
                    int idx = intent.getIntExtra("extra-idx", 0);
                    if(idx != mIdx)
                        return;
                    int framerate = intent.getIntExtra("EXTRA_FRAMERATE", 10);
                    try {
                        resetEncoder(bitrate, 20);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else if(intent.getAction().equals("com.melraro.android.mpu.ACTION_CHENNEL_LOGOUT")){
                    // Stops the camera, ends the frame loop so FrameThread has exited, then stops
                    // this thread.
                    stopCamera();
                    endFrameLoop();
                    stopThread();
                }else if(intent.getAction().equals("action-F-plugin-insert-state-changed")){
                    boolean inserted = intent.getBooleanExtra("extra-F-plugin-inserted", false);
                    // Switches cameras when the plugin appears while camera 0 is open, or
                    // disappears while another camera is open. That makes the switch depend on
                    // both the plugin state and the current camera.
                    if((mCameraId == 0 && inserted)
                            || (mCameraId != 0 && !inserted)){
                        switchCamera();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
    }

    public MediaCodec getMediaCodec() {
        return (MediaCodec) mMediaCodec;
    }

    /**
     * Unregisters first, so no broadcast can call back into a thread that is shutting down.
     */
    @Override
    public void stopThread() {
        if(mReceiver != null){
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.stopThread();
    }

    /**
     * On the handler looper from API 19 on, the request-sync parameter makes the codec emit a sync
     * frame soon. Otherwise mKeyFrmCount is set for the preview callback. From other threads the
     * call is posted as message 16, which PreviewHandler routes back here.
     */
    public void requestKeyFrame() {
        if(Looper.myLooper() == mHandler.getLooper()){
            if(mMediaCodec != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                Bundle bundle = new Bundle();
                bundle.putInt("request-sync", 0);
                getMediaCodec().setParameters(bundle);
                Log.i(TAG, "key frame will come soon.");
            }else
                mKeyFrmCount = 1;

        }else {
            // handled by PreviewHandler as a key frame request
            mHandler.obtainMessage(16).sendToTarget();
        }
    }

    /**
     * Frame rate is applied before bitrate. setBitRate only changes a live codec.
     */
    public void resetEncoder(int bitRate, int frameRate) throws IOException {
        setFrameRate(frameRate);
        setBitRate(bitRate);
    }

    /**
     * True while a FrameThread is wanted, whether it writes to a channel, a recorder or both.
     */
    public boolean isStreaming(){
        return mReadThread != null;
    }

    /**
     * Attaching a recorder: the recorder and receiver are swapped in under the shared lock. A
     * known output format is passed along because the codec reports it only once. The frame loop
     * is started, a camera buffer is queued, and a key frame is requested so the file starts on a
     * sync frame. Passing null detaches the recorder and ends the loop only when no channel is
     * attached.
     */
    public void setRecorder(Mp4Recorder recorder, ResultReceiver rr){
        if(recorder != null){
            synchronized (PreviewThread.this) {
                mMp4Recoder = recorder;
                mFirstKeyfrmFethced = false;
                mRecordResultRR = rr;
                if((mMp4Recoder != null) && (mOutputFormat != null)){
                    mMp4Recoder.setVideoFormat(mOutputFormat);
                }
            }
            beginFrameLoop();
            tryFeedCamera();

            requestKeyFrame();
            mLoopType |= WRITE_FRAME_LOCAL_PATH;
        }else{
            synchronized (PreviewThread.this) {
                Log.i("CameraThread", "setRecorder2");
                mRecordResultRR = null;
                mMp4Recoder = null;
            }
            // With neither a channel nor a recorder, FrameThread would stop on its own. Ending the
            // loop here also waits for it to finish.
            if (mChannel == null)
                endFrameLoop();
            mLoopType &= ~WRITE_FRAME_LOCAL_PATH;

        }
    }

    /**
     * Installs PreviewHandler so posted messages reach the preview-specific handlers below.
     */
    @Override
    protected void initHandler(){
        mHandler = new PreviewHandler(this);
    }

    /**
     * Exceptions from the camera are printed and swallowed, so callers get no signal when
     * unlocking fails.
     */
    protected void unLockCamera(){
        Camera camera = mCamera;
        if(camera == null)
            return;

        try{
            camera.unlock();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The width and height arguments are not passed on. autoFocus reports through mAutoFocusCB.
     */
    protected void focusCamera(int width, int height) {
        Camera camera = mCamera;
        if(camera == null)
            return;
        try {
            camera.autoFocus(mAutoFocusCB);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Queues the current frame buffer again, for example after takePicture restarts the preview.
     * It does nothing while the camera or buffer is missing.
     */
    protected void feedCamera() {
        Camera camera = mCamera;
        if(camera == null )
            return;

        byte[] data = mCameraData;
        if(data == null)
            return;

        camera.addCallbackBuffer(data);
    }
    protected void lockCamera(){
        Camera camera = mCamera;
        if(camera == null)
            return;

        try {
            camera.reconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the preview size, frame rate, picture size, NV21 format and JPEG quality. It lets
     * the optional callback adjust the parameters, attaches the surface or texture, then starts
     * the preview with four callback buffers. Size changes are reported through mRR. Any exception
     * releases the camera and clears mCamera.
     */
    protected void startPreview() {

        SurfaceView surfaceView = mSurfaceView;
        TextureView surfaceTexture = mSurfaceTexture;

        Camera camera = mCamera;

        if (camera == null) {
            Log.e("CameraThread", "start preview failed, Camera is null");
            return;
        }

        if(surfaceView == null && surfaceTexture == null){
            Log.e("CameraThread", "start preview failed, SurfaceView and  SurfaceTexture is null");
            return;
        }

        Camera.Parameters params = camera.getParameters();
        try{
            // The requested size is snapped to a supported preview size, and the adjusted size is
            // reported as RESULT_PREVIEW_SIZE_INVALID.
            if (determineClosestSupportedResolution(params, mSize)) {
                if(mRR != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(EXTRA_WIDTH, mSize[0]);
                    bundle.putInt(EXTRA_HEIGHT, mSize[1]);
                    mRR.send(RESULT_PREVIEW_SIZE_INVALID, bundle);
                }
            }

            params.setPreviewSize(mSize[0], mSize[1]);
            params.setPictureFormat(256);

            // Uses the widest top frame rate the camera offers. See
            // determineMaximumSupportedFramerate.
            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD){
                int[] fpsRange = determineMaximumSupportedFramerate(params);
                params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            }

            camera.setParameters(params);

            // Picture settings are applied in a separate setParameters call inside their own try,
            // so a rejected picture size or quality leaves the preview settings in place.
            try {
                if (determineClosestSupportedPictureResolution(params, mTakePictureSize)) {
                    if (mRR != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(EXTRA_WIDTH, mTakePictureSize[0]);
                        bundle.putInt(EXTRA_HEIGHT, mTakePictureSize[1]);
                        mRR.send(RESULT_TAKE_PICTURE_SIZE_INVALID, bundle);
                    }
                }
                params.setPictureSize(mTakePictureSize[0], mTakePictureSize[1]);
                params.setPreviewFormat(ImageFormat.NV21);
                params.setJpegQuality(mJpegQuality);
                camera.setParameters(params);
            }catch (RuntimeException e){
                e.printStackTrace();
            }

            // After the callback, a changed preview size is snapped to a supported one and
            // reported again before the parameters are reapplied. A failure here is only printed.
            if(modifiedCameraParameter(params)){
                int prew_width = params.getPreviewSize().width;
                int prew_height = params.getPreviewSize().height;
                boolean modified = !(mSize[0] == prew_width && mSize[1] == prew_height);
                if(modified){
                    mSize[0] = prew_width;
                    mSize[1] = prew_height;
                    determineClosestSupportedResolution(params, mSize);
                    if (mRR != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(EXTRA_WIDTH, mSize[0]);
                        bundle.putInt(EXTRA_HEIGHT, mSize[1]);
                        mRR.send(RESULT_PREVIEW_SIZE_INVALID, bundle);
                    }
                    params.setPreviewSize(mSize[0], mSize[1]);
                }
                try{
                    camera.setParameters(params);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // A SurfaceView takes priority. The texture is used only when no SurfaceView is set;
            // the early return above ensures one of them exists.
            if(surfaceView != null)
                camera.setPreviewDisplay(surfaceView.getHolder());
            else
                camera.setPreviewTexture(surfaceTexture.getSurfaceTexture());
            camera.setPreviewCallbackWithBuffer(mPreviewCallback);
            camera.startPreview();
            Log.i("CameraThread", "size : " + mSize[0] + ", " + mSize[1]);
            // The assertion requires mCameraData to be null, so startPreview must come first or
            // follow stopPreview. Four buffers of width*height*bits/8 bytes are queued, for
            // example 640*480*12/8 = 460800 for NV21. Only the last one stays in mCameraData, and
            // the callback accepts only that one.
            if(DEBUG) {
                Assert.assertNull(mCameraData);
                Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
                int bitsPerPixel = ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat());
                for (int i = 0; i < 4; ++i) {
                    mCameraData = new byte[previewSize.width * previewSize.height * bitsPerPixel / 8];
                    camera.addCallbackBuffer(mCameraData);
                }
            }
        }catch (Exception e){
            camera.release();
            mCamera = null;
            e.printStackTrace();
        }
    }

    /**
     * Synchronized together with the setter, so the weak reference is not swapped while it is
     * read. It returns false when no callback is set or the callback has been collected.
     */
    protected synchronized boolean modifiedCameraParameter(Camera.Parameters param){
        if(mModifyCameraParameterCB == null)
            return false;
        OnModifyCameraParameterCallback callback = mModifyCameraParameterCB.get();
        if(callback != null)
            return callback.onModifyCameraParameter(param);
        return false;
    }

    public synchronized void setOnModifyCameraParameterCallback(OnModifyCameraParameterCallback callback){
        mModifyCameraParameterCB = new WeakReference<OnModifyCameraParameterCallback>(callback);
    }

    /**
     * Both buffers are cleared even when stopping fails, so the next startPreview passes its null
     * check and reallocates them at the new size.
     */
    protected void stopPreview() {
        Camera camera = mCamera;
        if (camera != null) {
            try {
                camera.stopPreview();
                Log.e("CameraThread", "stopPreview");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("CameraThread", "stopPreview failed:camera is null!");
        }

        mCameraData = null;
        mBufferReuse = null;
    }
    /**
     * The orientation listener is disabled and dropped. mCamera is set to null before release, so
     * code that copies the field afterwards sees no camera.
     */
    protected void releaseCamera() {
        OrientationEventListener listener = mEventListener;
        if(listener != null){
            listener.disable();
            mEventListener = null;
        }
        Camera camera = mCamera;
        if(camera != null){
            mCamera = null;
            camera.release();
        }
    }

    /**
     * An id of -1 reopens the current mCameraId, and a failed open returns silently. The display
     * orientation is worked out once and cached. The size check is repeated, and mCamera is
     * assigned last, after setup and the counter resets.
     */
    protected void openCamera(int id) throws IOException {
        Camera camera;
        final int cameraId = id == -1 ? mCameraId : id;
        if((camera = openCameraOf(cameraId)) == null)
            return;
        if(mCameraInfo != null)
            Camera.getCameraInfo(cameraId, mCameraInfo);

        // A cached nonzero orientation is reused. Only a value of 0 is recomputed, from the screen
        // rotation index 0 to 3, which maps to 0, 90, 180 or 270 degrees.
        if(mDisplayOrientationDegree == 0){
            int degree = 0;
            switch (mScreenRotation) {
                case 0: degree = 0; break;
                case 1: degree = 90; break;
                case 2: degree = 180; break;
                case 3: degree = 270; break;
            }
            if(mCameraInfo != null){
                if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // Front camera mirror compensation. For example, orientation 270 with screen
                    // degree 90 gives (360 - 0) % 360 = 0, while orientation 270 with degree 0
                    // gives 90.
                    mDisplayOrientationDegree = (360 - (mCameraInfo.orientation + degree) % 360) % 360;  // compensate the mirror
                } else {  // back-facing

                    // Back camera. For example, orientation 90 with degree 0 gives 90, and with
                    // degree 270 gives (90 - 270 + 360) % 360 = 180.
                    mDisplayOrientationDegree = (mCameraInfo.orientation - degree + 360) % 360;
                }
            }else{
                mDisplayOrientationDegree = (360 - degree)%360;
            }
            camera.setDisplayOrientation(mDisplayOrientationDegree);
        }else{
            camera.setDisplayOrientation(mDisplayOrientationDegree);
        }

        if (determineClosestSupportedResolution(camera.getParameters(), mSize)) {
            if(mRR != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRA_WIDTH, mSize[0]);
                bundle.putInt(EXTRA_HEIGHT, mSize[1]);
                mRR.send(RESULT_PREVIEW_SIZE_INVALID, bundle);
            }
        }

        // The listener is kept so releaseCamera can disable it. It is never enabled here.
        mEventListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
            }
        };

        mCameraId = cameraId;
        mFrameCount = 0;
        mIsWaitingKeyFrm = false;
        mCamera = camera;
    }

    /**
     * Sets the JPEG rotation in the camera parameters. Calls from other threads are posted as
     * message 17 carrying the degree in arg1, and PreviewHandler routes them back here.
     */
    private void setRotation(int rotate){
        if(Looper.myLooper() != mHandler.getLooper()){
            // handled by PreviewHandler as a rotation change
            mHandler.obtainMessage(17, rotate, 0).sendToTarget();
            return;
        }
        Camera camera = mCamera;
        if(camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(rotate);
        camera.setParameters(parameters);
    }

    /**
     * The frame loop is ended first, so FrameThread has stopped using the codec before it is
     * released under the shared lock.
     */
    protected void releaseEncoder() {
        endFrameLoop();

        if (mMediaCodec != null){
            synchronized (PreviewThread.this){
                getMediaCodec().release();
                mMediaCodec = null;
            }

        }
    }

    protected void acqureEncoder() throws IOException {
        tryInitHWEncoder();
    }

    protected void onRead264FromOmx(){

    }

    public boolean takePicture(String path, int quality) {
        return false;
    }

    /**
     * One candidate encoder: its name, the preferred input colour format, and a sort weight.
     */
    static class CodecInfo {
        String mName;
        int mColorFormat;
        int mWeight = 0;
    }

    /**
     * Returns the first encoder from listEncoders, or throws IOException when no encoder supports
     * the MIME type with a usable colour format.
     */
    public static CodecInfo selectCodec(Context context, final String mimeType) throws IOException {
        ArrayList<CodecInfo> codecList = listEncoders(mimeType);
        if(codecList.isEmpty())
            throw new IOException("no encoder!");
        return codecList.get(0);
    }

    /**
     * Collects every encoder that supports the MIME type and offers one of the four colour formats
     * getColorFormat accepts.
     */
    public static ArrayList<CodecInfo> listEncoders(final String mimeType) {
        ArrayList<CodecInfo> list = new ArrayList<CodecInfo>();
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder())
                continue;
            if (!codecMatch(mimeType, codecInfo))
                continue;

            String name = codecInfo.getName();

            int format = getColorFormat(codecInfo);
            if (format == 0)
                continue;

            CodecInfo info = new CodecInfo();
            info.mName = name;
            info.mColorFormat = format;
            info.mWeight = 1;
            list.add(info);
        }
        // Every entry has weight 1, and Collections.sort is stable, so the result keeps the
        // MediaCodecList order.
        Collections.sort(list, new Comparator<CodecInfo>() {

            @Override
            public int compare(CodecInfo lhs, CodecInfo rhs) {
                return rhs.mWeight - lhs.mWeight;
            }
        });
        return list;
    }

    /**
     * A case-insensitive match against any type the codec supports.
     */
    public static boolean codecMatch(String mimeType, MediaCodecInfo codecInfo) {
        String[] types = codecInfo.getSupportedTypes();
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Capabilities are always read for AVC, whatever MIME type the caller matched. Preference
     * order: semi-planar, planar, packed planar, then TI packed semi-planar. It returns 0 when
     * none is offered, and listEncoders skips such codecs.
     */
    public static int getColorFormat(MediaCodecInfo codecInfo) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE_VIDEO_AVC);
        int[] colors = new int[capabilities.colorFormats.length];
        System.arraycopy(capabilities.colorFormats, 0, colors, 0, capabilities.colorFormats.length);
        Log.i(TAG, String.format("color format for %s : %s", codecInfo.getName(), Arrays.toString(colors)));
        List<Integer> formats = new ArrayList<>();
        for (int type : colors) {
            formats.add(Integer.valueOf(type));
        }

        if(formats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)){
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }else if (formats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        } else if (formats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;

        } else if (formats.contains(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
            return MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
        }
        return 0;
    }

    /**
     * Does nothing when a codec already exists. Otherwise it selects an encoder, configures it at
     * the rotated preview size, starts it, and only then publishes it in mMediaCodec.
     */
    protected void tryInitHWEncoder() throws IOException {
        if(mMediaCodec != null)
            return;
        CodecInfo info = null;
        try {
            info = selectCodec(mContext, MIME_TYPE_VIDEO_AVC);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(info == null)
            throw new IOException("初始化编码库失败，未找到编码库...");

        if(info.mName.equals(MX2_AVC_ENCODER))
            throw new IOException("初始化编码库失败...");

        MediaCodec codec = MediaCodec.createByCodecName(info.mName);
        int rotate = getAdaptedRotateDegree();
        boolean swap = rotate%180 != 0;
        // Width and height swap for 90 or 270 degrees, so the encoder size matches the rotated
        // frames the preview callback queues.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE_VIDEO_AVC, swap ? mSize[1]:mSize[0], swap ? mSize[0] : mSize[1]);
        // Bitrate is width*height*20*2*0.07. For example, 640x480 gives 307200*2.8 = 860160 bits
        // per second.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, (int)(mSize[0]*mSize[1] * 20 * 2 * 0.07));
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, info.mColorFormat);
        // Asks for one sync frame per second at the configured 20 fps.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        Log.e(TAG, "before config codec.codec:" + info.mName + ",format:=" + mediaFormat.toString());
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        mMediaCodec = codec;
        mColorFormat = info.mColorFormat;
    }
    /**
     * Picks the range with the highest maximum, breaking ties by the higher minimum. For example,
     * (15000,15000), (15000,30000) and (30000,30000) give (30000,30000). An empty list returns {0,
     * 0}.
     */
    public static int[] determineMaximumSupportedFramerate(Camera.Parameters parameters) {
        int[] maxFps = new int[]{0, 0};
        List<int[]> supportedFpsRanges = parameters.getSupportedPreviewFpsRange();
        Iterator<int[]> localIterator = supportedFpsRanges.iterator();
        String fpsRangeStr = "Supported frame rates: ";
        while (localIterator.hasNext()) {
            int[] fpsRange = (int[]) localIterator.next();
            fpsRangeStr = fpsRangeStr + fpsRange[0] / 1000 + "-" + fpsRange[1] / 1000 + "fps" + (localIterator.hasNext() ? ", " : "");
            if ((fpsRange[1] > maxFps[1]) || ( (fpsRange[0] > maxFps[0]) && (fpsRange[1] == maxFps[1]) ) )
                maxFps = fpsRange;
        }
        Log.v(TAG, fpsRangeStr);
        return maxFps;
    }


    /**
     * Determine the supported preview resolution closest to a target resolution.
     *
     * @param parameters
     * @param targetDimensionForModification Target resolution, and output value.
     * @return Whether the resolution was modified
     */
    public static boolean determineClosestSupportedResolution(Camera.Parameters parameters,
                                                        int targetDimensionForModification[]) {
        // By default, assume we won't have to modify the resolution
        boolean modifiedResolution = false;

        // Get all supported sizes
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        // An exact match returns false at once without changing the array.
        for(Camera.Size size : supportedPreviewSizes){
            if(size.width == targetDimensionForModification[0] && size.height == targetDimensionForModification[1])
                return false;
        }

        // Otherwise the first size whose width is strictly closest wins. For example, a target of
        // 1000x600 against 1280x720, 960x540 and 800x600 gives deltas 280, 40 and 200, so it
        // becomes 960x540 and returns true. An empty list writes 0x0.
        int deltaWidth = Integer.MAX_VALUE;
        int targetWidth = 0;
        int targetHeight = 0;

        String sizeStr = "Supported resolutions: ";
        for (Iterator<Camera.Size> iterator = supportedPreviewSizes.iterator(); iterator.hasNext(); )
        {
            Camera.Size size = iterator.next();
            sizeStr += size.width + "x" + size.height + (iterator.hasNext() ? ", " : "");

            int widthLost = Math.abs(targetDimensionForModification[0] - size.width);

            // closeness is judged by width only
            if (widthLost < deltaWidth)
            {
                deltaWidth = widthLost;
                targetWidth = size.width;
                targetHeight = size.height;
            }
        }

        if (DEBUG) Log.v(TAG, sizeStr);

        if (targetDimensionForModification[0] != targetWidth ||
                targetDimensionForModification[1] != targetHeight)
        {
            if (DEBUG) Log.v(TAG, "Resolution modified: " +
                           targetDimensionForModification[0] + "x" + targetDimensionForModification[1] +
                           "->" + targetWidth + "x" + targetHeight);

            modifiedResolution = true;
            targetDimensionForModification[0] = targetWidth;
            targetDimensionForModification[1] = targetHeight;
        }

        return modifiedResolution;
    }


    /**
     * Determine the supported picture resolution closest to a target resolution.
     *
     * @param parameters
     * @param targetDimensionForModification Target resolution, and output value.
     * @return Whether the resolution was modified
     */
    public static boolean determineClosestSupportedPictureResolution(Camera.Parameters parameters,
                                                              int targetDimensionForModification[]) {
        // By default, assume we won't have to modify the resolution
        boolean modifiedResolution = false;

        // Get all supported sizes
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPictureSizes();

        // Unlike the preview version, there is no exact-match pass. A target of 1280x960 against
        // 1280x720 followed by 1280x960 keeps 1280x720, because the second delta of 0 is not less
        // than the first, so the method returns true.
        int deltaWidth = Integer.MAX_VALUE;
        int targetWidth = 0;
        int targetHeight = 0;

        String sizeStr = "Supported resolutions: ";
        for (Iterator<Camera.Size> iterator = supportedPreviewSizes.iterator(); iterator.hasNext(); )
        {
            Camera.Size size = iterator.next();
            sizeStr += size.width + "x" + size.height + (iterator.hasNext() ? ", " : "");

            int widthLost = Math.abs(targetDimensionForModification[0] - size.width);

            // closeness is judged by width only
            if (widthLost < deltaWidth)
            {
                deltaWidth = widthLost;
                targetWidth = size.width;
                targetHeight = size.height;
            }
        }

        if (DEBUG) Log.v(TAG, sizeStr);

        if (targetDimensionForModification[0] != targetWidth ||
                targetDimensionForModification[1] != targetHeight)
        {
            if (DEBUG) Log.v(TAG, "Resolution modified: " +
                    targetDimensionForModification[0] + "x" + targetDimensionForModification[1] +
                    "->" + targetWidth + "x" + targetHeight);

            modifiedResolution = true;
            targetDimensionForModification[0] = targetWidth;
            targetDimensionForModification[1] = targetHeight;
        }

        return modifiedResolution;
    }

    /**
     * Starts FrameThread on the handler looper, posting message 15 when called from elsewhere. It
     * does nothing when a loop is already running, and resets the frame index for a new loop.
     */
    protected void beginFrameLoop(){
        if(Looper.myLooper() != mHandler.getLooper()){
            // handled by PreviewHandler as a frame loop start
            mHandler.obtainMessage(15).sendToTarget();
            return;
        }
        if(isStreaming())
            return;
        mFrameIdx = 0;
        mReadThread = new FrameThread();
        mReadThread.start();
    }

    /**
     * Stores the channel and sets the remote bit. A running loop picks up mChannel on its next
     * pass and just gets the 277 notice FrameThread would otherwise send when it starts.
     */
    public void beginFrameLoop(TSChannel channel){
        if (null == channel)
            throw new NullPointerException("channel is null!");
        mChannel = channel;
        mLoopType |= WRITE_FRAME_REMOTE_CHANNEL;
        if(isStreaming()){
            if(mRR != null)
                mRR.send(277, null);
        }else {
            beginFrameLoop();
        }

    }

    /**
     * Clears the field first so the loop condition fails. The interrupt wakes a blocked take or
     * sleep, and join waits for FrameThread to finish.
     */
    public void endFrameLoop(){
        Thread old = mReadThread;
        if(old != null){
            mReadThread = null;
            old.interrupt();
            try {
                old.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the degrees frames are rotated by before encoding. An explicit mFrameRotateDegree
     * other than -1 wins. A display orientation of 0 means no rotation. Otherwise back cameras, or
     * camera 0 without CameraInfo, get 90 and the rest get 270.
     */
    protected int getAdaptedRotateDegree() {
        if(mFrameRotateDegree != -1)
            return mFrameRotateDegree;

        if(mDisplayOrientationDegree == 0)
            return 0;

        if (mCameraInfo == null) {
            if(mCameraId == 0){
                return 90;
            }else{
                return 270;
            }
        } else if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {

            return 90;
        } else {
            return 270;
        }
    }

    /**
     * Format 0 is planar and format 1 is semi-planar. Each plane is rotated in place by
     * YUVTransfer2.
     */
    private static void yuvRotate(byte[] data, int format, int width, int height, int degree) {
        if (format == 0) {
            // planar: Y plane followed by two quarter-size chroma planes
            YUVTransfer2.rotateMatrix(data, 0, width, height, degree);
            int ySize = width * height;
            // For 640x480, Y uses 307200 bytes, U starts at 307200 as 320x240, and V starts at
            // 307200 + 76800 = 384000.
            int uOffset = ySize + 0;
            int halfWidth = width / 2;
            int halfHeight = height / 2;
            YUVTransfer2.rotateMatrix(data, uOffset, halfWidth, halfHeight, degree);
            YUVTransfer2.rotateMatrix(data, uOffset + ySize / 4, halfWidth, halfHeight, degree);
        } else if (format == 1) {
            // semi-planar: Y plane followed by interleaved chroma pairs
            YUVTransfer2.rotateMatrix(data, 0, width, height, degree);
            // Interleaved chroma pairs are rotated as 16-bit elements over a half-width,
            // half-height grid, which keeps each U/V pair together.
            YUVTransfer2.rotateShortMatrix(data, width * height + 0, width / 2, height / 2, degree);
        }
    }

    /**
     * Writer loop. It takes frames from the codec, or from mEncoded264 when there is none, and
     * writes each to the channel and, through the recorder, to the file. It runs until mReadThread
     * is cleared, or until neither a channel nor a recorder remains.
     */
    class FrameThread extends Thread{

        /**
         * Output copy buffer. It starts at width*height bytes and only grows, so a returned frame
         * stays valid only until the next hwcodec call.
         */
        byte[] mHwBufferReuse;
        Object mBufferInfo = null;

        public FrameThread(){
            super("READ_264_LOOPER");
        }

        @Override
        public void run() {
            TSChannel channel = mChannel;
            // Sends 277 once at start when a channel is already attached, the same notice
            // beginFrameLoop(TSChannel) sends for a running loop.
            if(mRR != null && channel != null){
                mRR.send(277, null);
            }
            Object mediaCodec = mMediaCodec;
            if(mediaCodec != null){
                mBufferInfo = new MediaCodec.BufferInfo();
                mHwBufferReuse = new byte[mSize[0] * mSize[1]];
            }
            try{
                // Channel, codec and recorder presence are read again on every pass, so they can
                // be attached or removed while the loop runs.
                while (mReadThread != null) {
                    channel = mChannel;
                    mediaCodec = mMediaCodec;
                    boolean recording = false;
                    synchronized(PreviewThread.this){
                        recording = mMp4Recoder != null;
                    }

                    ByteBuffer buffer = null;
                    // With no codec, take blocks until offerFrameToBuffer supplies a frame, so an
                    // interrupt from endFrameLoop is what ends the wait.
                    if(mediaCodec == null){
                        buffer = mEncoded264.take();
                    }else{
                        buffer = hwcodec(getMediaCodec());
                        if(buffer == null)
                            continue;
                    }

                    if(channel != null){
                        boolean ok;
                        // The write is retried every millisecond until writeVideoFrame returns
                        // true.
                        do {

                            if(recording){
                                try {
                                    ok = MPUSdk.writeVideoFrame(mIdx, channel, buffer);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // While recording, a channel IOException only drops the
                                    // channel and reports 278 with the index, so recording
                                    // continues. Without a recorder, the IOException leaves the
                                    // loop through the outer catch.
                                    channel = null;
                                    mChannel = null;
                                    if (mRR != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("extra-idx", mIdx);
                                        mRR.send(278, bundle);
                                    }
                                    ok = true;
                                }
                            }else {
                                ok = MPUSdk.writeVideoFrame(mIdx, channel, buffer);
                            }
                            if (!ok)
                                Thread.sleep(1);
                        }while (!ok);
                        // Paces channel writes at three quarters of a frame. At 20 fps that is
                        // 50*3/4 = 37 ms with integer division, although the log prints 37.5.
                        if(mTimePerFrame > 0){
                            int sleep = mTimePerFrame * 3/4;
                            Thread.sleep(sleep);
                            SL.i(TAG, String.format("write video sleep:%s ms", mTimePerFrame * 0.75));
                        }
                    }else if(!recording){
                        break;
                    }

                    // Only queued buffers are recycled. Codec frames share mHwBufferReuse and are
                    // never cached.
                    if(mediaCodec == null){
                        offerCache(buffer);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (mRR != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra-idx", mIdx);
                    mRR.send(278, bundle);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                Log.i(TAG, "im finally");
                // The stop broadcast goes out only when the loop ended by itself. When
                // endFrameLoop cleared mReadThread first, nothing is sent.
                boolean sendStop = mReadThread != null;
                mReadThread = null;
                if(sendStop){
                    Intent stoped = new Intent("ACTION_VIDEO_STOPED");
                    stoped.putExtra("extra-idx", mIdx);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(stoped);
                }
                // Frames queued for this loop are dropped, so a new loop does not write stale
                // data.
                mEncoded264.clear();
                mCached264.clear();
            }

        }

        /**
         * Drains one output buffer, waiting up to 30 ms. A format change is stored and passed to
         * the recorder. A config buffer is saved as mSpspps. Any other buffer goes to the recorder
         * and is returned as a header-prefixed frame. It returns null on timeout, format change or
         * config data.
         */
        private ByteBuffer hwcodec(MediaCodec codec) {
            MediaCodec.BufferInfo bufferInfo = (MediaCodec.BufferInfo)mBufferInfo;
            int index = codec.dequeueOutputBuffer(bufferInfo, 30000);
            if(index < 0){
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    Log.i(TAG, "OUTPUT FORMAT CHANGED TO : " + outputFormat);
                    mOutputFormat = outputFormat;
                    synchronized (PreviewThread.this) {
                        if(mMp4Recoder != null){
                            mMp4Recoder.setVideoFormat(outputFormat);
                        }
                    }
                }
            }else{
                ByteBuffer[] codeccontexts = codec.getOutputBuffers();
                ByteBuffer context = codeccontexts[index];
                // Limits the buffer to the valid range before the recorder reads it, and before
                // the copies below, which use the same position.
                context.limit(bufferInfo.offset + bufferInfo.size);
                context.position(bufferInfo.offset);
                synchronized (PreviewThread.this) {
                    if(mMp4Recoder != null) {
                        int result = mMp4Recoder.pumpVideoFrame(context, bufferInfo);
                        if(result != 0){
                            if(mRecordResultRR != null){
                                mRecordResultRR.send(RESULT_RECORD_ERROR, null);
                                mRecordResultRR = null;
                            }
                        }
                    }
                }

                // The recorder has already seen the config buffer above. Afterwards the buffer is
                // copied into mSpspps and not returned as a frame.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mSpspps = ByteBuffer.wrap(new byte[bufferInfo.size]);
                    context.get(mSpspps.array());
                    Log.e("CameraThread", "sps pps ! ");
                    codec.releaseOutputBuffer(index, false);
                    return null;
                }

                boolean keyframe = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;

                if(keyframe){
                    Log.e("CameraThread","key frm !");
                }

                // key frames carry the sps/pps right after the 40 byte header
                int spsppsLen = keyframe && mSpspps != null ? mSpspps.capacity() : 0;
                // Non-key frames have a 40-byte header. Key frames also carry the saved SPS/PPS
                // starting at offset 40.
                int priveDataLen = spsppsLen + 40;

                // Example: 20 bytes of SPS/PPS and a 5000-byte key frame give a header of 60 and a
                // total of 5060, with data at 60. A 3000-byte delta frame gives 3040, with data at
                // 40.
                int totalLen = priveDataLen + bufferInfo.size;

                if(mHwBufferReuse.length < totalLen){
                    mHwBufferReuse = new byte[totalLen];
                }

                int rotate = getAdaptedRotateDegree();

                // Little-endian layout. Seconds go at 0, the truncated millisecond clock at 4, the
                // key flag at 8, and width and height at 12 and 14. Fixed fields fill up to offset
                // 29, and bytes 30 to 39 keep whatever the reused array held.
                ByteBuffer frame = ByteBuffer.wrap(mHwBufferReuse, 0, totalLen);
                frame.order(ByteOrder.LITTLE_ENDIAN);

                frame.putInt((int)(System.currentTimeMillis()/1000));
                frame.putInt((int)(System.currentTimeMillis()));

                frame.put((byte)(keyframe ? 1 : 0));
                frame.put((byte)0x00);
                frame.putShort((short)0);

                boolean swap = rotate%180 != 0;
                short width = (short) (swap ? mSize[1] : mSize[0]);
                short height = (short) (swap ? mSize[0] : mSize[1]);

                frame.putShort(width);
                frame.putShort(height);

                frame.putShort((short)1);
                frame.put((byte)0x14);
                frame.put((byte)0);
                frame.putInt(0);
                frame.putInt(0);

                frame.put((byte)0x4);
                frame.put((byte) (rotate == 180 ? 1 : 0));
                // clear resets mSpspps's position, so the whole parameter set is copied every
                // time, starting at offset 40.
                if(spsppsLen != 0){

                    mSpspps.clear();
                    mSpspps.get(mHwBufferReuse, 40, spsppsLen);
                }

                // The payload follows the header and any SPS/PPS. The codec buffer is released
                // right after, so the frame holds only the copy.
                context.get(mHwBufferReuse, priveDataLen, bufferInfo.size);
                context.clear();
                codec.releaseOutputBuffer(index, false);
                frame.position(0);
                return frame;
            }
            return null;
        }
    }
    /**
     * Runs on this thread, otherwise defers to the base class. The shutter callback only logs.
     * After the JPEG is delivered, the preview is restarted and fed, because taking a picture
     * stops it. A RuntimeException is reported as 274 with its message.
     */
    @Override
    public void takePicture(Camera.PictureCallback jpegCB) {
        if(Thread.currentThread() == this){
            final Camera c = mCamera;
            if(c == null)
                return;
            Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback(){
                @Override
                public void onShutter(){
                    Log.i("CameraThread", "shutter!");
                }
            };
            Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] paramArrayOfByte, Camera paramCamera) {
                    jpegCB.onPictureTaken(paramArrayOfByte, paramCamera);
                    c.startPreview();
                    tryFeedCamera();
                }
            };
            try {
                c.takePicture(shutterCallback, null, null, pictureCallback);
            }catch(RuntimeException e){
                e.printStackTrace();
                if(mRR != null){
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_message_detail", e.getMessage());
                    mRR.send(274, bundle);
                }
            }
        }
        else
            super.takePicture(jpegCB);
    }


    /**
     * A frame rate of 0 is treated as 20, giving 50 ms, and 15 fps gives 66 ms. A negative rate
     * gives a negative interval, and FrameThread then skips its pause.
     */
    @Override
    public void setFrameRate(int framerate) {
        super.setFrameRate(framerate);
        mTimePerFrame = 1000/(framerate == 0 ? 20 : framerate) ;
        Object mediaCodec = mMediaCodec;
    }

    /**
     * Changes a live codec's bitrate under the shared lock. It is ignored when there is no codec
     * or the value is 0 or less, and needs API 19 for the setParameters call.
     */
    @Override
    public void setBitRate(int bitRate) {
        super.setBitRate(bitRate);
        synchronized (PreviewThread.this){
            if(mMediaCodec != null && bitRate > 0){
                Bundle param = new Bundle();
                param.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((MediaCodec)mMediaCodec).setParameters(param);
                }
                Log.i(TAG, String.format("bitrate changed to :%d", bitRate));
            }
        }

    }

    /**
     * Message router for the camera thread. Each what code calls the matching PreviewThread method
     * on the handler looper. The thread is held through the base class's reference, so a collected
     * thread makes messages no-ops.
     */
    static class PreviewHandler extends CameraThread.NoLeakHandler{
        public PreviewHandler(CameraThread thread) {
            super(thread);
        }

        @Override
        public void handleMessage(Message msg) {
            PreviewThread thread = (PreviewThread)mRef.get();
            if(thread == null)
                return;

            switch (msg.what){
                case 16:{
                    thread.requestKeyFrame();
                    break;
                }
                case 17:{
                    thread.setRotation(msg.arg1);
                    break;
                }
                case 2:
                    // An auto focus is scheduled one second after the preview starts, with arg1
                    // and arg2 at 0.
                    thread.startPreview();
                    // schedule an auto focus shortly after the preview starts
                    sendEmptyMessageDelayed(5, 1000);
                    break;
                case -2:
                    // A pending focus is cancelled first, so it cannot run against a stopped
                    // preview.
                    removeMessages(5);
                    thread.stopPreview();
                    break;
                case -1:
                    thread.releaseCamera();
                    break;
                // Applies an optional VideoParam before opening the camera id in arg1. An open
                // failure is reported as 273 with the message and stream index.
                case 1:
                    if (msg.obj != null){
                        VideoParam param = (VideoParam)msg.obj;
                        thread.setVideoParam(param);
                    }
                    int cameraId = msg.arg1;
                    try {
                        thread.openCamera(cameraId);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Bundle bundle = new Bundle();
                        bundle.putString("extra_message_detail", e.getMessage());
                        bundle.putInt("extra-idx", thread.mIdx);
                        thread.reportError(273, bundle);
                    }
                    break;
                // When the encoder fails, 276 is reported and the camera is released as well.
                case 6:
                    try {
                        thread.acqureEncoder();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Bundle bundle = new Bundle();
                        bundle.putString("extra_message_detail", e.getMessage());
                        thread.reportError(276, bundle);
                        thread.releaseCamera();
                    }
                    break;
                case 7:
                    thread.releaseEncoder();
                    break;
                case 18:
                    thread.onRead264FromOmx();
                    break;
                case 4: {
                    thread.feedCamera();
                    break;
                }
                case 15: {
                    thread.beginFrameLoop();
                    break;
                }
                case -15:{
                    thread.endFrameLoop();
                    break;
                }
                case 5: {
                    thread.focusCamera(msg.arg1, msg.arg2);
                    break;
                }
                // Applies a caller-built Parameters object. With no camera open it returns before
                // super.handleMessage.
                case 8:{
                    Camera camera = thread.mCamera;
                    if(camera == null)
                        return;
                    Camera.Parameters param = (Camera.Parameters)msg.obj;
                    camera.setParameters(param);
                    break;
                }
                case 12:{

                    thread.takePicture((Camera.PictureCallback)msg.obj);
                    break;
                }
            }
            // Every message, handled above or not, is passed on to the base handler afterwards.
            super.handleMessage(msg);
        }
    }
}
