/*
 * Decodes and displays video through a native VideoDecoder bound to a Surface. onRendStart reads
 * the size from the first frame, picks H.264 or H.265, creates the decoder and notifies the
 * prepared listener. Each onRend call works out a sleep from the gap between this frame's
 * timestamp and the previous one. It decodes the payload, reports the first shown frame, and then
 * sleeps for the remaining time. onRendStop closes the decoder and resets the timing state, so the
 * next start is fresh.
 */
package com.melraro.media.util.codec;

import android.os.SystemClock;
import android.view.Surface;

import com.melraro.media.MediaPlayer;
import com.melraro.media.util.SL;

import java.nio.ByteBuffer;

public class SWVideoRenderImpl implements VideoRender {

    private static final String TAG = "SWVideoRender";
    private final Surface mSurface;
    private MediaPlayer.OnInfoListener mInfoListener;
    private MediaPlayer.OnPreparedListener mPreparedListener;
    private boolean bPause = false;
    private boolean bFixVideoRender = false;

    private VideoDecoder mVideoDecoder;

    private float mSpeed = 1.0f;

    private long mLastPresentationTimeUs = -1;

    private long mFirstFrameTimeUs = -1;
    private long mLastFrameTimeUs = -1;

    private int mWidth;
    private int mHeight;
    private byte[] mRGB;

    boolean bFirstShow = false;
    boolean bStartRender = false;

    private long mFirstFrameRecvAtMillis;
    private long mFirstFrameStampMillis;

    private final long delayUS;

    public SWVideoRenderImpl(Surface mSurface, MediaPlayer.OnInfoListener mInfoListener, MediaPlayer.OnPreparedListener mPreparedListener, long delayUS) {
        this.mSurface = mSurface;
        this.mInfoListener = mInfoListener;
        this.mPreparedListener = mPreparedListener;
        this.delayUS = delayUS;
    }

    /**
     * Divides the sleep by 3 to the power of the excess delay in seconds. With a sleep of 40000, a
     * delay of 2,000,000 and a target of 1,000,000, the result is 40000/3 + 0.5, which gives
     * 13333. A delay below the target lengthens the sleep instead.
     */
    private final static long fixSleepTime(long sleepTime, long delay, long target) {
        long r = (long) (sleepTime / Math.pow(3.0, ((delay - target) / 1000000.0)) + 0.5);
        if (MediaPlayer.DEBUG) {
            SL.i(TAG, String.format("fixSleepTime:%d,%d,%d,%d", sleepTime, delay, target, r));
        }
        return r;
    }
    private static boolean isH265(ByteBuffer buffer){
        // Tag values 6 and 7 select H.265; anything else selects H.264.
        byte tag = buffer.get(28);
        if (tag== 0x06 || tag==0x07) {
            return true;
        }else {
            return false;
        }
    }
    @Override
    public void pause() {
        this.bPause = true;
    }

    @Override
    public void play() {
        this.bPause = false;
    }

    @Override
    public void setSpeed(float mSpeed) {
        this.mSpeed = mSpeed;
    }

    @Override
    public int getCurrentPosition() {
        // Milliseconds between the first shown frame and the latest frame. Before any frame both
        // values are -1, giving 0.
        return (int) ((mLastFrameTimeUs - mFirstFrameTimeUs) / 1000);
    }

    @Override
    public int getVideoHeight() {
        return mHeight;
    }

    @Override
    public int getVideoWidth() {
        return mWidth;
    }

    @Override
    public void setFixRenderTime(boolean b) {
        this.bFixVideoRender = b;
    }

    @Override
    public void onRendStart(ByteBuffer buffer) {
        mWidth = buffer.getShort(12);
        mHeight = buffer.getShort(14);

        // onRendStop must run before another onRendStart.
        if (this.mVideoDecoder != null) {
            throw new IllegalStateException("VideoDecoder already inited!");
        }

        this.mVideoDecoder = new VideoDecoder();
        this.mVideoDecoder.decoder_create(this.mSurface,isH265(buffer)?1:0);

        if (this.mPreparedListener != null) {
            this.mPreparedListener.onPrepared(null);
        }

        // Two bytes per pixel; for example, 1280×720 gives 1,843,200 bytes.
        this.mRGB = new byte[mWidth * mHeight * 2];

        mFirstFrameStampMillis = 0;
        mFirstFrameRecvAtMillis = 0;
    }

    @Override
    public boolean onRend(ByteBuffer buffer, long now) throws InterruptedException {
        long sleepTimeUs = 0;

        // The stamp at offset 4 is treated as unsigned 32-bit, so values of 2^31 and above stay
        // positive.
        long presentTimeUs = uint2Long(buffer.getInt(4));

        // The first frame after a start or stop decodes at once, with no sleep.
        if (this.mLastPresentationTimeUs != -1) {
            // mLastFrameTimeUs holds the previous stamp ×1000, so this is the stamp gap ×1000.
            // Stamps of 1000 and 1040 give 40000.
            sleepTimeUs = presentTimeUs * 1000 - this.mLastFrameTimeUs;
            long delayUs = now - presentTimeUs;
            if (delayUs < 0) {
                delayUs = 0;
            }
            if (this.mSpeed != 0) {
                // A speed of 2 halves the wait; a speed of 0 leaves it unscaled.
                sleepTimeUs /= this.mSpeed;
            }
            if (sleepTimeUs > 0) {
                // Gaps above 500000 are clamped to 100000, so a timestamp jump does not stall
                // rendering.
                if (sleepTimeUs > 500000) {
                    sleepTimeUs = 100000;
                }
                if (bFixVideoRender) {
                    sleepTimeUs = fixSleepTime(sleepTimeUs, delayUs, this.delayUS);
                } else {
                    // Without pacing correction, 80% of the gap is slept. For example, 40000
                    // becomes 32000, and the division below gives 32 ms.
                    sleepTimeUs *= 0.8;
                }
                sleepTimeUs /= 1000;
            } else {
                sleepTimeUs = 0;
            }
        }

        long start = System.currentTimeMillis();
        // The payload follows a 40-byte header and is read from the backing array, so the buffer
        // must be heap-backed.
        this.mVideoDecoder.decoder_decode(buffer.array(), 40, buffer.remaining() - 40, new int[]{0, 0});

        {
            long now2 = SystemClock.elapsedRealtime();
            long recvPass = now2 - mFirstFrameRecvAtMillis;

            long presentTimeMillis = presentTimeUs;
            long framePass = presentTimeMillis - mFirstFrameStampMillis;
            long slow = recvPass - framePass;

            long bufPass = (now - presentTimeUs) / 1000;

            SL.i(TAG, String.format("视频硬解码,延迟：%dms,缓冲：%dms", slow, bufPass));
        }

        // The first-frame callback waits until a frame is decoded while not paused. It fires again
        // only after onRendStop clears bFirstShow.
        if (!bFirstShow && !bPause) {
            bFirstShow = true;

            this.mFirstFrameTimeUs = presentTimeUs * 1000;

            this.mInfoListener.onInfo(null, 3, 0);

        }

        // Time spent decoding, in ms, is taken out of the sleep so that frame spacing holds.
        long pass = System.currentTimeMillis() - start;

        // Only its comparison with -1 is read, as a marker that a previous frame exists.
        this.mLastPresentationTimeUs = System.nanoTime() / 1000;
        this.mLastFrameTimeUs = presentTimeUs * 1000;

        sleepTimeUs -= pass;

        if (sleepTimeUs > 0)
            Thread.sleep(sleepTimeUs);

        return true;
    }

    @Override
    public void onRendStop() {
        if (this.mVideoDecoder != null) {
            this.mVideoDecoder.decoder_close();
        }

        this.mVideoDecoder = null;

        this.mFirstFrameTimeUs = -1;
        this.mLastFrameTimeUs = -1;
        this.mLastPresentationTimeUs = -1;
        this.bFirstShow = false;
    }
    /**
     * Reinterprets an int as unsigned; for example, -1 becomes 4294967295.
     */
    protected long uint2Long(int x){
        if(x>=0){
            return x;
        }else {
            return 0x100000000L+x;
        }
    }
}
