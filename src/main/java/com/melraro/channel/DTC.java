/*
 * Java side of a native media channel, in which each instance owns one native handle. A create
 * method opens the handle directly, through a proxy, or over UDP. The handle is then used to poll
 * connection status, receive and send frames and read channel statistics, until close releases it.
 * Every handle method calls checkValid first, so using an instance before a successful create or
 * after close throws EmptyHandleException. Non-zero native return codes are shifted away from zero
 * by 4000, positive upward and negative downward, so they match the E_ constants. The static
 * initializer loads TSChannel and calls startUp when the class loads.
 */
package com.melraro.channel;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import timber.log.Timber;

public class DTC {
    static {
        System.loadLibrary("TSChannel");
        startUp();
    }

    /**
     * Filled by recvFrame from the native info array and the frame header, and read by sendFrame
     * for its type and number. Width and height are set only for video frames.
     */
    public static class FrameInfo {
        public int mFrameLen;
        public int mFrameType;
        public int mKeyFrame;
        public int mFrameNO;
        public long mTimestampMillis;
        public long mUTCSeconds;
        public int mVideoWidth;
        public int mVideoHeight;

        public static final int FRAME_TYPE_VIDEO = 1;
        public static final int FRAME_TYPE_AUDIO = 2;
        public static final int FRAME_TYPE_TRANSPARENT_DATA = 3;
        public static final int FRAME_TYPE_GPS = 4;
        public static final int FRAME_TYPE_SP = 5;
        public static final int FRAME_TYPE_PIC = 6;
    }
    /**
     * ip, mPort and token record what a create call was given. The other fields are filled only by
     * getChnInfo.
     */
    public static class ChannelInfo {
        String ip;
        public long mUTCInSecond;
        public int mIP;
        public int mPort;
        public long mTotalMByte;
        public long mTotalKByte;

        public int mPlatform;
        String token;
    }

    /**
     * Examples of the mapping: a native 1, 2 or 3 becomes E_WOULDBLOCK, E_FRAMEBUF_LEN or E_END,
     * and a native -5 or -10 becomes E_TIMEOUT or E_UDP_ERROR.
     */
    public static final int E_OK = 0;
    public static final int E_END = 4000+3;
    public static final int E_OFFSET = 4000;
    public static final int E_FRAMEBUF_LEN = 4000+2;
    public static final int E_WOULDBLOCK = 4000+1;
    public static final int E_TIMEOUT=-4005;
    public static final int E_UDP_ERROR = -4010;

    public static int startUp(){
        return nativeStartUp();
    }

    public static void clearUp(){
        nativeCleanUp();
    }
    /**
     * Native channel handle. Zero means no channel is open, and checkValid rejects it.
     */
    private long mHDTC;
    /**
     * Reused in/out array for recvFrame. Slot 0 goes in as the free space and comes back as the
     * frame length, and slots 1 to 3 come back as type, key-frame flag and frame number.
     */
    private int[] mInfos = new int[5];
    private final ChannelInfo info = new ChannelInfo();

    private void initCreateInfo(String ip, int port, String token) {
        info.ip = ip;
        info.mPort = port;
        info.token = token;
    }

    /**
     * Rejects any null argument with NullPointerException before native code runs. On success the
     * handle is stored. On failure the mapped code is returned and mHDTC keeps its previous value.
     * The call is logged either way.
     */
    public int create(String IP, int port, String token, String user, String password, String resourceID) {
        long[] hDTC = new long[1];
        if (IP == null
                || token == null
                || user == null
                || password == null
                || resourceID == null)
            throw new NullPointerException(String.format("one of params is null[%s,%s,%s,%s,%s]", IP, token, user, password, resourceID));

        initCreateInfo(IP, port, token);
        int ret = create(IP, port, token, user, password, resourceID, hDTC);
        if (ret == 0) {
            mHDTC = hDTC[0];
        } else {
            // Zero never reaches this branch, so the sign alone decides the direction of the
            // shift.
            if (ret > 0) ret += E_OFFSET;
            else ret -= E_OFFSET;
        }

        Timber.i("DTC create[%s:%d %s]", IP, port, token);
        return ret;
    }

    /**
     * user and passwd go to the native proxyUser and proxyPasswd parameters, while the target's
     * own user, password and resource ID are sent empty. throw null raises a NullPointerException
     * with no message.
     */
    public int createByProxy(String IP, int port, String token,
                             String proxyIP, String proxyToken, int proxyPort, String user, String passwd) {
        long[] hDTC = new long[1];
        if (IP == null || token == null || proxyToken == null || proxyIP == null || user == null || passwd == null)
            throw null;

        initCreateInfo(IP, port, token);
        int ret = createByProxy(IP, port, token, "", "", "", proxyIP, proxyToken, proxyPort, user, passwd, hDTC);
        if (ret == 0) {
            mHDTC = hDTC[0];
        } else {
            if (ret > 0) ret += E_OFFSET;
            else ret -= E_OFFSET;
        }

        Timber.i("DTC createByProxy[%s:%d %s]", IP, port, token);
        return ret;
    }

    /**
     * Same contract as create, but through the native UDP entry point, and no resource ID is sent.
     */
    public int createByUDP(String ip, int port, String token, String user, String pwd) {
        long[] hDTC = new long[1];
        if (ip == null
                || token == null
                || user == null
                || pwd == null)
            throw new NullPointerException(String.format("one of params is null[%s,%s,%s,%s]", ip, token, user, pwd));

        initCreateInfo(ip, port, token);
        int ret = createByUDP(ip, port, token, user, pwd, hDTC);
        if (ret == 0) {
            mHDTC = hDTC[0];
        } else {
            if (ret > 0) ret += E_OFFSET;
            else ret -= E_OFFSET;
        }

        Timber.i("DTC createByUDP[%s:%d %s]", ip, port, token);
        return ret;
    }

    /**
     * Same contract as createByUDP, through the native device-side UDP entry point.
     */
    public int createByUDP2Device(String ip, int port, String token, String user, String pwd) {
        long[] hDTC = new long[1];
        if (ip == null
                || token == null
                || user == null
                || pwd == null)
            throw new NullPointerException(String.format("one of params is null[%s,%s,%s,%s]", ip, token, user, pwd));

        initCreateInfo(ip, port, token);
        int ret = createByUDP2Device(ip, port, token, user, pwd, hDTC);
        if (ret == 0) {
            mHDTC = hDTC[0];
        } else {
            if (ret > 0) ret += E_OFFSET;
            else ret -= E_OFFSET;
        }

        Timber.i("DTC createByUDP2Device[%s:%d %s]", ip, port, token);
        return ret;
    }

    /**
     * Reads a signed int as unsigned 32-bit. For example, -1 becomes 4294967295 and -2 becomes
     * 4294967294, while non-negative values are unchanged.
     */
    private static long uint2Long(int n) {
        return n >= 0 ? (long) n : 4294967296L + n;
    }

    /**
     * Zero means connected. connect treats a positive mapped code as still pending and a negative
     * one as failure.
     */
    public int getConnectStatus() {
        checkValid();

        int ret = getConnectStatus(mHDTC);
        if (ret != 0) if (ret > 0) ret += E_OFFSET;
        else ret -= E_OFFSET;

        return ret;
    }

    public void setSendbufSize(int nSendbufSize) {
        checkValid();
        setSendBufferSize(mHDTC, nSendbufSize);
    }

    public void setRecvbufSize(int nRecvbufSize) {
        checkValid();
        setRecvBufferSize(mHDTC, nRecvbufSize);
    }

    public void setSocketPriority(int nSocketPriority) {
        checkValid();
        setSocketPriority(mHDTC, nSocketPriority);
    }

    public int run() {
        checkValid();

        int ret = run(mHDTC);
        if (ret != 0) if (ret > 0) ret += E_OFFSET;
        else ret -= E_OFFSET;

        return ret;
    }

    /**
     * buf must be array-backed, because buf.array() is handed to native code, which writes at
     * buf.position() using at most remaining() bytes. On E_OK the position moves past the frame.
     * The header is then read from absolute indexes in the buffer's current byte order: bytes 0-3
     * hold UTC seconds and bytes 4-7 the millisecond timestamp, both read as unsigned. For video
     * frames, bytes 12-13 hold the width and 14-15 the height.
     */
    public int recvFrame(ByteBuffer buf, FrameInfo frameInfo) {
        checkValid();

        mInfos[0] = buf.remaining();
        int ret = recvFrame(mHDTC, buf.array(), buf.position(), mInfos);

        if (ret == E_OK) {
            ((Buffer) buf).position(buf.position() + mInfos[0]);
            frameInfo.mFrameLen = mInfos[0];
            frameInfo.mFrameType = mInfos[1];
            frameInfo.mKeyFrame = mInfos[2];
            frameInfo.mFrameNO = mInfos[3];
            frameInfo.mUTCSeconds = uint2Long(buf.getInt(0));
            frameInfo.mTimestampMillis = uint2Long(buf.getInt(4));
            if (frameInfo.mFrameType == FrameInfo.FRAME_TYPE_VIDEO) {
                frameInfo.mVideoWidth = buf.getShort(12);
                frameInfo.mVideoHeight = buf.getShort(14);
            }
        } else {
            if (ret > 0) ret += E_OFFSET;
            else ret -= E_OFFSET;

            // On E_FRAMEBUF_LEN the native info is still copied, so mFrameLen shows the reported
            // length. The buffer position is not moved.
            if (ret == E_FRAMEBUF_LEN) {
                frameInfo.mFrameLen = mInfos[0];
                frameInfo.mFrameType = mInfos[1];
                frameInfo.mKeyFrame = mInfos[2];
                frameInfo.mFrameNO = mInfos[3];
            }
        }

        return ret;
    }

    public int sendEmptyFrame() {
        checkValid();
        int ret = sendEmptyPacket(mHDTC);
        if (ret != 0) if (ret > 0) ret += E_OFFSET;
        else ret -= E_OFFSET;

        return ret;
    }


    /**
     * Sends all bytes from position to limit, tagged with the frame's type and number. On success
     * the whole remainder counts as consumed and position reaches limit. The buffer must be
     * array-backed.
     */
    public int sendFrame(ByteBuffer buf, FrameInfo frameInfo) {
        checkValid();

        int ret = sendFrame(mHDTC, buf.array(), buf.position(), buf.remaining(), frameInfo.mFrameType, frameInfo.mFrameNO);

        if (ret == E_OK)
            ((Buffer) buf).position(buf.position() + buf.remaining());
        else if (ret > 0)
            ret += E_OFFSET;
        else
            ret -= E_OFFSET;

        return ret;
    }

    /**
     * Creates the channel with empty user, password and resource ID, then polls getConnectStatus
     * every 10 ms until it returns 0. There is no timeout, so a status that stays positive keeps
     * looping until the thread is interrupted. A create failure throws RuntimeException before any
     * handle exists. Any failure while polling closes the handle and rethrows.
     */
    public void connect(String IP, int port, String token) throws ICVSErrorException, InterruptedException {
        int ret = create(IP, port, token, "", "", "");
        if (ret != 0) throw new RuntimeException("dtc create err:" + ret);

        try {
            while (true) {
                ret = getConnectStatus();
                if (ret == 0) break;
                else if (ret < 0) throw new ICVSErrorException(ret);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /**
     * checkValid makes a second close throw EmptyHandleException. Clearing mHDTC afterwards stops
     * later calls from reaching the released native handle.
     */
    public void close() {
        Timber.i("DTC close[%s:%d %s]", info.mIP, info.mPort, info.token);

        checkValid();

        close(mHDTC);
        mHDTC = 0;
    }

    /**
     * The native side fills an array of ten ints, and the first six are copied in order: UTC
     * seconds, IP as an int, port, megabytes, kilobytes and platform. channelInfo is left
     * untouched on error.
     */
    public int getChnInfo(ChannelInfo channelInfo) {
        checkValid();

        int[] infos = new int[10];
        int ret = getChnInfo(mHDTC, infos);

        if (ret == E_OK) {
            channelInfo.mUTCInSecond = uint2long(infos[0]);
            channelInfo.mIP = infos[1];
            channelInfo.mPort = infos[2];
            channelInfo.mTotalMByte = uint2long(infos[3]);
            channelInfo.mTotalKByte = uint2long(infos[4]);
            channelInfo.mPlatform = infos[5];
        } else if (ret > 0) ret += E_OFFSET;
        else ret -= E_OFFSET;

        return ret;
    }

    private void checkValid() throws EmptyHandleException {
        if (mHDTC == 0) throw new EmptyHandleException();
    }

    private static long uint2long(int n) {
        return n < 0 ? 0 + n : n;
    }

    @Override
    public String toString() {
        return String.format("DTC[%s,%d,%s]", info.ip, info.mPort, info.token);
    }

    private static native int create(String IP, int port, String token, String user, String password, String resourceID, long[] hDTC);

    private static native void close(long hDTC);
    private static native void setSendBufferSize(long hDTC, int nSendbufSize);

    private static native int createByProxy(String IP, int port, String token, String user, String password, String resourceID, String proxyIP, String proxyToken, int proxyPort, String proxyUser, String proxyPasswd, long[] hDTC);

    private static native int createByUDP(String ip, int port, String token, String userid, String password, long[] hDTC);

    private static native int createByUDP2Device(String ip, int port, String token, String userid, String password, long[] hDTC);

    private static native int getConnectStatus(long hDTC);
    private static native void setRecvBufferSize(long hDTC, int nRecvbufSize);
    private static native void setSocketPriority(long hDTC, int nSocketPriority);

    private static native int run(long hDTC);

    private static native int recvFrame(long hDTC, byte[] buf, int offset, int[] infos);

    private static native int sendFrame(long hDTC, byte[] buf, int offset, int len, int frameType, int frameNO);

    private static native int sendEmptyPacket(long hDTC);

    private static native int getChnInfo(long hDTC, int[] infos);

    private static native int nativeStartUp();
    private static native void nativeCleanUp();
}
