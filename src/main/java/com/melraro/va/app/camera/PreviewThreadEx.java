/*
 * Drives a camera through the native exCamera library instead of the platform camera API, as a
 * subclass of PreviewThread. openCamera stores the handle that the native side returns. Each later
 * operation is skipped while that handle is zero, which is its value before opening and after
 * release. startPreview sizes the shared frame buffer from mSize, feedCamera fills it and passes
 * it to the preview callback, and takePicture fills a separate picture buffer. Every native call
 * goes through one entry point that a FLAG constant selects, and results come back in a
 * one-element array.
 */
package com.melraro.va.app.camera;

import android.content.Context;
import android.hardware.Camera;

public class PreviewThreadEx extends PreviewThread
{
    static
    {
        // Loaded in a static block so the native callMethod is bound before any instance can call
        // it.
        System.loadLibrary("exCamera");
    }

    private int mCameraDeviceHandler;
    
    public PreviewThreadEx(final Context context)
    {
        super(context);
    }

    @Override
    protected void openCamera(final int cameraId)
    {
        // The native side writes the new handle into the first slot; if zero is left there, every
        // guarded method treats the camera as not open.
        final Object outValue[] = {0};
        callMethod(FLAG_OPEN_CAMERA, outValue, cameraId, mSize[0], mSize[1]);
        mCameraDeviceHandler = (int) outValue[0];
    }

    @Override
    protected void lockCamera()
    {

    }

    @Override
    protected void unLockCamera()
    {
        
    }

    @Override
    protected void releaseCamera()
    {
        if(mCameraDeviceHandler == 0)
        {
            return;
        }
        callMethod(FLAG_RELEASE_CAMERA, null, mCameraDeviceHandler);
        // Resetting the handle makes repeated releases, and any other call after release, return
        // early.
        mCameraDeviceHandler = 0;
    }

    @Override
    protected void focusCamera(final int x, final int y)
    {
        if(mCameraDeviceHandler == 0)
        {
            return;
        }
        callMethod(FLAG_FOCUS_CAMERA, null, mCameraDeviceHandler, x, y);
    }

    @Override
    protected void feedCamera()
    {
        if(mCameraDeviceHandler == 0)
        {
            return;
        }
        if(mCameraData == null)
       {
           return;
       }
       final Object outValue[] = {0};
        callMethod(FLAG_FEED_CAMERA, outValue, mCameraDeviceHandler, mColorFormat, mCameraData);
       // Only a zero native result passes the frame on, and only when a callback is set is
       // tryFeedCamera called again.
       if((int) outValue[0] == 0)
       {
           if(mPreviewCallback != null)
           {
               // The Camera argument is null because no platform Camera object exists on this
               // path.
               mPreviewCallback.onPreviewFrame(mCameraData, null);
               tryFeedCamera();
           }
       }
    }

    @Override
    protected void startPreview()
    {
        if(mCameraDeviceHandler == 0)
        {
            return;
        }
        final Object outValue[] = {0};
        callMethod(FLAG_START_CAMERA, outValue, mCameraDeviceHandler);
        if((int) outValue[0] == 0)
        {
            // The buffer holds 1.5 bytes per pixel, so a 640x480 preview gives 460800 bytes.
            mCameraData = new byte[(int) (mSize[0] * mSize[1] * 1.5)];
        }
    }

    @Override
    protected void stopPreview()
    {
        if(mCameraDeviceHandler == 0)
        {
            return;
        }
        callMethod(FLAG_STOP_CAMERA, null, mCameraDeviceHandler);
    }

    private byte[] mPictureYUV;
    @Override
    public void takePicture(final Camera.PictureCallback callback)
    {
        if(mCameraDeviceHandler == 0)
        {
            return;
        }
        final int w = mTakePictureSize[0];
        final int h = mTakePictureSize[1];
        
        if(mPictureYUV == null)
        {
            // The size comes from mTakePictureSize, so 640x480 gives 460800 bytes; this runs only
            // if setTakePictureSize has not already allocated the buffer.
            mPictureYUV = new byte[(int) (w * h * 1.5)];
        }
        
        callMethod(FLAG_FEED_CAMERA, new Object[] {0}, mCameraDeviceHandler, mColorFormat, mPictureYUV);
        callback.onPictureTaken(mPictureYUV, null);
    }

    @Override
    public void setTakePictureSize(int w, int h)
    {
        super.setTakePictureSize(w, h);
        // This allocates 2 bytes per pixel, so 640x480 gives 614400 bytes, and takePicture then
        // reuses the buffer instead of allocating.
        mPictureYUV = new byte[w * h * 2];
    }

    public static final int FLAG_RELEASE_CAMERA     =	-1;
    public static final int FLAG_OPEN_CAMERA 		= 	1;
    public static final int FLAG_START_CAMERA 		= 	2;
    public static final int FLAG_FEED_CAMERA 		=	3;
    public static final int FLAG_FOCUS_CAMERA 		= 	4;
    public static final int FLAG_STOP_CAMERA 		= -2;
    private static native void callMethod(final int flag, final Object[] outValue, Object...param);

}
