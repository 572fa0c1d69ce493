/*
 * Opens an MP4 file through MediaMuxer2 once the needed stream formats are known, then writes
 * video frames into it and starts a new numbered file once enough time has passed. addTrack stores
 * the video and audio formats and creates the muxer when every required format is present.
 * pumpVideoStream drops frames until a muxer exists and a key frame has arrived, then copies each
 * frame out and writes it with a millisecond timestamp. When durationMillis has passed since the
 * segment began and a key frame arrives, it closes the file, re-runs addTrack to open the next one
 * and feeds that key frame in again. All three public methods are synchronized because they share
 * the muxer and the timing fields.
 */
package com.melraro.va;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.melraro.va.libs.MediaMuxer2;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

import timber.log.Timber;

public class TSMuxer {
    private static final String TAG = TSMuxer.class.getSimpleName();
    public static final boolean VERBOSE = true;

    /**
     * Counts the files created so far; the first file has no number suffix, so names run path.mp4,
     * path1.mp4, path2.mp4.
     */
    private int index = 0;
    private final String mFilePath;
    protected MediaMuxer2 mMuxer;
    /**
     * Elapsed-realtime of the first video frame, or 0 before any frame; it starts the one-second
     * wait for the audio format.
     */
    private long mFirstFrameMillis = 0;
    private final long durationMillis;
    /**
     * Time the current file got its first key frame; 0 means frames are dropped until the next key
     * frame, and rotation resets it.
     */
    private long mBeginMillis;

    /**
     * Combined byte length of csd-0 and csd-1, which is cut from the front of every key frame
     * before it is written.
     */
    private int mExtraLen;
    /**
     * pumpVideoStream can clear this after the audio wait times out, so later files are then
     * created without audio parameters.
     */
    protected boolean hasAudio;

    private MediaFormat mVideoFormat = null;
    private MediaFormat mAudioFormat = null;

    public TSMuxer(String filePath, long durationMillis, boolean hasAudio) {
        this.mFilePath = filePath;
        this.durationMillis = durationMillis;
        this.hasAudio = hasAudio;
    }

    /**
     * 添加流
     *
     * @param format   流的格式
     * @param isVideo true表示视频流 否则为音频流
     */
    public synchronized void addTrack(MediaFormat format, boolean isVideo) {
        // once all required formats are known, start the muxer
        if (!isVideo && !hasAudio)
            return;

        // Each call that finds all required formats creates a new muxer and file; the rotation in
        // pumpVideoStream depends on this. Below API 16 no muxer is created, so every frame is
        // dropped.
        if (isVideo) {
            mVideoFormat = format;
        } else {
            mAudioFormat = format;
        }
        if (hasAudio) {
            if (mVideoFormat != null && mAudioFormat != null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mMuxer = createMuxer2();
            }
        } else {
            if (mVideoFormat != null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mMuxer = createMuxer2();
            }
        }
    }

    /**
     * 创建混合器
     *
     * @return 创建好的混合器
     */
    private MediaMuxer2 createMuxer2() {
        // The codec type passed to create is 1 for "video/hevc" and 0 for any other mime type.
        boolean h265 = TextUtils.equals(mVideoFormat.getString(MediaFormat.KEY_MIME), "video/hevc");
        ByteBuffer sps = mVideoFormat.getByteBuffer("csd-0");
        ByteBuffer pps = mVideoFormat.getByteBuffer("csd-1");
        // If the format has no csd-1, an empty buffer is used so only csd-0 is copied.
        if (pps == null)
            pps = ByteBuffer.allocate(0);
        // Capacity and clear() are used, so each buffer is copied whole whatever its earlier
        // position; e.g. 20 bytes of csd-0 and 8 of csd-1 give 28 bytes, csd-1 at offset 20, and
        // mExtraLen 28.
        byte[] extraData = new byte[sps.capacity() + pps.capacity()];
        ((Buffer) sps).clear();
        ((Buffer) pps).clear();
        sps.get(extraData, 0, sps.capacity());
        pps.get(extraData, sps.capacity(), pps.capacity());
        mExtraLen = extraData.length;

        MediaMuxer2 mediaMuxer = new MediaMuxer2();
        String fileName = index == 0 ? mFilePath + ".mp4" : mFilePath + index + ".mp4";
        index++;
        int result = mediaMuxer.create(fileName, h265 ? 1 : 0, mVideoFormat.getInteger(MediaFormat.KEY_WIDTH), mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT), extraData,
                hasAudio ? mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 0,
                hasAudio ? mAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 0);
        // A failed create is only logged; the muxer is still returned and used.
        if (result != 0) {
            Log.e(TAG, "create Muxer2 error:" + result);
        }

        return mediaMuxer;
    }

    /**
     * Writes data to path, appending or overwriting; errors are printed and the stream is always
     * closed in finally.
     */
    private static void save(byte[] data, String path, boolean append) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path, append);
            out.write(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }


    }

    /**
     * 写视频数据
     *
     * @param videoData 视频数据
     * @param info      buffer信息
     */
    public synchronized void pumpVideoStream(ByteBuffer videoData, MediaCodec.BufferInfo info) {
        if (mFirstFrameMillis == 0)
            mFirstFrameMillis = SystemClock.elapsedRealtime();

        // While audio is expected but its format is missing, frames are dropped for 1000 ms; e.g.
        // first frame at 5000 ms, a frame at 5600 is dropped and one at 6000 turns audio off and
        // creates a video-only muxer.
        if (hasAudio && mAudioFormat == null) {
            if (VERBOSE) Log.i(TAG, String.format("pumpVideoStream but muxer is not start.ignore.."));
            if (SystemClock.elapsedRealtime() - mFirstFrameMillis < 1000) {
                return;
            }
            hasAudio = false;
            Log.w(TAG, "pumpVideoStream too long to wait audio stream.so ignore audio.");
            writeLog("pumpVideoStream too long to wait audio stream.so ignore audio.");
            if (mVideoFormat != null) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mMuxer = createMuxer2();
                }
            } else {
                if (VERBOSE)
                    Timber.e("pumpVideoStream but VideoFormat is null");
            }
        }
        // With no muxer yet, because formats are incomplete or the API level is too low, the frame
        // is lost.
        if (mMuxer == null) {
            if (VERBOSE) Timber.e("pumpVideoStream but mMuxer is null");
            return;
        }


        // Each file must begin with a key frame, so frames before the first key frame are
        // discarded.
        if (mBeginMillis == 0) {
            writeLog("pumpVideoStream waiting key frame...");
            if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                writeLog("key frame!");
                mBeginMillis = SystemClock.elapsedRealtime();
            }

            if (mBeginMillis == 0) {
                return;
            }
        }


        // Key-frame trimming below changes info in place; these values restore it before the frame
        // is fed again at rotation.
        int origOffset = info.offset;
        int origSize = info.size;
        // codec config data and empty buffers are not written
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                && info.size != 0
                ) {

            // The first mExtraLen bytes of a key frame are skipped; e.g. offset 0, size 5000 and
            // mExtraLen 28 become offset 28, size 4972.
            if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                info.offset += mExtraLen;
                info.size -= mExtraLen;
            }
            if (mVideoFormat == null) {
                throw new InvalidParameterException("muxer hasn't started");
            }

            // The payload is copied to a fresh array, and the buffer's position and limit are left
            // spanning that payload.
            byte[] tmp = new byte[info.size];
            ((Buffer) videoData).clear();
            ((Buffer) videoData).position(info.offset);
            ((Buffer) videoData).limit(info.offset + info.size);
            videoData.get(tmp);
            ((Buffer) videoData).clear();
            ((Buffer) videoData).position(info.offset);
            ((Buffer) videoData).limit(info.offset + info.size);
            // The timestamp goes from microseconds to milliseconds, e.g. 2,500,000 µs becomes
            // 2500.
            int result = mMuxer.writeFrame(0, tmp, 0, (int) info.size, info.presentationTimeUs / 1000);
            if (result != 0) {
                if (TSMuxer.VERBOSE)
                    Log.w(TAG, String.format("WriteFrame result error:%d", result));
            }
        }

        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            if (VERBOSE) Log.i(TAG, "BUFFER_FLAG_END_OF_STREAM received");
        }

        // Rotation uses wall-clock time, not presentation times, and waits for a key frame; with
        // 60000 ms and a start at 10000, a key frame at 70000 rotates, but a non-key frame at
        // 75000 does not.
        if (SystemClock.elapsedRealtime() - mBeginMillis >= durationMillis && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
            mBeginMillis = 0;
            Log.i(TAG, "record file reach expiration.create new file:" + index);
            writeLog("record file reach expiration.create new file:" + index);
            mMuxer.close();
            mMuxer = null;
            // Re-adding one stored format creates the next numbered file: the audio format if audio
            // is still enabled, otherwise the video format.
            if (hasAudio)
                addTrack(mAudioFormat, false);
            else
                addTrack(mVideoFormat, true);
            // After the restore, the recursive call sees a key frame, so that frame becomes the
            // first frame of the new file and the timer restarts.
            info.offset = origOffset;
            info.size = origSize;
            pumpVideoStream(videoData, info);
        }
    }

    /**
     * 释放混合器
     */
    public synchronized void release() {
        // The method can be called more than once; while mMuxer stays null, later frames are
        // dropped.
        if (mMuxer != null) {
            writeLog("release muxer");
            mMuxer.close();
            mMuxer = null;
        }
    }


    /**
     * The message is formatted and logged only when the debug flag is set.
     */
    protected void writeLog(String format, Object... args){
        if(com.melraro.log.Log.DEBUG){
            Timber.i(String.format(format,args));
        }
    }
}
