/*
 * Checks MCHelper's readers of the platform's XML replies, queryPUIDSets driven through a fake
 * channel, and TSEvent's parsing and Parcel round trip. The common() builder sets the
 * command-level SPError and the resource-level Error separately, so each error source can be
 * tested alone. The fake PuidSetsChannel records the request it receives and answers with a fixed
 * reply, so the test can inspect both the XML sent and the PeerUnits built from the answer.
 */
package com.melraro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.melraro.channel.TSChannelWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class MCHelperTest {

    private static String common(String spError, String error, String optId) {
        // SPError sits on the C element and Error on the Res element, and each holds a single
        // Param.
        return "<M Type=\"ComRsp\"><C Type=\"G\" SPError=\"" + spError + "\"><Res Type=\"ST\" Idx=\"0\" OptID=\"" + optId
                + "\" Error=\"" + error + "\"><Param Value=\"1\"/></Res></C></M>";
    }

    @Test
    public void commonRepliesGiveTheParamOrTheFirstErrorOnTheWay() throws Exception {
        Element[] out = new Element[1];
        String[] optId = {null};
        // The optId array works both ways: a null entry is filled with the reply's OptID, and
        // out[0] receives the Param element.
        assertEquals(0, MCHelper.parseCommonResponse(common("0", "0", "F_ST_EnableGuard"), optId, out));
        assertEquals("Param", out[0].getTagName());
        assertEquals("1", out[0].getAttribute("Value"));
        assertEquals("F_ST_EnableGuard", optId[0]);

        // A requested OptID that differs from the one in the reply gives -2.
        assertEquals(-2, MCHelper.parseCommonResponse(common("0", "0", "F_ST_PUID"), new String[]{"F_ST_EnableGuard"}, out));
        // When both levels could fail, the C-level SPError (17) is returned; a null optId array is
        // accepted.
        assertEquals(17, MCHelper.parseCommonResponse(common("17", "0", "F_ST_PUID"), null, out));
        assertEquals(1014, MCHelper.parseCommonResponse(common("0", "1014", "F_ST_PUID"), null, out));
        // A reply without an M root, or with a non-numeric SPError, gives -1.
        assertEquals(-1, MCHelper.parseCommonResponse("<X/>", null, out));
        assertEquals(-1, MCHelper.parseCommonResponse(common("x", "0", "F_ST_PUID"), null, out));
    }

    @Test
    public void customRepliesMustCarryTheRequestedOptId() throws Exception {
        Element[] out = new Element[1];
        String ok = "<M Type=\"CusRsp\"><C OptID=\"C_CAS_QueryOnePU\" SPError=\"0\"><PU PUID=\"p1\"/></C></M>";
        assertEquals(0, MCHelper.parseCustomResp(ok, "C_CAS_QueryOnePU", out));
        assertEquals("C", out[0].getTagName());
        // A reply for a different OptID than the requested one gives -2, and a non-zero SPError is
        // returned as is.
        assertEquals(-2, MCHelper.parseCustomResp(ok, "C_CAS_QueryPUIDSets", out));
        assertEquals(5, MCHelper.parseCustomResp(ok.replace("SPError=\"0\"", "SPError=\"5\""), "C_CAS_QueryOnePU", out));

        String[] optId = new String[1];
        // The array form accepts any OptID and writes the one it found into optId[0].
        assertEquals(0, MCHelper.parseCustomResp(ok, optId, out));
        assertEquals("C_CAS_QueryOnePU", optId[0]);
    }

    /** A channel answering C_CAS_QueryPUIDSets with the given units, or an empty page. */
    private static class PuidSetsChannel extends TSChannelWrapper {
        String request;
        final String units;

        PuidSetsChannel(String units) {
            this.units = units;
        }

        @Override
        public int requestWithResponse(byte dstType, String dstID, String[] io) {
            // io works both ways: the request arrives in io[0] and the reply replaces it. dstType
            // and dstID are ignored, and the call always succeeds.
            request = io[0];
            io[0] = "<M Type=\"CusRsp\"><C Type=\"C\" OptID=\"C_CAS_QueryPUIDSets\" SPError=\"0\">" + units + "</C></M>";
            return 0;
        }
    }

    @Test
    public void thePuidListReplyBecomesPeerUnits() throws Exception {
        PuidSetsChannel channel = new PuidSetsChannel("<PUIDSets>"
                + "<PUID Name=\"Door\" Description=\"front\" Enable=\"1\" OnlineFlag=\"1\" Model=\"HE-1\" Type=\"WENC\""
                + " HardwareVersion=\"h1\" SoftwareVersion=\"s1\" Latitude=\"30.5\" Longitude=\"bad\" DeviceID=\"d1\">p1</PUID>"
                + "<PUID Name=\"Yard\" OnlineFlag=\"0\" Type=\"ENC\">p2</PUID></PUIDSets>");
        PeerUnit[] units = new PeerUnit[10];
        // count goes in as the array's capacity and comes back as the number of units filled.
        int[] count = {10};
        assertEquals(0, MCHelper.queryPUIDSets(channel, null, 0, count, units));

        Element request = TSXMLHelper.parseXML(channel.request);
        assertEquals("CusReq", request.getAttribute("Type"));
        Element c = TSXMLHelper.getFirstChildElement(request);
        assertEquals("C_CAS_QueryPUIDSets", c.getAttribute("OptID"));
        // The request's Count attribute is expected to carry the capacity passed in count[0].
        assertEquals("10", TSXMLHelper.getFirstChildElement(c).getAttribute("Count"));

        assertEquals(2, count[0]);
        assertEquals("p1", units[0].getPuid());
        assertEquals("Door", units[0].getName());
        assertTrue(units[0].isOnline());
        assertTrue(units[0].isWENC());
        assertEquals("s1", units[0].getSoftwareVersion());
        assertEquals(30.5, units[0].getLat(), 0);
        // The unparseable Longitude is read as 0.
        assertEquals(0, units[0].getLng(), 0);
        assertEquals("p2", units[1].getPuid());
        assertFalse(units[1].isOnline());
        assertTrue(units[1].isENC());

        // count[0] must be reset, because the last call left it at 2; an empty reply then gives 0
        // units.
        count[0] = 10;
        assertEquals(0, MCHelper.queryPUIDSets(new PuidSetsChannel(""), null, 10, count, units));
        assertEquals(0, count[0]);
    }

    @Test
    public void anEventBodyBecomesATSEvent() {
        String body = "<M Type=\"Event\"><E ID=\"E_PU_Online\" Time=\"1700000000\" Ignore=\"0\" Level=\"Alarm\">"
                + "<Src ID=\"p1\" Type=\"201\"><Res Type=\"ST\" Name=\"Door\" Idx=\"0\" Desc=\"\"/></Src>"
                + "<Desc DeviceID=\"d1\" OnlineFlag=\"1\"/></E></M>";
        TSEvent event = TSEvent.from(body);
        assertEquals(TSEvent.E_PU_Online, event.mID);
        assertEquals(1700000000L, event.mTime);
        assertEquals(TSEvent.Level.Alarm, event.mLevel);
        assertEquals("p1", event.mSrc.mSrcID);
        assertEquals(201, event.mSrc.mSrcType);
        assertEquals("Door", event.mSrc.mResName);
        assertEquals("d1", event.mDesc.getAttribute("DeviceID"));

        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed, since writing leaves the Parcel's position at the end
        // of the data.
        parcel.setDataPosition(0);
        TSEvent copy = TSEvent.CREATOR.createFromParcel(parcel);
        assertEquals("p1", copy.mSrc.mSrcID);
        assertEquals("1", copy.mDesc.getAttribute("OnlineFlag"));

        // A body whose type is not Event, or whose Time is empty, gives null rather than a partly
        // filled event.
        assertNull(TSEvent.from(body.replace("Type=\"Event\"", "Type=\"ComRsp\"")));
        assertNull(TSEvent.from(body.replace("Time=\"1700000000\"", "Time=\"\"")));
    }
}
