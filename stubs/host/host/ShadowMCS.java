package host;

import com.melraro.channel.MCS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the MCS natives of libTSChannel: each handle is a ChannelLink to the platform
 * stand-in. The MCS user is always "admin"; the account is the EPID.
 */
@Implements(MCS.class)
public class ShadowMCS {

    @Implementation
    protected static int llCreate(String addr, int port, byte[] pwd, String epid, boolean fast, long[] outHMC) {
        outHMC[0] = ChannelLink.create(addr, port, "admin", pwd, epid);
        return 0;
    }

    @Implementation
    protected static int llGetConnectStatus(long hmc) {
        return ChannelLink.get(hmc).status();
    }

    @Implementation
    protected static int llSendRequest(long hmc, byte dstType, String dstId, String msg, int[] seq) {
        return ChannelLink.get(hmc).sendRequest(dstType, dstId, msg, seq);
    }

    @Implementation
    protected static int llSendRequestNoResponse(long hmc, byte dstType, String dstId, String msg) {
        return ChannelLink.get(hmc).sendNoResponse(dstType, dstId, msg);
    }

    @Implementation
    protected static void llCancelResponse(long hmc, int seq) {
        ChannelLink.get(hmc).cancel(seq);
    }

    @Implementation
    protected static int llRecvResponse(long hmc, int seq, String[] resp) {
        return ChannelLink.get(hmc).recvResponse(seq, resp);
    }

    @Implementation
    protected static int llRecvNotify(long hmc, String[] notify) {
        return ChannelLink.get(hmc).recvNotify(notify);
    }

    @Implementation
    protected static void Delete(long hmc) {
        ChannelLink.delete(hmc);
    }

    @Implementation
    protected static int GetShareParam(long hmc, String puid, String[] epid) {
        return ChannelLink.get(hmc).owner(puid, epid);
    }
}
