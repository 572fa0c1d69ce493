package host;

import com.melraro.media.util.DTC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the DTC natives of libTSChannel used by com.melraro.media.util.DTC: the same
 * DataLink as ShadowDTC, under the other binding's names.
 */
@Implements(DTC.class)
public class ShadowMediaDTC {

    @Implementation
    protected static int Create(String ip, short port, String token, String tag, String vtdu, String target, long[] client) {
        client[0] = DataLink.create(ip, port & 0xffff, token);
        return 0;
    }

    @Implementation
    protected static int CreateByUDP2Device(String ip, short port, String token, String user, String target, long[] client) {
        return Create(ip, port, token, user, "", target, client);
    }

    @Implementation
    protected static int GetConnectStatus(long client) {
        return DataLink.get(client).status();
    }

    @Implementation
    protected static int Run(long client) {
        return Math.min(0, DataLink.get(client).status());
    }

    @Implementation
    protected static int RecvFrame(long client, byte[] frame, int[] len, int[] type, int[] key, short[] no) {
        int[] infos = {len[0], 0, 0, 0};
        int ret = DataLink.get(client).recvFrame(frame, 0, infos);
        len[0] = infos[0];
        type[0] = infos[1];
        key[0] = infos[2];
        no[0] = (short) infos[3];
        return ret;
    }

    @Implementation
    protected static int SendFrame(long client, byte[] frame, int type, int len, short no) {
        return DataLink.get(client).sendFrame(frame, 0, len, type, no);
    }

    @Implementation
    protected static int SendEmptyPacket(long client) {
        return DataLink.get(client).sendFrame(new byte[0], 0, 0, 0, 0);
    }

    @Implementation
    protected static void Close(long client) {
        DataLink.close(client);
    }
}
