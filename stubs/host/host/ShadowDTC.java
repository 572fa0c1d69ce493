package host;

import com.melraro.channel.DTC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the DTC natives of libTSChannel used by com.melraro.channel.DTC: each handle is a
 * DataLink to the platform stand-in's data port. UDP and proxy connections go over the same TCP
 * link.
 */
@Implements(DTC.class)
public class ShadowDTC {

    @Implementation
    protected static int create(String ip, int port, String token, String user, String password, String resourceID, long[] hDTC) {
        hDTC[0] = DataLink.create(ip, port, token);
        return 0;
    }

    @Implementation
    protected static int createByUDP(String ip, int port, String token, String userid, String password, long[] hDTC) {
        return create(ip, port, token, userid, password, "", hDTC);
    }

    @Implementation
    protected static int createByUDP2Device(String ip, int port, String token, String userid, String password, long[] hDTC) {
        return create(ip, port, token, userid, password, "", hDTC);
    }

    @Implementation
    protected static int getConnectStatus(long hDTC) {
        return DataLink.get(hDTC).status();
    }

    @Implementation
    protected static int run(long hDTC) {
        return Math.min(0, DataLink.get(hDTC).status());
    }

    @Implementation
    protected static int recvFrame(long hDTC, byte[] buf, int offset, int[] infos) {
        return DataLink.get(hDTC).recvFrame(buf, offset, infos);
    }

    @Implementation
    protected static int sendFrame(long hDTC, byte[] buf, int offset, int len, int frameType, int frameNO) {
        return DataLink.get(hDTC).sendFrame(buf, offset, len, frameType, frameNO);
    }

    @Implementation
    protected static int sendEmptyPacket(long hDTC) {
        return DataLink.get(hDTC).sendFrame(new byte[0], 0, 0, 0, 0);
    }

    @Implementation
    protected static int getChnInfo(long hDTC, int[] infos) {
        DataLink link = DataLink.get(hDTC);
        long bytes = link.received();
        infos[0] = (int) (System.currentTimeMillis() / 1000);
        infos[1] = 0;
        for (String part : link.mIP.split("\\.")) {
            infos[1] = infos[1] << 8 | Integer.parseInt(part);
        }
        infos[2] = link.mPort;
        infos[3] = (int) (bytes >> 20);
        infos[4] = (int) ((bytes >> 10) & 0x3ff);
        infos[5] = 1;
        return 0;
    }

    @Implementation
    protected static void close(long hDTC) {
        DataLink.close(hDTC);
    }
}
