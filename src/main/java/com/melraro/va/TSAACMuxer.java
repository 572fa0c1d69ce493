/*
 * Remembers the audio MediaFormat passed to addTrack. On the first PCM buffer it creates an AAC
 * encoder with that sample rate and channel count. Each pumpPCMStream call queues at most one
 * input buffer, then drains all ready output into mMuxer as track 1 with millisecond timestamps.
 * All public methods are synchronized, so pumping can't overlap release.
 */
package com.melraro.va;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import timber.log.Timber;

/**
 * A TSMuxer that also records sound: the PCM pumped in is encoded to AAC with MediaCodec and
 * written as the audio track. Without an AAC encoder the file gets video only.
 */
public class TSAACMuxer extends TSMuxer {
    private static final String MIME_AAC = "audio/mp4a-latm";
    private MediaFormat mAudioFormat;
    private MediaCodec mEncoder;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

    public TSAACMuxer(String filePath, long durationMillis, boolean hasAudio) {
        super(filePath, durationMillis, hasAudio);
    }

    @Override
    public synchronized void addTrack(MediaFormat format, boolean isVideo) {
        if (!isVideo) {
            mAudioFormat = format;
        }
        super.addTrack(format, isVideo);
    }

    public synchronized void pumpPCMStream(byte[] pcm, int offset, int len, long ptsUs) {
        // PCM is dropped until an audio track has been added.
        if (!hasAudio || mAudioFormat == null) {
            return;
        }
        try {
            if (mEncoder == null) {
                MediaFormat format = MediaFormat.createAudioFormat(MIME_AAC,
                        mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), mAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                // Profile 2 is AAC LC; the bit rate is 32 kbit/s.
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
                mEncoder = MediaCodec.createEncoderByType(MIME_AAC);
                mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mEncoder.start();
            }
        } catch (IOException | RuntimeException e) {
            Timber.w(e, "no AAC encoder, recording video only");
            // Frees an encoder that was created but failed to configure or start.
            if (mEncoder != null) {
                mEncoder.release();
                mEncoder = null;
            }
            // Clearing hasAudio makes every later call return at the first check.
            hasAudio = false;
            return;
        }
        // Waits up to 10 ms; if no input buffer frees up, this PCM is dropped.
        int in = mEncoder.dequeueInputBuffer(10000);
        if (in >= 0) {
            ByteBuffer buffer = mEncoder.getInputBuffer(in);
            buffer.clear();
            // PCM beyond the buffer's capacity is cut off, e.g. 8192 bytes into a 4096-byte buffer
            // queues 4096.
            int n = Math.min(len, buffer.remaining());
            buffer.put(pcm, offset, n);
            mEncoder.queueInputBuffer(in, 0, n, ptsUs, 0);
        }
        // With a zero timeout, the loop ends at the first negative status, such as try-again or a
        // format change.
        for (int out; (out = mEncoder.dequeueOutputBuffer(mInfo, 0)) >= 0; ) {
            // Codec-config buffers and empty buffers are not written.
            if (mMuxer != null && (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mInfo.size > 0) {
                byte[] aac = new byte[mInfo.size];
                ByteBuffer buffer = mEncoder.getOutputBuffer(out);
                buffer.position(mInfo.offset);
                buffer.get(aac);
                // Presentation time is converted from microseconds to milliseconds.
                mMuxer.writeFrame(1, aac, 0, aac.length, mInfo.presentationTimeUs / 1000);
            }
            // Every dequeued buffer is returned to the codec, whether or not it was written.
            mEncoder.releaseOutputBuffer(out, false);
        }
    }

    @Override
    public synchronized void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        super.release();
    }
}
