/*
 * Turns encoded video frames and raw PCM audio into output files through a TSAACMuxer on API level
 * 16 and above, keeping native calls for older devices. open() creates the muxer and clears both
 * track formats. The video track is added once, from a given MediaFormat or from the first usable
 * key frame of the byte-array stream. That stream's 40-byte header holds the key flag and picture
 * size, and its payload is scanned for parameter sets. setPCMFormat() adds the AAC track before
 * PCM frames are passed on, and format and frame methods synchronize on the instance.
 */
package com.melraro.va;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.melraro.log.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

import timber.log.Timber;

public class Mp4Recorder {
    /**
     * Native file handle for the pre-16 path; 0 means not open.
     */
    private int mHandle = 0;
    private static final String TAG = "mp4v2";

    public native static int startup();

    public native static void cleanup();

    private native static int open(String path, int[/* 1 */] chs);

    private native static void close(int handle);

    private native static int pumpVideoFrame(int handle, byte[] frame, int type, int len);

    private native static int pumpAudioFrame(int handle, byte[] frame, int type, int len);

    /**
     * Drops a trailing .mp4 so the muxer gets the path without it, e.g. /x/a.mp4 becomes /x/a.
     * Clearing both formats lets the next format calls add fresh tracks to the new muxer. Returns
     * -1 for a null or empty path, otherwise 0.
     */
    public int open(String path, boolean splitFile, long splitDuration) {
        if (TextUtils.isEmpty(path)) return -1;
        if (path.endsWith(".mp4")) {
            path = path.substring(0, path.lastIndexOf(".mp4"));
        }
        this.mPath = path;
        mVideoFormat = null;
        mAudioFormat = null;
        mMuxer = new TSAACMuxer(path, splitDuration, splitFile);
        return 0;
    }

    /**
     * The default split duration is 15 * 60 * 1000 = 900000.
     */
    public int open(String path, boolean splitFile) {
        return open(path, splitFile, 15L * 60L * 1000L);
    }

    public int open(String path) {
        return open(path, true);
    }

    /**
     * On API 16+ releases and forgets the muxer, so later pump calls return early and repeated
     * calls do nothing; the older path requires an open native handle.
     */
    public synchronized void close() {
        if (Build.VERSION.SDK_INT >= 16) {
            if (mMuxer != null) mMuxer.release();
            mMuxer = null;
        } else {
            Assert.assertTrue(mHandle != 0);
            Mp4Recorder.close(mHandle);
            this.mHandle = 0;
        }
    }

    private TSAACMuxer mMuxer;
    private MediaFormat mVideoFormat, mAudioFormat;
    private boolean mFirstPCMPump;
    private MediaCodec.BufferInfo bi;
    private WeakReference mOwer;


    /**
     * HEVC NAL unit types, read from bits 1 to 6 of the first NAL header byte.
     */
    private static final int NAL_VPS = 32;
    private static final int NAL_SPS = 33;
    private static final int NAL_PPS = 34;

    /**
     * Returns the VPS, SPS and PPS units, start codes included, as one contiguous copy of src from
     * the VPS start code up to the start code that follows the PPS. Only indices offset to _pos -
     * 5 are scanned for start codes. Each search begins at the previous unit, so the three must
     * appear in that order; null comes back if any is missing or nothing follows the PPS within
     * the window.
     */
    private static byte[] getvps_sps_pps(byte[] src, int offset, int _pos) {
        int pos = _pos;
        // H.265 VPS/SPS/PPS have nal_unit_type 32-34
        int vps_pos = -1, sps_pos = -1, pps_pos = -1;
        int second_nal = -1;
        for (int i = offset; i < pos - 4; ++i)
            if (src[i] == 0x00 && src[i + 1] == 0x00 && 0x01 == src[i + 2]) {
                int val = src[i + 3];
                if ((val >> 1 & 0x3f) == NAL_VPS) {
                    // Widens to a 4-byte start code when the byte before is zero and inside the
                    // window, e.g. 00 00 00 01 40 at offset matches at i = offset + 1 and vps_pos
                    // becomes offset.
                    vps_pos = i - 1;

                    if (vps_pos < offset || src[vps_pos] != 0x00) {
                        vps_pos = i;
                    }

                    break;
                }
            }

        if (vps_pos == -1) return null;

        for (int i = vps_pos; i < pos - 4; ++i)
            if (src[i] == 0x00 && src[i + 1] == 0x00 && 0x01 == src[i + 2]) {
                int val = src[i + 3];
                if ((val >> 1 & 0x3f) == NAL_SPS) {
                    sps_pos = i - 1;

                    if (sps_pos < offset || src[sps_pos] != 0x00) {
                        sps_pos = i;
                    }
                    break;
                }
            }

        if (sps_pos == -1) return null;

        for (int i = sps_pos; i < pos - 4; ++i)
            if (src[i] == 0x00 && src[i + 1] == 0x00 && 0x01 == src[i + 2]) {
                int val = src[i + 3];
                if ((val >> 1 & 0x3f) == NAL_PPS) {
                    pps_pos = i - 1;

                    if (pps_pos < offset || src[pps_pos] != 0x00) {
                        pps_pos = i;
                    }
                    break;
                }
            }

        byte[] vps_sps_pps = null;
        if (vps_pos != -1 && sps_pos != -1 && pps_pos != -1) {
            // Starts 3 bytes past pps_pos so the PPS's own start code is not found again; the next
            // start code marks the end of the copy.
            for (int i = pps_pos + 3; i < pos - 4; ++i) {
                if (src[i] == 0x00 && src[i + 1] == 0x00 && 0x01 == src[i + 2]) {


                    // Steps back one byte so a leading zero of a 4-byte start code on the next
                    // unit is left out of the copy; a 3-byte one ends the copy at its first zero.
                    --i;
                    if (src[i] == 0x00)
                        second_nal = i;
                    else
                        second_nal = i + 1;

                    break;
                }
            }

            if (second_nal != -1 && second_nal >= vps_pos) {
                vps_sps_pps = new byte[second_nal - vps_pos];
                System.arraycopy(src, vps_pos, vps_sps_pps, 0, vps_sps_pps.length);
            }

        }

        return vps_sps_pps;
    }

    /**
     * Chooses the HEVC path when byte 28 of the 40-byte frame header is 6 or 7; any other value
     * takes the H.264 path.
     */
    private static boolean isH265(byte[] raw, int offset) {
        int nalu_unit_type = raw[offset + 28];

        if (nalu_unit_type == 6 || nalu_unit_type == 7) {
            return true;
        }

        return false;
    }

    /**
     * H.264 NAL unit types for SPS and PPS.
     */
    private static final int NAL_SPS_H264 = 7;
    private static final int NAL_PPS_H264 = 8;

    // copies the NAL unit of the given type into vps, prefixed with a zero byte
    private static int getXPS(byte[] src, int offset, int _pos, byte[] vps, int[] lenp, int type) {
        // Returns 0 with lenp[0] set to the copied length, -1 if no unit of that type starts in
        // the window, -2 if no later start code ends it, -3 if it would not fit the capacity
        // passed in lenp[0].
        int pos = _pos;

        int vps_pos = -1;
        for (int i = offset; i < pos - 4; ++i)
            if (src[i] == 0x00 && src[i + 1] == 0x00 && 0x01 == src[i + 2]) {
                // The type is the low four bits of the NAL header byte, e.g. 0x67 gives 7 and 0x68
                // gives 8.
                int _type = src[i + 3] & 0x0f;
                if (type == _type) {
                    vps_pos = i;
                    break;
                }
            }

        if (-1 == vps_pos) return -1;

        int end_vps_pos = -1;
        for (int i = vps_pos + 4; i < pos - 4; ++i)
            if (src[i] == 0x00 && src[i + 1] == 0x00 && (0x00 == src[i + 2] || 0x01 == src[i + 2])) {
                end_vps_pos = i;
                break;
            }

        if (-1 == end_vps_pos) return -2;
        int alen = end_vps_pos - vps_pos;
        if (alen + 1 > lenp[0]) return -3;

        // The copy starts at a 3-byte start code, so the added zero makes it 00 00 00 01; a unit
        // spanning 10 bytes from vps_pos gives lenp[0] = 11.
        vps[0] = 0;
        System.arraycopy(src, vps_pos, vps, 1, alen);
        lenp[0] = alen + 1;

        return 0;
    }

    /**
     * Only the first format after open() is used, and only while a muxer exists, so the video
     * track is added once per open().
     */
    public synchronized void setVideoFormat(MediaFormat format) {
        if (mMuxer == null) return;
        if (mVideoFormat != null) return;
        mMuxer.writeLog("setVideoFormat add video format:%s", format);
        mMuxer.addTrack(format, true);

        mVideoFormat = format;
    }

    /**
     * Frames arriving before a video format is set are dropped; the result is always 0.
     */
    public synchronized int pumpVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if (mMuxer == null) return 0;
        if (mVideoFormat == null) return 0;

        mMuxer.pumpVideoStream(buffer, bufferInfo);

        return 0;
    }

    /**
     * Expects a 40-byte header, then the encoded payload: byte 8 is non-zero for key frames, and
     * bytes 12-13 and 14-15 hold width and height as little-endian shorts. Returns -22 for frames
     * shorter than the header, 1 while waiting for the first usable key frame, -1 without a muxer
     * or native handle, otherwise 0 or the native result.
     */
    public synchronized int pumpVideoFrame(byte[] frame, int offset, int len, long pts) {
        if (len < 40) {
            Timber.w("too short data.need at least 40. got:%d", len);
            return -22;
        }

        if (Build.VERSION.SDK_INT >= 16) {
            if (mMuxer == null) return -1;
            if (mVideoFormat == null) {
                // wrap() keeps the array's own indexing, so getShort(offset + 12) reads
                // frame[offset + 12] and frame[offset + 13]; bytes 80 07 give 1920.
                ByteBuffer byteBuffer = ByteBuffer.wrap(frame, offset, len);
                byteBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // Until a format exists, non-key frames and key frames with zero width or height
                // are skipped, so the track is built from the first key frame with a size.
                if (frame[offset + 8] != 1) {
                    mMuxer.writeLog("pumpVideoFrame wait key frame and no");
                    return 1;
                }

                if (byteBuffer.getShort(offset + 12) == 0) {
                    mMuxer.writeLog("pumpVideoFrame wait key frame and no");
                    return 1;
                }

                if (byteBuffer.getShort(offset + 14) == 0) {
                    mMuxer.writeLog("pumpVideoFrame wait key frame and no");
                    return 1;
                }

                mMuxer.writeLog("pumpVideoFrame wait key frame and gotten ");

                MediaFormat mediaFormat = new MediaFormat();
                mediaFormat.setInteger(MediaFormat.KEY_WIDTH, byteBuffer.getShort(offset + 12));
                mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, byteBuffer.getShort(offset + 14));

                if (isH265(frame, offset)) {
                    // Parameter sets are searched only within the first 200 bytes of the frame,
                    // header included.
                    byte[] temp = getvps_sps_pps(frame, offset, offset + Math.min(len, 200));
                    if (temp != null) {
                        ByteBuffer conf0 = ByteBuffer.allocate(temp.length);
                        conf0.put(temp);
                        conf0.clear();

                        mediaFormat.setByteBuffer("csd-0", conf0);
                    }

                    mediaFormat.setString(MediaFormat.KEY_MIME, "video/hevc");
                } else {

                    // SPS and PPS go to csd-0 and csd-1, each prefixed by a 4-byte start code; a
                    // unit that is not found just leaves its key unset.
                    byte[] temp = new byte[128];
                    int[] lenp = new int[1];
                    lenp[0] = temp.length;

                    int ret = getXPS(frame, offset, offset + Math.min(len, 200), temp, lenp, NAL_SPS_H264);
                    if (ret == 0) {
                        ByteBuffer conf0 = ByteBuffer.allocate(lenp[0]);
                        conf0.put(temp, 0, lenp[0]);
                        conf0.clear();

                        mediaFormat.setByteBuffer("csd-0", conf0);
                    }

                    // Restores the capacity, because getXPS overwrote lenp[0] with the SPS length.
                    lenp[0] = temp.length;
                    ret = getXPS(frame, offset, offset + Math.min(len, 200), temp, lenp, NAL_PPS_H264);
                    if (ret == 0) {
                        ByteBuffer conf0 = ByteBuffer.allocate(lenp[0]);
                        conf0.put(temp, 0, lenp[0]);
                        conf0.clear();

                        mediaFormat.setByteBuffer("csd-1", conf0);
                    }

                    mediaFormat.setString(MediaFormat.KEY_MIME, "video/avc");
                }

                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 0);

                mMuxer.writeLog("pumpVideoFrame add video format:%s", mediaFormat);
                mMuxer.addTrack(mediaFormat, true);

                mVideoFormat = mediaFormat;

            }

            // Every frame from here on, including the one that created the format, is passed on
            // without the 40-byte header, with pts multiplied by 1000 into the microsecond
            // presentationTimeUs.
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            bufferInfo.offset = offset + 40;
            bufferInfo.size = len - 40;
            bufferInfo.presentationTimeUs = pts * 1000;

            if ((frame[offset + 8] == 0)) {
                bufferInfo.flags = 0;
            } else {
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }

            // The view starts after the 12 + 16 + 12 = 40 header bytes, matching bufferInfo.offset
            // and size above.
            ByteBuffer buffer = ByteBuffer.wrap(frame,
                    offset + 12 + 16 + 12,
                    len - 12 - 16 - 12);

            mMuxer.pumpVideoStream(buffer, bufferInfo);

            return 0;
        } else {
            if (mHandle == 0) return -1;
            int result = Mp4Recorder.pumpVideoFrame(mHandle, frame, offset, len);
            if (result != 0) {
                Log.e(TAG, "pumpVideoFrame return:" + result);
            }

            return result;
        }
    }

    /**
     * On API 16+ this does nothing and returns 0; audio there goes through setPCMFormat() and
     * pumpPCMFrame().
     */
    @Deprecated
    public synchronized int pumpAudioFrame(byte[] frame, int offset, int len, long pts) {
        if (Build.VERSION.SDK_INT >= 16) {
            return 0;
        }

        if (mHandle == 0) return -1;
        int result = Mp4Recorder.pumpAudioFrame(mHandle, frame, offset, len);
        if (result != 0) {
            Log.e(TAG, "pumpAudioFrame return:" + result);
        }

        return result;
    }

    /**
     * Position of samplingRate in the AAC sampling-rate table, or -1 when the rate is not listed.
     */
    private static int getSampleIndex(int samplingRate) {
        for (int sampleRateIndex = 0; sampleRateIndex < CodecSpecificDataUtil.AUDIO_SPECIFIC_CONFIG_SAMPLING_RATE_TABLE.length; sampleRateIndex++) {
            if (samplingRate == CodecSpecificDataUtil.AUDIO_SPECIFIC_CONFIG_SAMPLING_RATE_TABLE[sampleRateIndex]) {
                return sampleRateIndex;
            }
        }
        return -1;
    }

    /**
     * Adds the audio track once per open(), and open() must have created the muxer first since it
     * is used without a check. The format's rate and channel count are parsed back from the built
     * config, so they are the values that config encodes.
     */
    public synchronized void setPCMFormat(int sampleRate, int ch) {
        if (Build.VERSION.SDK_INT < 16) return;
        if (mAudioFormat != null) return;

        MediaFormat mediaFormat = new MediaFormat();

        byte[] data = CodecSpecificDataUtil.buildAacAudioSpecificConfig(2, getSampleIndex(sampleRate), ch);
        Pair<Integer, Integer> conf = CodecSpecificDataUtil.parseAacAudioSpecificConfig(data);

        mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, conf.second);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, conf.first);

        List<byte[]> initCSD = Collections.singletonList(data);

        // The list holds one entry, so only csd-0 is set.
        for (int i = 0; i < initCSD.size(); i++) {
            mediaFormat.setByteBuffer("csd-" + i, ByteBuffer.wrap(initCSD.get(i)));
        }

        mMuxer.writeLog("setPCMFormat add audio format:%s", mediaFormat);
        mMuxer.addTrack(mediaFormat, false);

        mAudioFormat = mediaFormat;
    }

    public synchronized int pumpPCMFrame(byte[] buffer, int size, long pts) {
        return pumpPCMFrame(buffer, 0, size, pts);
    }

    /**
     * PCM goes to the muxer with pts scaled by 1000; below API 16 or without a muxer the frame is
     * dropped, and the result is always 0.
     */
    public synchronized int pumpPCMFrame(byte[] buffer, int offset, int len, long pts) {
        if (Build.VERSION.SDK_INT < 16) return 0;

        if (mMuxer != null) {

            // Logs once per instance.
            if (!this.mFirstPCMPump) {
                mFirstPCMPump = true;
                mMuxer.writeLog("first audio pcm frame pumped.");
            }
            mMuxer.pumpPCMStream(buffer, offset, len, pts * 1000);
        }

        return 0;
    }

    private String mPath;

    /**
     * Held weakly, so getOwner() returns null once the owner has been collected or after
     * setOwner(null).
     */
    public void setOwner(Object obj) {
        if (obj == null) {
            mOwer = null;
            return;
        }

        mOwer = new WeakReference(obj);
    }

    public Object getOwner() {
        if (mOwer != null) {
            return mOwer.get();
        }

        return null;
    }
}
