package host;

import com.melraro.va.libs.MediaMuxer2;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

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
 * H.264 Annex-B) frames with their time in milliseconds, then close. AAC frames (1) are refused: the
 * host's device has no AAC encoder to make them (ShadowHostMediaCodec).
 */
@Implements(MediaMuxer2.class)
public class ShadowMediaMuxer2 {
    private SeekableByteChannel mChannel;
    private MP4Muxer mMuxer;
    private MuxerTrack mVideo;
    private byte[] mExtra;
    private long mVideoFrames, mFirstPts = -1, mLastDuration;
    private Packet mPending;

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
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int writeFrame(int media, byte[] data, int offset, int len, long pts) {
        if (media != MediaMuxer2.AVMEDIA_TYPE_VIDEO) {
            return -1;
        }
        try {
            if (mFirstPts < 0) {
                mFirstPts = pts;
            }
            ByteBuffer frame = ByteBuffer.allocate((mVideoFrames == 0 ? mExtra.length : 0) + len);
            if (mVideoFrames == 0) {
                frame.put(mExtra);
            }
            frame.put(data, offset, len).flip();
            Packet packet = Packet.createPacket(frame, pts - mFirstPts, 1000, 0, mVideoFrames++,
                    isIdr(frame) ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
            if (mPending != null) {
                mLastDuration = packet.getPts() - mPending.getPts();
                mPending.setDuration(mLastDuration);
                mVideo.addFrame(mPending);
            }
            mPending = packet;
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
                if (mPending != null) {
                    // the last frame lasts as long as the one before it
                    mPending.setDuration(mLastDuration);
                    mVideo.addFrame(mPending);
                }
                mMuxer.finish();
                mChannel.close();
            }
        } catch (IOException ignored) {
        }
        mMuxer = null;
    }
}
