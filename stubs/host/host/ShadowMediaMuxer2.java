package host;

import com.melraro.va.libs.MediaMuxer2;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the MP4 muxer of libproffmpeg as va.libs.MediaMuxer2 binds it, with JCodec's MP4
 * muxer: create(path, h265, width, height, SPS and PPS, sample rate, channels), then video (0,
 * H.264 Annex-B) and AAC (1) frames with their time in milliseconds, then close.
 */
@Implements(MediaMuxer2.class)
public class ShadowMediaMuxer2 {
    private SeekableByteChannel mChannel;
    private MP4Muxer mMuxer;
    private MuxerTrack mVideo, mAudio;
    private byte[] mExtra;
    private int mSampleRate, mChannels;
    private long mVideoFrames, mAudioFrames, mFirstPts = -1;
    private Packet mPendingVideo, mPendingAudio;

    @Implementation
    protected int create(String path, int h265, int width, int height, byte[] extra, int sampleRate, int channels) {
        if (h265 != 0) {
            return -1;
        }
        try {
            mChannel = NIOUtils.writableChannel(new File(path));
            mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
            mVideo = mMuxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420));
            mExtra = extra;
            mSampleRate = sampleRate;
            mChannels = channels;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int writeFrame(int media, byte[] data, int offset, int len, long pts) {
        try {
            if (mFirstPts < 0) {
                mFirstPts = pts;
            }
            boolean video = media == MediaMuxer2.AVMEDIA_TYPE_VIDEO;
            if (!video && mSampleRate <= 0) {
                return 0;
            }
            ByteBuffer frame = ByteBuffer.allocate((video && mVideoFrames == 0 ? mExtra.length : 0) + len);
            if (video && mVideoFrames == 0) {
                frame.put(mExtra);
            }
            frame.put(data, offset, len).flip();
            if (!video && mAudio == null) {
                mAudio = mMuxer.addAudioTrack(Codec.AAC, AudioCodecMeta.fromAudioFormat(new AudioFormat(mSampleRate, 16, mChannels, true, false)));
            }
            Packet packet = Packet.createPacket(frame, pts - mFirstPts, 1000, 0, video ? mVideoFrames++ : mAudioFrames++,
                    !video || isIdr(frame) ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
            Packet previous = video ? mPendingVideo : mPendingAudio;
            if (previous != null) {
                previous.setDuration(packet.getPts() - previous.getPts());
                (video ? mVideo : mAudio).addFrame(previous);
            }
            if (video) {
                mPendingVideo = packet;
            } else {
                mPendingAudio = packet;
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Whether an Annex-B access unit holds an IDR slice. */
    private static boolean isIdr(ByteBuffer unit) {
        for (int i = unit.position(); i + 3 < unit.limit(); i++) {
            if (unit.get(i) == 0 && unit.get(i + 1) == 0 && unit.get(i + 2) == 1 && (unit.get(i + 3) & 0x1f) == 5) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected void close() {
        try {
            if (mMuxer != null) {
                for (Packet last : new Packet[]{mPendingVideo, mPendingAudio}) {
                    if (last != null) {
                        last.setDuration(last == mPendingVideo ? 200 : 60);
                        (last == mPendingVideo ? mVideo : mAudio).addFrame(last);
                    }
                }
                mMuxer.finish();
                mChannel.close();
            }
        } catch (IOException ignored) {
        }
        mMuxer = null;
    }
}
