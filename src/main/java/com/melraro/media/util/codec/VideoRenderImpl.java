/*
 * Decodes H.264 or H.265 video to a Surface with a hardware MediaCodec and paces how frames come
 * out. onRendStart reads the picture size from a stream header, turns its parameter sets into
 * codec-specific data, and configures and starts the codec. After that, each onRend call first
 * releases any decoded frames that are ready, sleeping between them by an amount set by the
 * timestamp gap, the playback speed and how far the frame trails the supplied clock, then queues
 * one slice. onRendStop releases the codec so that onRendStart can run again. pause, play,
 * setSpeed and setFixRenderTime only set fields that onRend reads for each frame.
 */
package com.melraro.media.util.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.melraro.media.MediaPlayer;
import com.melraro.va.StreamParam;
import com.melraro.media.util.SL;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoRenderImpl implements
        VideoRender {
    private static final String TAG = "VideoRenderImpl";


    /**
     * HEVC NAL unit type codes, compared against (byte >> 1) & 0x3F of the byte that follows a
     * start code.
     */
    private final static int NAL_VPS = 32;
    private final static int NAL_SPS = 33;
    private final static int NAL_PPS = 34;

    private MediaPlayer.OnInfoListener mInfoListener;
    private MediaPlayer.OnPreparedListener mPreparedListener;
    private MediaPlayer.OnErrorListener mErrorListener;
    private Surface mSurface;

    private MediaCodec mMediaCodec;
    private boolean bPause = false;
    //根据缓冲时长调整渲染间隔
    private boolean bFixVideoRender = true;

    private boolean bRealPlay = false;
    private float mSpeed = 1.0f;
    /**
     * Presentation time of the first released frame, the base for getCurrentPosition. It and
     * mLastPresentationTimeUs stay -1 until a frame comes out.
     */
    private long mFirstPresentationTimeUs = -1;
    private long mLastPresentationTimeUs = -1;
    private int mWidth, mHeight;
    /**
     * Wall-clock time and slice timestamp (in ms) of the first slice, used only for the latency
     * figure logged with each frame.
     */
    private long mFirstFrameRecvAtMillis;
    private long mFirstFrameStampMillis;

    /**
     * Reused by every dequeueOutputBuffer call; its presentationTimeUs is read straight after the
     * call.
     */
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Target buffering depth in microseconds for fixSleepTime, read from "video-delay" with a
     * default of 100000 (100 ms).
     */
    private final long delayUS;
    /**
     * When true, onRend skips the buffering-based interval adjustment.
     */
    private final boolean replay;

    private final StreamParam mParam;

    public VideoRenderImpl(Surface surface,
                           MediaPlayer.OnInfoListener infoListener,
                           MediaPlayer.OnPreparedListener preparedListener,
                           MediaPlayer.OnErrorListener errorListener,
                           boolean bRealPlay) {
        this(surface, infoListener, preparedListener, errorListener, bRealPlay, null);
    }

    public VideoRenderImpl(Surface surface,
                           MediaPlayer.OnInfoListener infoListener,
                           MediaPlayer.OnPreparedListener preparedListener,
                           MediaPlayer.OnErrorListener errorListener,
                           boolean bRealPlay,
                           StreamParam param){

        mSurface = surface;
        mInfoListener = infoListener;
        mPreparedListener = preparedListener;
        mErrorListener = errorListener;
        this.bRealPlay = bRealPlay;

        // A null param falls back to a new StreamParam, so every lookup below returns its default.
        if(param != null){
            mParam = param;
        }else {
            mParam = new StreamParam();

        }

        delayUS = mParam.getInteger("video-delay",100*1000);
        replay = mParam.getBoolean("key-is-replay", false);

    }

    @Override
    public synchronized void onRendStart(ByteBuffer header) {
        // Width and height are 16-bit values at bytes 12 and 14, so at least 16 bytes are needed.
        if(header.limit() < 16){
            mErrorListener.onError(null, -1007, -1);
            return;
        }
        mWidth = header.getShort(12);
        mHeight = header.getShort(14);

        // onRendStop must run before a second onRendStart, because only it sets mMediaCodec back
        // to null.
        if(mMediaCodec != null) throw new IllegalStateException("MediaCodec already inited!");

        // Resets these so position, pacing and latency count from the first frame of this stream.
        mFirstPresentationTimeUs = -1;
        mLastPresentationTimeUs = -1;
        mFirstFrameRecvAtMillis = -1;
        mFirstFrameStampMillis = -1;

        try {
            MediaFormat format;
            MediaCodec mediaCodec;

            if(!MediaPlayer.isH265(header)){
                //h264

                format = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
                mediaCodec = MediaCodec.createDecoderByType("video/avc");
                format.setInteger(MediaFormat.KEY_WIDTH, mWidth);
                format.setInteger(MediaFormat.KEY_HEIGHT, mHeight);
                if(mParam.getBoolean("push-blank-buffers-on-stop",false)) {
                    format.setInteger("push-blank-buffers-on-shutdown",1);
                }
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0 );

                // xps 长度
                byte[] xps_bytes = new byte[128];
                // One-element array that passes the capacity into getXPS and brings the copied
                // length back.
                int[] xps_bytes_len = new int[1];
                xps_bytes_len[0] = xps_bytes.length;

                // 7: SPS
                int err = getXPS(header.array(), header.position(), header.remaining(), xps_bytes, xps_bytes_len, 7);
                if(0 == err){
                    ByteBuffer byteBuffer = ByteBuffer.allocate(xps_bytes_len[0]);
                    byteBuffer.put(xps_bytes, 0, xps_bytes_len[0]);
                    // clear() moves the position back to 0 so the codec reads the whole parameter
                    // set.
                    byteBuffer.clear();
                    format.setByteBuffer("csd-0", byteBuffer);
                }

                xps_bytes_len[0] = xps_bytes.length;
                // 8: PPS
                err = getXPS(header.array(), header.position(), header.remaining(), xps_bytes, xps_bytes_len, 8);
                if(0 == err){
                    ByteBuffer byteBuffer = ByteBuffer.allocate(xps_bytes_len[0]);
                    byteBuffer.put(xps_bytes, 0, xps_bytes_len[0]);
                    byteBuffer.clear();
                    format.setByteBuffer("csd-1", byteBuffer);
                }

            }else {
                //h265

                format = MediaFormat.createVideoFormat("video/hevc", mWidth, mHeight);
                format.setInteger(MediaFormat.KEY_WIDTH, mWidth);
                format.setInteger(MediaFormat.KEY_HEIGHT, mHeight);
                if(mParam.getBoolean("push-blank-buffers-on-stop",false)) {
                    format.setInteger("push-blank-buffers-on-shutdown",1);
                }
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0 );

                // The third argument is an end index, not a length: the search runs from array
                // index 40, whatever header's position is, over at most 200 bytes. For example,
                // 300 remaining bytes give an end index of 240.
                byte[] vps_sps_pps_buf = getvps_sps_pps(header.array(),40,40 + Math.min(header.remaining() - 40, 200) );
                if(null == vps_sps_pps_buf){
                    // If the parameter sets are not found, setup fails through the IOException
                    // handler below.
                    throw new IOException("parse vps sps pps error...switch to swcodec");
                }
                ByteBuffer byteBuffer = ByteBuffer.allocate(vps_sps_pps_buf.length);
                byteBuffer.put(vps_sps_pps_buf);
                byteBuffer.clear();
                format.setByteBuffer("csd-0", byteBuffer);

                format.setString(MediaFormat.KEY_MIME, "video/hevc");
                mediaCodec = MediaCodec.createDecoderByType("video/hevc");

            }


            try {
                mediaCodec.configure(format, mSurface, null, 0);
                mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                mediaCodec.start();
            } catch (RuntimeException e) {
                // Releases the partly set-up codec; mMediaCodec stays null.
                mediaCodec.release();
                throw new IOException(e);
            }
            mMediaCodec = mediaCodec;

        } catch (IOException e) {
            e.printStackTrace();
            mErrorListener.onError(null, -1007, -1);
        }

        // Runs whether or not setup succeeded; after a failure, later onRend calls report the
        // error because mMediaCodec is null.
        if (mPreparedListener != null) {
            mPreparedListener.onPrepared(null);
        }

    }

    /**
     * Divides the interval by 3 raised to (buffered minus target) in seconds, rounded to the
     * nearest value. More buffering than the target shortens the sleep and less lengthens it. With
     * interval 40000, real_diff 400000 and target 100000 the result is 40000 / 3^0.3 ≈ 28768; with
     * real_diff 0 it is 40000 / 3^-0.1 ≈ 44645.
     */
    private final static long fixSleepTime(long nextInterval, long real_diff , long diff){

        double tt = nextInterval / Math.pow(3, (real_diff - diff) / 1000000d);

        long rr = (long)(tt + 0.5);
		if(MediaPlayer.DEBUG)
        	SL.i(TAG, String.format("fixSleepTime:%d,%d,%d,%d",nextInterval, real_diff, diff, rr));
        return rr;
    }

    @Override
    public boolean onRend(ByteBuffer slice, long time) throws InterruptedException {

        if(mMediaCodec == null){
            mErrorListener.onError(null, -1007, -1);
            return false;
        }

        // Each slice carries a 40-byte prefix before the encoded data; a shorter slice is dropped
        // but still reported as consumed.
        if(slice.remaining() < 40){
            Log.w(TAG, "drop video slice with invalid length:" + slice.remaining());
            return true;
        }

        // Bytes 4..7 of the prefix hold an unsigned millisecond timestamp, which becomes the input
        // presentation time after multiplying by 1000.
        long mSliceOff = uint2Long( slice.getInt(4));

        if(mFirstFrameRecvAtMillis == -1){
            mFirstFrameRecvAtMillis = SystemClock.elapsedRealtime();
            mFirstFrameStampMillis =  mSliceOff;

        }

		if(MediaPlayer.DEBUG && slice != null){
			Log.d(TAG, "video in cache MS:"+ (time/1000 - slice.getInt(4)));
        }

        MediaCodec mc = mMediaCodec;

        // Drains ready output frames first, pacing and rendering each one. Only when no frame is
        // ready within 1 ms does it queue this slice and end the call. Format and buffer-change
        // notices just loop again.
        while(true){
            int timeout = 1000;

            int outIndex = mc.dequeueOutputBuffer(info, timeout);
            if(outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){

            }else if(outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){

            }else if(outIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
                // 无可显示的帧时送入新数据
                if(slice == null)
                    return false;
                // Does not block; returning false tells the caller the slice was not queued.
                int inIndex = mc.dequeueInputBuffer(0);
                if(inIndex < 0){
                    return false;
                }

                ByteBuffer inBuffer = mc.getInputBuffers()[inIndex];
                inBuffer.clear();

                // Takes array index 40 with length remaining minus 40, so it skips exactly the
                // prefix only when the slice starts at array index 0.
                ByteBuffer slice2 = ByteBuffer.wrap(slice.array(), 40, slice.remaining() - 40);

                // A slice larger than the input buffer is replaced by an empty buffer that carries
                // only its timestamp; the data is dropped and the call still returns true.
                if(slice2.remaining() > inBuffer.remaining()){
                    mc.queueInputBuffer(inIndex, 0, 0, mSliceOff * 1000, 0);
                }else{
                    inBuffer.put(slice2);
                    mc.queueInputBuffer(inIndex, 0, inBuffer.position(), mSliceOff * 1000, 0);
                }
                return true;
            }else {

                // On the first output frame this records the base for getCurrentPosition and sends
                // info code 3 to the listener once per stream.
                if(mFirstPresentationTimeUs == -1){
                    mFirstPresentationTimeUs = info.presentationTimeUs;
                    //使用该值计算已播放的时长
                    mInfoListener.onInfo(null, 3, 0);
                }

                if(mLastPresentationTimeUs == -1){
                    //如果是第一个,则显示间隔为0
                    mLastPresentationTimeUs = info.presentationTimeUs;
                }

                //显示间隔
                long diff = info.presentationTimeUs - mLastPresentationTimeUs;
                //显示时的缓冲帧
                long real_diff = time - info.presentationTimeUs;
                // time and presentation times are both in microseconds; a frame stamped later than
                // the clock counts as zero buffering.
                if(real_diff < 0) {
                    Log.e(TAG, String.format("see timestamp error!!! i'll fix the interval."));
                    real_diff = 0;
                }

                mLastPresentationTimeUs = info.presentationTimeUs;

                // A gap of zero or less (the first frame, or a repeated or earlier timestamp)
                // releases the frame without sleeping.
                if(diff > 0){

                    if(diff > 500000){
                        //当前帧与上一帧时间相差太远
                        diff = 100000;
                    }

                    // Speed 2.0 halves the wait, e.g. 40000 becomes 20000; speed 0 leaves the wait
                    // unchanged.
                    if(mSpeed != 0){
                        diff = (long)(diff / mSpeed);
                    }

                    //根据缓冲时长调整显示间隔
                    if(!replay){
                        if(bFixVideoRender) {
                            diff = fixSleepTime(diff, real_diff, delayUS);

                        }else {
                            // With adjustment off, streams that are not replays wait 80% of the
                            // interval.
                            diff *= 0.8;
                        }
                    }
                    //实时播放时不按间隔等待
                    if(bRealPlay){

                        Thread.sleep(1);
                    } else {
                        // diff is in microseconds and sleep takes milliseconds, so 28768 becomes
                        // 28 ms.
                        Thread.sleep(diff / 1000);
                    }
                }
                // While paused, frames are still dequeued and released but not drawn to the
                // Surface, so the decoder keeps draining.
                mc.releaseOutputBuffer(outIndex, !bPause);

                // Latency is the wall time since the first slice minus the stream time since the
                // first slice, in ms; buffering is real_diff converted to ms.
                SL.i(TAG, String.format("视频硬解码,延迟：%dms,缓冲：%dms",(SystemClock.elapsedRealtime() - mFirstFrameRecvAtMillis) - (mSliceOff - mFirstFrameStampMillis), real_diff / 1000));

            }
        }

    }

    @Override
    public synchronized void onRendStop() {
        // Does nothing if the codec was never started or is already stopped; setting the field to
        // null lets onRendStart configure a new codec.
        if(mMediaCodec != null){
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    /**
     * Copies the first NAL whose start code 00 00 01 is followed by a byte with low four bits
     * equal to naleType. The copy runs up to the next 00 00 00 or 00 00 01, with a leading 0 so it begins 00
     * 00 00 01. xps_bytes_len holds capacity on entry and length on exit. Returns -1 if no start
     * is found, -2 if no end is found, -3 if it won't fit.
     */
    static private int getXPS(byte[] data, int offset, int len, byte[] xps_bytes, int[] xps_bytes_len, int naleType){
        int xps_off = offset;
        int start_ana_index = -1;
        for(xps_off = offset; xps_off < len - 4; xps_off++){
            if(data[xps_off] == 0 && data[xps_off+1] == 0 && 1 == data[xps_off + 2] && naleType == (data[xps_off + 3] & 0xF)){
                start_ana_index = xps_off;
                break;
            }
        }

        int end_ana_index = -1;
        if(-1 == start_ana_index) return -1;
        // The end search starts past the 3-byte start code and the type byte.
        for(xps_off = start_ana_index+4; xps_off < len - 4; xps_off++){
            if(data[xps_off] == 0 && data[xps_off+1] == 0 && (data[xps_off + 2] == 0 || data[xps_off + 2] == 1)){
                end_ana_index = xps_off;
                break;
            }
        }

        if(-1 == end_ana_index) return -2;

        int xps_size = end_ana_index - start_ana_index;
        // The +1 makes room for the leading zero byte written below.
        if(xps_size + 1 > xps_bytes_len[0]) return -3; //out off

        xps_bytes[0] = 0;
        System.arraycopy(data, start_ana_index, xps_bytes, 1, xps_size);
        xps_bytes_len[0] = xps_size+1;

        return 0;
    }

    @Override
    public void pause() {
        bPause = true;
    }

    @Override
    public void play() {
        bPause = false;
    }

    @Override
    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    @Override
    public int getCurrentPosition() {
        // Milliseconds between the first and last released frames; this is 0 before any frame
        // arrives, because both fields are -1.
        return (int)((mLastPresentationTimeUs - mFirstPresentationTimeUs) / 1000);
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
    public void setFixRenderTime(boolean fixRenderTime) {
        bFixVideoRender = fixRenderTime;
    }

    /**
     * Finds an HEVC VPS in [offset, len), where len is an end index, then an SPS at or after it,
     * then a PPS at or after that. It returns a copy that runs from the VPS start code to the next
     * start code after the PPS, including anything between them. It returns null if any of the
     * three or that following start code is missing, or if the end falls before the start.
     */
    static private byte[] getvps_sps_pps(byte[] vps_sps_pps_buf, int offset, int len){
        int vps_index = -1;
        int sps_index = -1;
        int pps_index = -1;
        int xps_off = offset;

        do {
            if(-1 == vps_index){
                for(xps_off = offset; xps_off < len - 4; xps_off++){
                    int nalu_type = (vps_sps_pps_buf[xps_off + 3] >> 1) & 0x3F;
                    //HEVC_NAL_VPS 32
                    if(vps_sps_pps_buf[xps_off] == 0 && vps_sps_pps_buf[xps_off+1] == 0 && 1 == vps_sps_pps_buf[xps_off + 2] && NAL_VPS == nalu_type){
                        // Steps back one byte to include the extra zero of a 4-byte start code.
                        // For example, 00 00 00 01 40 at index 40 matches at 41, since (0x40 >> 1)
                        // & 0x3F = 32; byte 40 is 0, so vps_index becomes 40.
                        vps_index = xps_off-1;
                        if(vps_sps_pps_buf[vps_index] != 0){
                            vps_index = xps_off;
                        }


                        break;
                    }
                }

            }

            if(-1 == sps_index && -1 != vps_index){
                for(xps_off = vps_index; xps_off < len - 4; xps_off++){
                    int nalu_type = (vps_sps_pps_buf[xps_off + 3] >> 1) & 0x3F;

                    //33 HEVC_NAL_SPS
                    if(vps_sps_pps_buf[xps_off] == 0 && vps_sps_pps_buf[xps_off+1] == 0 && 1 == vps_sps_pps_buf[xps_off + 2] && NAL_SPS == nalu_type){
                        sps_index = xps_off-1;
                        if(vps_sps_pps_buf[sps_index] != 0){
                            sps_index = xps_off;
                        }
                        break;
                    }
                }

            }

            if(-1 == pps_index && -1 != sps_index){
                for(xps_off = sps_index; xps_off < len - 4; xps_off++){
                    int nalu_type = (vps_sps_pps_buf[xps_off + 3] >> 1) & 0x3F;

                    //34 HEVC_NAL_PPS
                    if(vps_sps_pps_buf[xps_off] == 0 && vps_sps_pps_buf[xps_off+1] == 0 && 1 == vps_sps_pps_buf[xps_off + 2] && NAL_PPS == nalu_type){
                        pps_index = xps_off-1;
                        if(vps_sps_pps_buf[pps_index] != 0){
                            pps_index = xps_off;
                        }
                        break;
                    }
                }

            }

        } while(false);

        byte[] merge = null;
        do {
            if(vps_index == -1) break;
            if(sps_index == -1) break;
            if(pps_index == -1) break;

            // The +3 skips the PPS's own start code, so the next start code found marks the PPS's
            // end.
            int search_start = pps_index + 3;
            pps_index = -1;

            //find next start code from pps
            for(xps_off = search_start; xps_off < len - 4; xps_off++){
                if(vps_sps_pps_buf[xps_off] == 0 && vps_sps_pps_buf[xps_off+1] == 0 && 1 == vps_sps_pps_buf[xps_off + 2]){
                    pps_index = xps_off-1;
                    if(vps_sps_pps_buf[pps_index] != 0){
                        pps_index = xps_off;
                    }
                    break;
                }
            }

            if(pps_index == -1){
                break;
            }
            if(pps_index < vps_index){
                break;
            }

            merge = new byte[pps_index-vps_index];
            System.arraycopy(vps_sps_pps_buf, vps_index, merge, 0, pps_index-vps_index);

        }while (false);

        return merge;
    }

    private static long uint2Long(int i) {
        // Reads a signed int as an unsigned 32-bit value, e.g. -1 becomes 4294967295.
        return i>=0? i: 4294967296L + i;
    }
}
