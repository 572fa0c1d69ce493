/*
 * Static helpers that turn client operations into XML request documents, send them over a
 * logged-in channel and unpack the XML replies into model objects, lists, bundles or one-slot out
 * arrays. Login creates an MC or MCS session, polls its connect status every 100 ms until it
 * settles or runs out of polls, then starts the session loop; the request methods then take the
 * resulting channel. Requests are built by the generate*Root helpers as an M element wrapping a C
 * element, usually with a Res and a Param below it. Each document is serialized from its owner
 * document and sent with requestWithResponse or sendRequestNoResponse. Replies are checked by
 * parseCustomResp or parseCommonResponse, and each method returns an int code where E_OK means
 * success.
 */
package com.melraro.client;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.melraro.channel.MC;
import com.melraro.channel.MCS;
import com.melraro.channel.TSChannel;
import com.melraro.common.DisplayFilter;
import com.melraro.common.MD5;
import com.melraro.log.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import timber.log.Timber;

public class MCHelper {
    /**
     * Success code that callers compare against. Any other value is a failure code: one passed up
     * from the channel or the reply, or one set here, such as -1, -2, -3010, 3002, E_RESPONSE or
     * -3501.
     */
    public static final int E_OK = 0;
    /**
     * Returned by the no-reply command wrappers when building or sending the XML throws, and by
     * requestThumbnail when the image data cannot be decoded.
     */
    private static final int E_RESPONSE = 1004;

    private static boolean sStartUpCalled = false;

    public static synchronized void startUp() {
    }

    public static void cleanUp() {
    }

    /**
     * 终端登录, 如果登录成功将在out中放入相应的对象.
     */
    public static int login(Context context, String host, int port,
                            String user, String password, String epid, boolean fixAddr, MC[] out) throws InterruptedException {
        // The password is hashed with MD5 before any null check runs, and a null password is
        // hashed as the empty string. getBytes uses the platform default charset, so the hash of a
        // non-ASCII password depends on that charset.
        byte[] pds = MD5.encrypt((null == password ? "" : password).getBytes());
        if (null == context) throw new NullPointerException("context should not be null!");
        if (null == host) throw new NullPointerException("address should not be null!");
        if (null == user) throw new NullPointerException("user should not be null!");
        if (null == epid) throw new NullPointerException("epid should not be null!");
        if (null == out) throw new NullPointerException("out should not be null!");
        // Only out[0] is ever written, so any array of length one or more is accepted.
        if (out.length < 1) throw new ArrayIndexOutOfBoundsException();
        // Prepares the error-text lookup from the context before the session is opened. The byte[]
        // overload that this delegates to does not do this step.
        DisplayFilter.initErrorExplain(context);

        // Delegates to the byte[]-password overload, which opens an MC session with a 300-poll
        // limit.
        return login(context, host, port, user, pds, epid, fixAddr, out);
    }

    /**
     * Opens an MCS session, registers each shared EPID, creates it and waits for it to connect. On
     * E_OK the session loop is started and the session is stored in out[0]. For any other outcome
     * reached inside the try block, including the timeout code and exceptions, the finally block
     * deletes the session.
     */
    public static int login(Context context, String host, int port,
                            String user, byte[] password, String epid, boolean fixAddr, List<String> sharedEpids, String passwd, TSChannel[] out) throws InterruptedException {
        if (null == context) throw new NullPointerException("context should not be null!");
        if (null == host) throw new NullPointerException("address should not be null!");
        if (null == user) throw new NullPointerException("user should not be null!");
        if (null == epid) throw new NullPointerException("epid should not be null!");
        if (null == out || out.length == 0)
            throw new InvalidParameterException("channel out should not be empty!!!");
        MCS mcs = new MCS(context, host, port, user, password, epid, fixAddr);
        // Shared EPIDs are added before create() so that they belong to the session being opened.
        // The list itself must not be null.
        for (String sharedEpid : sharedEpids) {
            mcs.addSharedEPID(sharedEpid);
        }
        int ret = mcs.create();
        if (ret != E_OK) {
            return ret;
        }
        // Allows up to 151 polls spaced 100 ms apart, about 15 seconds. Because of the
        // post-decrement, the test sees 150, 149, ... 1, 0 and breaks on the pass where it reads
        // 0.
        int cnt = 150;
        try {
            // 3001: still connecting
            while ((ret = mcs.getConnectStatus()) == 3001) {
                try {
                    // An interrupt is rethrown as is. At that point ret still holds 3001, so the
                    // finally block deletes the half-open session before the exception leaves the
                    // method.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw e;
                }
                if (ret != 3001) {
                    break;
                } else if (cnt-- <= 0) {
                    break;
                }
            }

            // cnt is at or below zero only after the poll budget has been used up. A session that
            // is still not OK at that point reports -3010 instead of the raw status.
            if (cnt <= 0 && ret != E_OK) {
                ret = -3010; // TIME_OUT
            }

            // startLoop runs before the session is published in out[0]. If startLoop throws,
            // out[0] is never set and the finally block deletes the session.
            if (ret == E_OK) {
                mcs.startLoop();
                out[0] = mcs;
            }

            return ret;
        } catch (IOException e) {
            e.printStackTrace();
            ret = -1;
        } finally {
            // The finally block runs on every exit from the try, including the return above and
            // any exception. Any result other than E_OK therefore releases the session.
            if (ret != E_OK) {
                mcs.delete();
            }
        }
        return ret;
    }

    /**
     * Opens an MC session whose client type is the fixed version string prefixed with SDK_. It
     * polls the connect status up to 301 times, 100 ms apart, which is roughly 30 seconds. On
     * success it starts the loop and stores the session in out[0]. A failure code, including -3010
     * for a timeout, deletes the session before returning.
     */
    public static int login(Context context, String host, int port,
                            String user, byte[] password, String epid, boolean fixAddr, MC[] out) throws InterruptedException {
        String version = "2.0.200104.a582102";

        String clientType = String.format("SDK_%s", version);
        Timber.i("login come in.clientType:%s, %s:%d %s@%s fixaddress:%d", clientType, host, port, user, epid,
                fixAddr ? 1 : 0);
        MC mc = new MC(context, host, port, user, password, epid, clientType, fixAddr);
        int ret = mc.create();
        if (ret != E_OK) {
            return ret;
        }
        // The post-decrement counting is the same as in the MCS overload: 300 down to 0 gives 301
        // polls.
        int cnt = 300;
        try {
            // 3001: still connecting
            while ((ret = mc.getConnectStatus()) == 3001) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // When interrupted, the session is deleted and a fresh InterruptedException is
                    // thrown. The caller sees the interruption without receiving a session.
                    Log.println("user canceled!");
                    mc.delete();
                    throw new InterruptedException();
                }
                if (ret != 3001)
                    break;
                else if (cnt-- <= 0)
                    break;
            }

            // Same timeout rule as the MCS overload: a status that is still not OK after the
            // budget is reported as -3010.
            if (cnt <= 0 && ret != E_OK) {
                Timber.w("login timeout!!!");
                ret = -3010; // TIME_OUT
            }

            // Every non-OK code deletes the session here, because this overload has no finally
            // block to do it.
            if (ret != E_OK) {
                Timber.e("login failed %d.", ret);
                mc.delete();
                return ret;
            }

            Timber.i("login success.");
            mc.startLoop();
            out[0] = mc;

            return ret;
        } catch (IOException e) {
            ret = -1;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Stops the channel's loop and then deletes the channel. delete runs in finally, so the
     * channel is released even when stopLoop is interrupted. The interrupt is only printed, not
     * rethrown.
     */
    public static void logout(TSChannel channel) {
        try {
            channel.stopLoop();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            channel.delete();
        }
    }

    /**
     * Asks for the domain-road list with a custom C_CAS_QueryDomainRoad request. It fills sets
     * with the system name and description and appends one DomainRoad (Name, ID) for each
     * DomainRoad element. Entries are appended, so a reused sets object accumulates entries across
     * calls.
     */
    public static int getDomainRoad(TSChannel channel, DomainRoadSets sets)
            throws ParserConfigurationException,
            InterruptedException, IOException, SAXException {
        Element root = generateCustomRoot("C", "C_CAS_QueryDomainRoad");

        // The one-slot array carries the serialized request into the call and is parsed as the
        // reply afterwards. Custom requests are sent with message type 3 and no unit id.
        String[] resp = new String[1];
        resp[0] = TSXMLHelper.node2string(root.getOwnerDocument());

        int ret = channel.requestWithResponse((byte) 3, null, resp);

        if (ret == E_OK) {
            Element[] res = new Element[1];
            ret = parseCustomResp(resp[0], "C_CAS_QueryDomainRoad", res);

            if (ret == E_OK) {
                // res[0] is the reply's C element. Its first child element holds the system
                // attributes, and getElementsByTagName finds DomainRoad entries at any depth below
                // that child.
                Element ele = TSXMLHelper.getFirstChildElement(res[0]);

                sets.mName = ele.getAttribute("SystemName");
                sets.mDesc = ele.getAttribute("SystemDescription");

                NodeList nodeList = ele.getElementsByTagName("DomainRoad");

                for (int i = 0; i < nodeList.getLength(); ++i) {
                    Element _ele = (Element) nodeList.item(i);
                    sets.domainRoads.add(new DomainRoadSets.DomainRoad(_ele.getAttribute("Name"), _ele.getAttribute("ID")));
                }
            }

        }
        return ret;
    }

    /**
     * Sends C_ST_StartBTConnect as a C-type common request with an empty Param, message type -55
     * and no unit id. The reply is checked by parseCustomResp for the OptID and SPError on its
     * first element. Only the returned code is used; the reply's content is not read.
     */
    public static int start_bt_conn(TSChannel channel) throws ParserConfigurationException,
            InterruptedException, IOException, SAXException {
        Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
        Element param = TSXMLHelper.createElement(root, "Res", "Type", "ST", "Idx", 0,
                "OptID", "C_ST_StartBTConnect");
        param = TSXMLHelper.createElement(param, "Param");

        String[] resp = new String[1];
        resp[0] = TSXMLHelper.node2string(root.getOwnerDocument());

        int ret = channel.requestWithResponse((byte) -55, null, resp);

        if (ret == E_OK) {
            Element[] res = new Element[1];
            ret = parseCustomResp(resp[0], "C_ST_StartBTConnect", res);

            if (ret == E_OK) {
                Element ele = TSXMLHelper.getFirstChildElement(res[0]);
            }

        }
        return ret;
    }

    /**
     * Same request shape as start_bt_conn, with OptID C_ST_StartClearBTConnect. Only the returned
     * code carries information to the caller.
     */
    public static int clean_bt_conn(TSChannel channel) throws ParserConfigurationException,
            InterruptedException, IOException, SAXException {
        Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
        Element param = TSXMLHelper.createElement(root, "Res", "Type", "ST", "Idx", 0,
                "OptID", "C_ST_StartClearBTConnect");
        param = TSXMLHelper.createElement(param, "Param");

        String[] resp = new String[1];
        resp[0] = TSXMLHelper.node2string(root.getOwnerDocument());

        int ret = channel.requestWithResponse((byte) -55, null, resp);

        if (ret == E_OK) {
            Element[] res = new Element[1];
            ret = parseCustomResp(resp[0], "C_ST_StartClearBTConnect", res);

            if (ret == E_OK) {
                Element ele = TSXMLHelper.getFirstChildElement(res[0]);
            }

        }
        return ret;
    }

    /**
     * Queries F_ST_BTStatus with a G-type common root and copies the reply's Param Value into
     * value[0]. The reply is walked directly, so the returned code comes only from the channel
     * call.
     */
    public static int query_bt_conn(TSChannel channel, String[] value) throws ParserConfigurationException,
            InterruptedException, IOException, SAXException {
        Element root = generateCommonRoot("G", channel.getPriority(), channel.getEPID());
        Element param = TSXMLHelper.createElement(root, "Res", "Type", "ST", "Idx", 0,
                "OptID", "F_ST_BTStatus");
        param = TSXMLHelper.createElement(param, "Param");

        String[] resp = new String[1];
        resp[0] = TSXMLHelper.node2string(root.getOwnerDocument());

        int ret = channel.requestWithResponse((byte) -55, null, resp);

        if (ret == E_OK) {
            Element[] res = new Element[1];

            if (ret == E_OK) {
                // M -> C -> Res -> Param
                Element ele = TSXMLHelper.getFirstChildElement(TSXMLHelper.parseXML(resp[0]));
                ele = TSXMLHelper.getFirstChildElement(ele);
                ele = TSXMLHelper.getFirstChildElement(ele);
                String value1 = ele.getAttribute("Value");
                // Only value[0] is written, so value must have length one or more.
                value[0] = value1;
            }

        }
        return ret;
    }


    /**
     * C/PT/C_CAS_QueryPUIDSets
     */
    public static int queryPUIDSets(TSChannel channel, DomainNode mParent, int offset,
                                    int[] count, PeerUnit[] out)
            throws ParserConfigurationException, InterruptedException, IOException, SAXException {
        // Fetches one page of units under mParent. count[0] is the page size sent; on success it
        // is replaced by the number of PUID elements returned, or by 0 when the reply's C element
        // has no child. Units are stored in out starting at index 0, so out must hold at least as
        // many slots as units returned. When mParent is given, each unit is also keyed into its
        // children map and linked back to it.
        Element root = generateCustomRoot("C", "C_CAS_QueryPUIDSets");

        // A null parent sends an empty DomainRoad. Offset and the requested count select the page.
        Element ele = TSXMLHelper.createElement(root, "PUIDSets",
                "DomainRoad", mParent == null ? "" : mParent.id(),
                "Offset", offset, "Count", count[0]);


        String[] response = new String[1];
        response[0] = TSXMLHelper.node2string(root.getOwnerDocument());
        Map<String, TSNode> children = null;
        int error = channel.requestWithResponse((byte) 3, null, response);
        if (error == E_OK) {
            Element response_root = TSXMLHelper.parseXML(response[0]);

            Element[] res = new Element[1];
            error = parseCustomResp(response[0], "C_CAS_QueryPUIDSets", res);

            if (error == E_OK) {
                ele = TSXMLHelper.getFirstChildElement(res[0]);
                if (null != ele) {
                    NodeList nodeList = ele.getElementsByTagName("PUID");
                    // Locks the parent while its children map is being filled, or the out array
                    // when there is no parent. Concurrent fills of the same parent therefore run
                    // one after another.
                    synchronized (mParent == null ? out : mParent) {
                        if (mParent != null) {
                            children = mParent.mID2Children;
                        }
                        for (int i = 0; i < nodeList.getLength(); ++i) {
                            Element ele1 = (Element) nodeList.item(i);
                            PeerUnit pu = createPeerUnit(ele1);

                            if (mParent != null) {
                                // Map.put replaces an existing child with the same id. Querying
                                // the same page again refreshes those entries instead of adding
                                // second copies.
                                children.put(pu.id(), pu);
                                pu.mParent = mParent;
                            }
                            out[i] = pu;
                        }
                    }
                    // The count reported back is the number of PUID elements found. The caller can
                    // compare it with the requested size.
                    count[0] = nodeList.getLength();
                } else {
                    count[0] = 0;  // cann't query more
                }
            }
        }
        return error;
    }

    /**
     * Fetches one unit by PUID with C_CAS_QueryOnePU. The unit's attributes come from the first
     * child of the reply's C element. Its PUID is then taken from that element's PUID attribute
     * rather than from its text. Name, description, enable flag and remark are overwritten from
     * the first child element whose Type is ST, when one exists.
     */
    public static int queryOnePU(TSChannel channel, String puid, PeerUnit[] out) throws IOException, SAXException, ParserConfigurationException, InterruptedException {
        Element root = generateCustomRoot("C", "C_CAS_QueryOnePU");

        Element node = TSXMLHelper.createElement(root, "PUID");
        TSXMLHelper.createText(node, puid);

        // root, the C element, only gives requestCustomResp the document to send. On success this
        // slot holds the reply's C element instead.
        Element[] resp = {root};
        int ret = requestCustomResp(resp, "C_CAS_QueryOnePU", channel);

        if (ret == E_OK) {
            Element res = TSXMLHelper.getFirstChildElement(resp[0]);
            PeerUnit pu = createPeerUnit(res);
            pu.mPuid = res.getAttribute("PUID");

            Element ele = TSXMLHelper.getFirstChildElement(res);
            Element child = null;
            while (ele != null) {
                if ("ST".equals(ele.getAttribute("Type"))) {
                    child = ele;
                    break;
                }
                ele = TSXMLHelper.getNextSibling(ele);
            }

            if (null != child) {
                pu.mName = child.getAttribute("Name");
                pu.mDesc = child.getAttribute("Description");
                pu.mEnable = "1".equals(child.getAttribute("Enable"));
                pu.mRemark = child.getAttribute("Remark");
            }


            out[0] = pu;
        }

        return ret;
    }

    /**
     * @param puids queried up to the first null entry
     */
    public static int queryPUIDRes(TSChannel channel, DomainNode mParent, String[] puids)
            throws ParserConfigurationException, InterruptedException, IOException, SAXException {
        // One PUID element is added per id, stopping at the first null. A leading null or an empty
        // array therefore adds none.
        Element root = generateCustomRoot("C", "C_CAS_QueryPUIDRes");

        boolean hasData = false;
        for (String puid : puids) {
            if (null == puid) {
                break;
            }
            Element node = TSXMLHelper.createElement(root, "PUID");
            TSXMLHelper.createText(node, puid);
            hasData = true;
        }

        // With no PUIDs, no request is sent at all. E_OK is returned and nothing under mParent
        // changes.
        if (!hasData) {
            return E_OK;
        }

        String[] response = new String[1];
        response[0] = TSXMLHelper.node2string(root.getOwnerDocument());
        int error = channel.requestWithResponse((byte) 3, null, response);

        if (error == E_OK) {
            Element[] res = new Element[1];
            error = parseCustomResp(response[0], "C_CAS_QueryPUIDRes", res);

            if (error == E_OK) {
                Element ele = TSXMLHelper.getFirstChildElement(res[0]);
                while (null != ele) {
                    // Each reply child is parsed into a temporary PeerUnit. Its resources are then
                    // moved into the unit with the same PUID that already sits under mParent.
                    // Reply units that findById cannot locate are skipped.
                    PeerUnit pu = createPURes(ele);

                    // mParent must not be null here, and the node found must be a PeerUnit for the
                    // cast to succeed.
                    PeerUnit old = (PeerUnit) mParent.findById(pu.getPuid());
                    if (old != null) {
                        // Under the existing unit's lock, its online flag is copied and every
                        // resource is put into its map and re-parented to it. Existing resources
                        // whose ids are missing from the reply stay in place, because entries are
                        // only put and never cleared.
                        synchronized (old) {
                            old.mOnline = pu.mOnline;
                            Iterator<Map.Entry<String, TSNode>> iterator = pu.getChildrenSet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, TSNode> next = iterator.next();
                                ((Map) old.mID2Children).put(next.getKey(), next.getValue());
                                next.getValue().mParent = old;
                                iterator.remove();
                            }
                        }
                    }
                    ele = TSXMLHelper.getNextSibling(ele);
                }
            }
        }


        return error;
    }

    /**
     * Single-unit form that asks for mParent's own PUID. Every unit in the reply has its online
     * flag and resources merged into mParent under its lock. Resources are keyed by id, so a
     * resource with a repeated id replaces the earlier one and the others are kept.
     */
    public static int queryPUIDRes(TSChannel channel, PeerUnit mParent)
            throws ParserConfigurationException, InterruptedException, IOException, SAXException {
        Element root = generateCustomRoot("C", "C_CAS_QueryPUIDRes");

        String puid = mParent.getPuid();
        Element node = TSXMLHelper.createElement(root, "PUID");
        TSXMLHelper.createText(node, puid);

        String[] response = new String[1];
        response[0] = TSXMLHelper.node2string(root.getOwnerDocument());
        int error = channel.requestWithResponse((byte) 3, null, response);

        if (error == E_OK) {
            Element[] res = new Element[1];
            error = parseCustomResp(response[0], "C_CAS_QueryPUIDRes", res);

            if (error == E_OK) {
                Element ele = TSXMLHelper.getFirstChildElement(res[0]);
                while (null != ele) {
                    PeerUnit pu = createPURes(ele);
                    synchronized (mParent) {
                        mParent.mOnline = pu.mOnline;
                        Iterator<Map.Entry<String, TSNode>> iterator = pu.getChildrenSet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, TSNode> next = iterator.next();
                            ((Map) mParent.mID2Children).put(next.getKey(), next.getValue());
                            next.getValue().mParent = mParent;
                            iterator.remove();
                        }
                    }
                    ele = TSXMLHelper.getNextSibling(ele);
                }
            }

        }

        return error;
    }

    /**
     * Lists top-level PU groups with C_CAS_QueryPUGroupInfo and appends one PUGroup per child of
     * the reply's C element. These groups take mIndex from the reply's Index attribute, and their
     * mNodeIndex is 0.
     */
    public static int queryPUGroupInfo(TSChannel channel, List<PUGroup> out)
            throws ParserConfigurationException, InterruptedException, IOException, SAXException {
        Element root = generateCustomRoot("C", "C_CAS_QueryPUGroupInfo");

        String[] response = new String[1];
        response[0] = TSXMLHelper.node2string(root.getOwnerDocument());
        int error = channel.requestWithResponse((byte) 3, null, response);
        if (error == E_OK) {
            Element[] res = new Element[1];
            error = parseCustomResp(response[0], "C_CAS_QueryPUGroupInfo", res);

            if (error == E_OK) {
                Element ele = TSXMLHelper.getFirstChildElement(res[0]);
                while (null != ele) {
                    PUGroup pug = createPUGroup(ele, false);
                    out.add(pug);
                    ele = TSXMLHelper.getNextSibling(ele);
                }
            }

        }

        return error;
    }

    /**
     * Fetches one page of the child nodes of a group, which is identified by its mIndex and
     * mNodeIndex. Each node is built with special=true, so its Index attribute becomes mNodeIndex,
     * and it then inherits the parent's mIndex. For example, a parent with mIndex 3 and a reply
     * Index of 7 gives a child with mIndex 3 and mNodeIndex 7.
     */
    public static int queryPUGroupNode(TSChannel channel, PUGroup mParent, int offset, int count)
            throws ParserConfigurationException, InterruptedException, IOException, SAXException {

        Element root = generateCustomRoot("C", "C_CAS_QueryPUGroupNode");

        Element node = TSXMLHelper.createElement(root, "PUGroup",
                "Index", mParent.mIndex,
                "NodeIndex", mParent.mNodeIndex,
                "Offset", offset,
                "Count", count);

        String[] response = new String[1];
        response[0] = TSXMLHelper.node2string(root.getOwnerDocument());
        int error = channel.requestWithResponse((byte) 3, null, response);

        if (error == E_OK) {
            Element[] res = new Element[1];
            error = parseCustomResp(response[0], "C_CAS_QueryPUGroupNode", res);

            if (error == E_OK) {
                Element ele = TSXMLHelper.getFirstChildElement(res[0]);
                while (null != ele) {
                    PUGroup pug = createPUGroup(ele, true);
                    pug.mIndex = mParent.mIndex;
                    pug.mParent = mParent;
                    // Only the map insert is locked. put replaces a node that has the same id.
                    synchronized (mParent) {
                        mParent.mID2Children.put(pug.id(), pug);
                    }
                    ele = TSXMLHelper.getNextSibling(ele);
                }
            }

        }

        return error;
    }

    /**
     * Loads one page of a group's video resources, one InputVideo per reply child. Each is keyed
     * by id in the group's children and linked back to the group. The whole walk runs under the
     * group's lock.
     */
    public static int queryPUGroupResource(TSChannel channel, PUGroup mParent,
                                           int offset, int count)
            throws ParserConfigurationException, InterruptedException, IOException, SAXException {
        Element root = generateCustomRoot("C", "C_CAS_QueryPUGroupResource");

        Element node = TSXMLHelper.createElement(root, "PUGroup",
                "Index", mParent.mIndex,
                "NodeIndex", mParent.mNodeIndex,
                "Offset", offset,
                "Count", count);

        String[] response = new String[1];
        response[0] = TSXMLHelper.node2string(root.getOwnerDocument());
        int error = channel.requestWithResponse((byte) 3, null, response);
        if (error == E_OK) {
            Element[] res = new Element[1];
            error = parseCustomResp(response[0], "C_CAS_QueryPUGroupResource", res);

            if (error == E_OK) {
                Element ele = TSXMLHelper.getFirstChildElement(res[0]);
                synchronized (mParent) {
                    while (null != ele) {
                        InputVideo iv = createPUGroupRes(ele);
                        mParent.mID2Children.put(iv.id(), iv);
                        iv.mParent = mParent;

                        ele = TSXMLHelper.getNextSibling(ele);
                    }
                }
            }

        }

        return error;
    }

    /**
     * @param direction -2 left, -1 up, 0 stop, 1 down, 2 right
     * @param speed     -1 for the default speed (50)
     */
    public static int turnPTZ(TSChannel channel, String puid, int resIdx, int direction, int speed) {
        // Maps direction to a PTZ OptID. A direction outside -2..2 matches no case, which leaves
        // optId null.
        String optId = null;
        switch (direction) {
            case 0:  // stop
                optId = "C_PTZ_StopTurn";
                break;
            case 1:
                optId = "C_PTZ_StartTurnDown";
                break;
            case 2:
                optId = "C_PTZ_StartTurnRight";
                break;
            case -1:
                optId = "C_PTZ_StartTurnUp";
                break;
            case -2:
                optId = "C_PTZ_StartTurnLeft";
                break;
        }

        // Here only -1 is replaced by 50. The five-argument String overload also turns any other
        // negative speed into 50, so -7 is sent as 50 as well.
        return turnPTZ(channel, puid, resIdx, optId, speed == -1 ? 50 : speed);
    }

    /**
     * @param direction -2 left, -1 up, 0 stop, 1 down, 2 right
     */
    public static int turnPTZ(TSChannel channel, String puid, int resIdx, int direction) {
        // Uses speed -1, which ends up as the default speed of 50.
        return turnPTZ(channel, puid, resIdx, direction, -1);
    }

    /**
     * Zoom reuses the PTZ command sender: -1 sends C_PTZ_ZoomInPicture, 0 stops, 1 sends
     * C_PTZ_ZoomOutPicture, and any other value gives a null OptID. Speed 0 is passed and goes out
     * as Speed 0, because only negative speeds are replaced.
     */
    public static int zoomPTZ(TSChannel channel, String puid, int resIdx, int direction) {
        return turnPTZ(channel, puid, resIdx, direction == -1 ? "C_PTZ_ZoomInPicture" :
                (direction == 0 ? "C_PTZ_StopPictureZoom" : (direction == 1 ? "C_PTZ_ZoomOutPicture" : null)), 0);
    }

    /**
     * Same pattern for focus: -1 is near, 0 stops and 1 is far. Speed 0 is sent unchanged.
     */
    public static int focusPTZ(TSChannel channel, String puid, int resIdx, int direction) {
        return turnPTZ(channel, puid, resIdx, direction == -1 ? "C_PTZ_MakeFocusNear" :
                (direction == 0 ? "C_PTZ_StopFocusMove" : (direction == 1 ? "C_PTZ_MakeFocusFar" : null)), 0);
    }
    /**
     * Same pattern for the aperture: -1 sends C_PTZ_MinishAperture, 0 stops and 1 sends
     * C_PTZ_AugmentAperture. Speed 0 is sent unchanged.
     */
    public static int aperturePTZ(TSChannel channel, String puid, int resIdx, int direction) {
        return turnPTZ(channel, puid, resIdx, direction == -1 ? "C_PTZ_MinishAperture" :
                (direction == 0 ? "C_PTZ_StopApertureZoom" : (direction == 1 ? "C_PTZ_AugmentAperture" : null)), 0);
    }

    /**
     * Passes -1, which the five-argument overload replaces with 50.
     */
    public static int turnPTZ(TSChannel channel, String puid, int resIdx, String optId) {
        return turnPTZ(channel, puid, resIdx, optId, -1);
    }

    /**
     * This overload is static synchronized, so all its callers share the class lock and PTZ
     * commands go out one at a time. The command gets no reply: the result is only the send
     * status. XML or I/O failures are printed and reported as E_RESPONSE.
     */
    public static synchronized int turnPTZ(TSChannel channel, String puid, int resIdx, String optId, int speed) {
        try {
            if (speed < 0) {
                speed = 50;
            }

            Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
            Element ele = TSXMLHelper.createElement(root, "Res", "Type", "PTZ", "Idx", resIdx, "OptID", optId);
            // Degree is always sent as 0; only Speed varies between calls.
            ele = TSXMLHelper.createElement(ele, "Param", "Degree", 0, "Speed", speed);

            return requestNoResp(root, (byte) -55, puid, channel);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return E_RESPONSE;
    }

    /**
     * Sends C_PTZ_MoveToPresetPos without waiting for a reply. The degree argument is written as
     * the PresetPos number.
     */
    public static int movePTZ2Position(TSChannel channel, String puid, int resIdx, int degree) {
        try {
            Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
            Element ele = TSXMLHelper.createElement(root, "Res", "Type", "PTZ", "Idx", resIdx, "OptID", "C_PTZ_MoveToPresetPos");
            ele = TSXMLHelper.createElement(ele, "Param", "PresetPos", degree);

            return requestNoResp(root, (byte) -55, puid, channel);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return E_RESPONSE;
    }

    /**
     * 设置预置位
     * 为当前云台位置设置预置位
     * 请求
     * <Res Type="PTZ" Idx="【设备资源索引】" OptID="C_PTZ_SetPresetPos">
     * <Param PresetPos="【预置位编号】" />
     * </Res>
     */
    public static int setPTZPosition(TSChannel channel, String puid, int resIdx, int degree) throws ParserConfigurationException {
        // ParserConfigurationException is declared by the method rather than caught. Only I/O and
        // SAX failures are mapped to E_RESPONSE here.
        try {
            Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
            Element ele = TSXMLHelper.createElement(root, "Res", "Type", "PTZ", "Idx", resIdx, "OptID", "C_PTZ_SetPresetPos");
            ele = TSXMLHelper.createElement(ele, "Param", "PresetPos", degree);

            return requestNoResp(root, (byte) -55, puid, channel);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return E_RESPONSE;
    }

    /**
     * Lists cloud-stored files for one resource between startTime and endTime. The control Res is
     * ST index 0, and the resource to search is named in an OSets entry under the M element. The
     * request is sent with message type 14 and no unit id, and each child of the reply's payload
     * becomes a cloud file.
     */
    public static int queryInStorageCell(TSChannel channel, ResInfo info, long startTime,
                                         long endTime, boolean withEvent, List<StoredFileInfo> out) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot(channel, "C_CSS_QueryStorageFiles", new ResInfo(null,
                "ST", 0));

        // Offset 0 with Count Integer.MAX_VALUE, sent as the string 2147483647, requests every
        // entry in one reply. Type is 0 when events are wanted and 1 otherwise.
        TSXMLHelper.addAttrs(root, "Offset", 0, "Count", String.valueOf(Integer.MAX_VALUE), "Begin", startTime,
                "End", endTime, "Type", withEvent ? 0 : 1);

        Element osets = TSXMLHelper.createElement(root.getOwnerDocument().getDocumentElement(), "OSets");
        // OType is the message type -55 read as an unsigned byte: -55 + 256 = 201.
        Element ele = TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55),
                "OID", info.mPuid, "Type", info.mResType, "Idx", info.mResIdx);

        // ele only lets requestCommonResp reach the document. On success the slot is replaced by
        // the first child of the reply's Res.
        Element[] res = {ele};

        int error = requestCommonResp(res, (byte) 14, null,
                new String[]{"C_CSS_QueryStorageFiles"}, channel);

        if (error == E_OK) {
            ele = TSXMLHelper.getFirstChildElement(res[0]);
            while (null != ele) {
                StoredFileInfo file = createStoredFile(ele, true);
                out.add(file);

                ele = TSXMLHelper.getNextSibling(ele);
            }
        }

        return error;
    }


    /**
     * CMP/SG/C_SG_QueryRecordFiles
     */
    public static int queryInStorager(TSChannel channel, ResInfo info, int srcIdx, long startTime,
                                      long endTime, int count, boolean withEvent, List<StoredFileInfo> out, boolean[] continueFlag)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        // Queries a unit's storager recordings for source index srcIdx with LogicMode OR and the
        // caller's Count. continueFlag[0] becomes true only when the reply's Continue attribute is
        // 1. A null or empty continueFlag is skipped.
        Element root = generateCommonCTLRoot(channel, "C_SG_QueryRecordFiles", info);

        TSXMLHelper.addAttrs(root, "Idx", srcIdx, "Count", count, "Begin", startTime, "End", endTime,
                "Type", withEvent ? 0 : 1, "LogicMode", "OR");

        Element[] res = {root};

        int error = requestCommonResp(res, (byte) -55,
                info.getPuid(), new String[]{"C_SG_QueryRecordFiles"}, channel);

        if (error == E_OK) {
            try {
                if (continueFlag != null && continueFlag.length > 0)
                    continueFlag[0] = "1".equals(res[0].getAttribute("Continue"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Element ele = TSXMLHelper.getFirstChildElement(res[0]);
            while (null != ele) {
                // Each recording is tagged with the same unit and index on both sides: source IV
                // srcIdx and destination SG srcIdx. voidFile and downLoadFilePullMode later
                // address such files through mDstPuid.
                StoredFileInfo file = createStoredFile(ele, false);
                file.mSrcPuid = info.getPuid();
                file.mSrcResIdx = srcIdx;
                file.mSrcResType = "IV";
                file.mDstPuid = info.getPuid();
                file.mDstResType = "SG";
                file.mDstIdx = srcIdx;

                out.add(file);

                ele = TSXMLHelper.getNextSibling(ele);
            }
        }

        return error;
    }


    /**
     * G/IV/F_IV_SupportedStreamNum, falls back to 1 when the value can't be parsed
     */
    public static int getSupportedStreamNumber(TSChannel channel, String puid, int srcIdx, int[] out)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        // The GET helper returns the Res element, and its parent C only fills the slot.
        // requestCommonResp serializes the whole document whichever element the slot holds.
        Element root = generateCommonGETRoot(channel, "F_IV_SupportedStreamNum", new ResInfo(puid, "IV", srcIdx));
        Element[] res = {(Element) root.getParentNode()};

        int error = requestCommonResp(res, (byte) -55,
                puid, null, channel);

        if (error == E_OK) {
            try {
                // Any parse failure of Value leaves out[0] at 1. A channel or reply error leaves
                // out untouched.
                out[0] = Integer.parseInt(res[0].getAttribute("Value"));
            } catch (Exception e) {
                out[0] = 1;
            }
        }

        return error;
    }

    /**
     * Same paging as queryInStorager, but for events, with a fixed Count of 500 per request. Each
     * reply child becomes a TSEvent.
     */
    public static int queryInEventStorager(TSChannel channel, ResInfo info, int srcIdx, long startTime,
                                           long endTime, List<TSEvent> out, boolean[] continueFlag)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot(channel, "C_SG_QueryEvent", info);

        TSXMLHelper.addAttrs(root, "Idx", srcIdx, "Count", 500, "Begin", startTime, "End", endTime);

        Element[] res = {root};

        int error = requestCommonResp(res, (byte) -55,
                info.getPuid(), new String[]{"C_SG_QueryEvent"}, channel);

        if (error == E_OK) {
            try {
                if (continueFlag != null && continueFlag.length > 0)
                    continueFlag[0] = "1".equals(res[0].getAttribute("Continue"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Element ele = TSXMLHelper.getFirstChildElement(res[0]);
            while (null != ele) {
                TSEvent file = createStoredEvent(ele);
                out.add(file);

                ele = TSXMLHelper.getNextSibling(ele);
            }
        }

        return error;
    }

    /**
     * Same as queryInEventStorager but for user logs. Each TSLog gets the unit's PUID as its
     * source id.
     */
    public static int queryInLogStorager(TSChannel channel, ResInfo info, int srcIdx, long startTime,
                                         long endTime, List<TSLog> out, boolean[] continueFlag)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot(channel, "C_SG_QueryUserLog", info);

        TSXMLHelper.addAttrs(root, "Idx", srcIdx, "Count", 500, "Begin", startTime, "End", endTime);

        Element[] res = {root};

        int error = requestCommonResp(res, (byte) -55,
                info.getPuid(), new String[]{"C_SG_QueryUserLog"}, channel);

        if (error == E_OK) {
            try {
                if (continueFlag != null && continueFlag.length > 0)
                    continueFlag[0] = "1".equals(res[0].getAttribute("Continue"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Element ele = TSXMLHelper.getFirstChildElement(res[0]);
            while (null != ele) {
                TSLog file = createStoredLog(ele);
                file.mSrcID = info.getPuid();
                out.add(file);

                ele = TSXMLHelper.getNextSibling(ele);
            }
        }

        return error;
    }

    /**
     * Time must parse as a long, and Level must be the exact name of a TSEvent.Level constant.
     * Otherwise NumberFormatException or IllegalArgumentException reaches the caller. The source
     * type and index come from the first child element, when there is one.
     */
    public static TSEvent createStoredEvent(Element ele) {
        TSEvent ei = new TSEvent();
        ei.mID = ele.getAttribute("ID");
        ei.mTime = Long.parseLong(ele.getAttribute("Time"));
        ei.mLevel = TSEvent.Level.valueOf(ele.getAttribute("Level"));


        Element event = TSXMLHelper.getFirstChildElement(ele);

        if (event != null) {
            ei.mSrc.mResType = event.getAttribute("ResType");
            ei.mSrc.mResIdx = event.getAttribute("ResIdx");
        }

        return ei;
    }

    /**
     * Time must parse as a long, or NumberFormatException reaches the caller.
     */
    public static TSLog createStoredLog(Element ele) {
        TSLog ei = new TSLog();
        ei.mID = ele.getAttribute("ID");
        ei.mTime = Long.parseLong(ele.getAttribute("Time"));
        ei.mDesc = ele.getAttribute("Desc");
        return ei;
    }

    /**
     * Lists a storager's disks. Each reply child becomes a DiskInfo, appended to out.
     */
    public static int queryDiskInfo(TSChannel channel, ResInfo info, List<DiskInfo> out)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot(channel, "C_SG_GetDiskInfo", info);

        Element[] res = {root};

        int error = requestCommonResp(res, (byte) -55,
                info.getPuid(), new String[]{"C_SG_GetDiskInfo"}, channel);

        if (error == E_OK) {
            Element ele = TSXMLHelper.getFirstChildElement(res[0]);
            while (null != ele) {
                DiskInfo file = createDiskInfo(ele);
                out.add(file);

                ele = TSXMLHelper.getNextSibling(ele);
            }
        }

        return error;
    }

    /**
     * Sends a bare control request with the caller's OptID to the unit named in info. The reply
     * must carry the same OptID.
     */
    public static int sendApCommand(TSChannel channel, ResInfo info, String optId) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot(channel, optId, info);

        Element[] res = {root};

        return requestCommonResp(res, (byte) -55,
                info.getPuid(), new String[]{optId}, channel);
    }

    /**
     * Type must exactly name a DiskInfo.Type constant, and Capacity, UsedSpace and UsableSpace
     * must fit in an int. Otherwise the parse exception reaches the caller.
     */
    public static DiskInfo createDiskInfo(Element ele) {
        DiskInfo di = new DiskInfo();
        di.mLetter = ele.getAttribute("Letter");
        di.mStatus = ele.getAttribute("Status");
        di.mVolumeLabel = ele.getAttribute("VolumeLabel");
        di.mType = DiskInfo.Type.valueOf(ele.getAttribute("Type"));
        di.mFileSystem = ele.getAttribute("FileSystem");
        di.mCapacity = Integer.parseInt(ele.getAttribute("Capacity"));
        di.mUsedSpace = Integer.parseInt(ele.getAttribute("UsedSpace"));
        di.mUsableSpace = Integer.parseInt(ele.getAttribute("UsableSpace"));
        return di;
    }

    /**
     * Starts formatting the disk with the given letter. queryDiskFormatProgress reads the progress
     * of this operation.
     */
    public static int diskFormat(TSChannel channel, ResInfo info, String disk) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot(channel, "C_SG_StartInitFileSystem", info);

        TSXMLHelper.addAttrs(root, "DiskLetter", disk);
        Element[] res = {root};

        return requestCommonResp(res, (byte) -55,
                info.getPuid(), new String[]{"C_SG_StartInitFileSystem"}, channel);
    }

    /**
     * Progress is parsed from the reply's payload as an int. A channel or reply error leaves out
     * untouched.
     */
    public static int queryDiskFormatProgress(TSChannel channel, ResInfo info, int[] out) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot(channel, "C_SG_QueryInitFileSystemProgress", info);

        Element[] res = {root};

        int error = requestCommonResp(res, (byte) -55,
                info.getPuid(), new String[]{"C_SG_QueryInitFileSystemProgress"}, channel);

        if (error == E_OK) {
            out[0] = Integer.parseInt(res[0].getAttribute("Progress"));
        }

        return error;
    }

    /**
     * Builds a StoredFileInfo from one file element. Cloud entries (fromCss) carry one Reason
     * attribute plus the source PUID, ResIdx and ID on the element itself. Storager entries list
     * their reasons as child elements, and each child's text is added in order.
     */
    private static StoredFileInfo createStoredFile(Element ele, boolean fromCss) {
        StoredFileInfo sfi = new StoredFileInfo();
        sfi.mName = ele.getAttribute("Name");
        sfi.mPath = ele.getAttribute("Path");
        // Size, Begin and End are parsed as longs. Non-numeric values throw NumberFormatException
        // to the caller.
        sfi.mSize = Long.parseLong(ele.getAttribute("Size"));
        sfi.mBeginUTCSecond = Long.parseLong(ele.getAttribute("Begin"));
        sfi.mEndUTCSecond = Long.parseLong(ele.getAttribute("End"));

        if (fromCss) {
            sfi.mInCloud = true;
            sfi.mReasons.add(ele.getAttribute("Reason"));
            sfi.mSrcPuid = ele.getAttribute("PUID");
            sfi.mSrcResType = "IV";
            sfi.mSrcResIdx = Integer.parseInt(ele.getAttribute("ResIdx"));
            sfi.mID = ele.getAttribute("ID");
        } else {
            sfi.mInCloud = false;
            Element reason = TSXMLHelper.getFirstChildElement(ele);
            while (null != reason) {
                sfi.mReasons.add(TSXMLHelper.getNodeVal(reason));
                reason = TSXMLHelper.getNextSibling(reason);
            }
        }
        return sfi;
    }

    /**
     * special selects which field the reply's Index fills: mIndex for top-level groups when false,
     * mNodeIndex for nodes inside a group when true. The other field is set to 0.
     */
    private static PUGroup createPUGroup(Element ele, boolean special) {
        PUGroup pug = new PUGroup();
        pug.mName = ele.getAttribute("Name");
        pug.mIndex = special ? 0 : Integer.parseInt(ele.getAttribute("Index"));
        pug.mNodeIndex = special ? Integer.parseInt(ele.getAttribute("Index")) : 0;
        pug.mRefreshInterval = ele.getAttribute("RefreshInterval");
        pug.mRefreshTime = ele.getAttribute("RefreshTime");

        return pug;
    }

    /**
     * Idx must parse as an int, and Enable is true only when it is the string 1.
     */
    private static InputVideo createPUGroupRes(Element ele) {
        InputVideo iv = new InputVideo();
        iv.mName = ele.getAttribute("Name");
        iv.mPuid = ele.getAttribute("PUID");
        iv.mResIdx = Integer.parseInt(ele.getAttribute("Idx"));
        iv.mDesc = ele.getAttribute("Description");
        iv.mEnable = "1".equals(ele.getAttribute("Enable"));

        return iv;
    }

    /**
     * Builds a control request and returns its Param element.
     */
    public static Element generateCommonCTLRoot(TSChannel channel, String optId, ResInfo info,
                                                int stream) throws ParserConfigurationException, IOException {
        // The returned Param is where callers add operation attributes. To reach M, use
        // getOwnerDocument().getDocumentElement(). The Res always carries a Stream attribute.
        Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
        Element res = TSXMLHelper.createElement(root, "Res",
                "Type", info.mResType, "Idx", info.mResIdx, "OptID", optId, "Stream", stream);

        return TSXMLHelper.createElement(res, "Param");
    }

    public static Element generateCommonCTLRoot(TSChannel channel, String optId, ResInfo info) throws
            ParserConfigurationException, IOException {
        // Stream 0 is written on the Res.
        return generateCommonCTLRoot(channel, optId, info, 0);
    }

    /**
     * Returns the Res element rather than a Param, so GET callers add children directly under it,
     * or nothing.
     */
    public static Element generateCommonGETRoot(TSChannel channel, String optId, ResInfo info) throws
            ParserConfigurationException, IOException {
        Element root = generateCommonRoot("G", channel.getPriority(), channel.getEPID());
        return TSXMLHelper.createElement(root, "Res",
                "Type", info.mResType, "Idx", info.mResIdx, "OptID", optId);
    }

    /**
     * Same shape with an S-type C element. Callers append their own Param under the returned Res.
     */
    public static Element generateCommonSETRoot(TSChannel channel, String optId, ResInfo info) throws
            ParserConfigurationException, IOException {
        Element root = generateCommonRoot("S", channel.getPriority(), channel.getEPID());
        return TSXMLHelper.createElement(root, "Res",
                "Type", info.mResType, "Idx", info.mResIdx, "OptID", optId);
    }

    /**
     * S-type Res that also carries a Stream attribute for per-stream settings.
     */
    public static Element generateCommonSETStream(TSChannel channel, String optId, ResInfo info,
                                                  int stream) throws ParserConfigurationException, IOException {
        Element root = generateCommonRoot("S", channel.getPriority(), channel.getEPID());
        return TSXMLHelper.createElement(root, "Res",
                "Type", info.mResType, "Idx", info.mResIdx, "OptID", optId, "Stream", stream);
    }

    /**
     * G-type Res that also carries a Stream attribute for per-stream settings.
     */
    public static Element generateCommonGETStream(TSChannel channel, String optId, ResInfo info,
                                                  int stream) throws ParserConfigurationException, IOException {
        Element root = generateCommonRoot("G", channel.getPriority(), channel.getEPID());
        return TSXMLHelper.createElement(root, "Res",
                "Type", info.mResType, "Idx", info.mResIdx, "OptID", optId, "Stream", stream);
    }

    /**
     * Builds M with Type CusReq, holding a C with the given Type and OptID, and returns the C
     * element where custom requests add their children.
     */
    public static Element generateCustomRoot(String type, String optId) throws
            ParserConfigurationException {
        Element root = TSXMLHelper.createElement(null, "M", "Type",
                "CusReq");

        root = TSXMLHelper.createElement(root, "C", "Type", type, "OptID", optId);

        return root;
    }

    /**
     * Builds M with Type ComReq, holding a C with the given Type and EPID, and returns the C
     * element. Prio is added only for positive values, so 0 or a negative priority leaves it out.
     */
    public static Element generateCommonRoot(String type, int prio, String epid) throws
            ParserConfigurationException {
        Element root = TSXMLHelper.createElement(null, "M", "Type",
                "ComReq");

        root = TSXMLHelper.createElement(root, "C", "Type", type, "EPID", epid);
        if (prio > 0) {
            TSXMLHelper.addAttrs(root, "Prio", prio);
        }

        return root;
    }

    /**
     * parse resp, check optID, SPError should be 0. out[0] gets the <C> element.
     */
    public static int parseCustomResp(String resp, String optID, Element[] out) throws ParserConfigurationException,
            SAXException, IOException {
        // Return codes: 0 with out[0] set to the C element; the reply's SPError when it is
        // non-zero; -2 when optID is given and differs from the reply's; -1 when the root is not M
        // or SPError is not a number. The finally block logs the raw reply whenever error holds a
        // non-zero value at exit.
        int error = 0;
        try {
            Element doc = TSXMLHelper.parseXML(resp);
            if ("M".equals(doc.getTagName())) {
                Element ele = TSXMLHelper.getFirstChildElement(doc);
                // A null optID accepts any OptID.
                if (optID == null || optID.equals(ele.getAttribute("OptID"))) {
                    error = Integer.parseInt(ele.getAttribute("SPError"));
                    if (error == 0) {
                        out[0] = ele;
                        return 0;
                    }
                } else {
                    error = -2;
                }

            } else {
                error = -1;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (error != 0) {
                Log.println(resp);
            }
        }
        return error;
    }

    public static int parseCustomResp(String resp, String[] optID, Element[] out) throws ParserConfigurationException,
            SAXException, IOException {
        // This variant accepts any OptID and writes the reply's OptID into optID[0] before SPError
        // is checked, so optID[0] is filled even when the call fails.
        int error = 0;
        try {
            Element doc = TSXMLHelper.parseXML(resp);
            if ("M".equals(doc.getTagName())) {
                Element ele = TSXMLHelper.getFirstChildElement(doc);
                optID[0] = ele.getAttribute("OptID");
                error = Integer.parseInt(ele.getAttribute("SPError"));
                if (error == 0) {
                    out[0] = ele;
                    return 0;
                }
            } else {
                error = -1;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (error != 0) {
                Log.println(resp);
            }
        }
        return error;
    }

    /**
     * Builds a temporary unit from a PUID-resource element. PUID and OnlineFlag come from its
     * attributes. Each child of a known Type becomes a resource that inherits the unit's PUID and
     * online flag.
     */
    private static PeerUnit createPURes(Element ele3) {
        PeerUnit pu = new PeerUnit();
        pu.mPuid = ele3.getAttribute("PUID");
        pu.mOnline = "1".equals(ele3.getAttribute("OnlineFlag"));

        ele3 = TSXMLHelper.getFirstChildElement(ele3);
        while (null != ele3) {
            PeerUnitRes unitRes = element2puRes(ele3, pu.getPuid(), pu.mOnline);
            if (null != unitRes) {
                pu.mID2Children.put(unitRes.id(), unitRes);
                unitRes.mParent = pu;
            }

            ele3 = TSXMLHelper.getNextSibling(ele3);
        }
        return pu;
    }

    /**
     * Maps the Type attribute to a resource class. Any other type returns null, and the callers
     * here skip it. A bad Idx is printed and leaves mResIdx at its default, while the remaining
     * fields are still filled.
     */
    public static PeerUnitRes element2puRes(Element ele3, String puid, boolean online) {
        PeerUnitRes retVal = null;
        String type = ele3.getAttribute("Type");
        if ("IV".equals(type)) {
            retVal = new InputVideo();
        } else if ("IA".equals(type)) {
            retVal = new InputAudio();
        } else if ("PTZ".equals(type)) {
            retVal = new PTZ();
        } else if ("OA".equals(type)) {
            retVal = new OutputAudio();
        } else if ("SC".equals(type)) {
            retVal = new StorageCell();
        } else if ("GPS".equals(type)) {
            retVal = new GPS();
        } else if ("SG".equals(type)) {
            retVal = new Storager();
        } else if ("WM".equals(type)) {
            retVal = new WmUnitRes();
        } else if ("WIFI".equals(type)) {
            retVal = new WifiUnitRes();
        }

        if (null != retVal) {
            retVal.mName = ele3.getAttribute("Name");
            try {
                retVal.mResIdx = Integer.parseInt(ele3.getAttribute("Idx"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            retVal.mDesc = ele3.getAttribute("Desc");
            retVal.mEnable = "1".equals(ele3.getAttribute("Enable"));
            retVal.mPuid = puid;
            retVal.mOnline = online;
            retVal.mUsable = "1".equals(ele3.getAttribute("Usable"));
        }
        return retVal;
    }

    /**
     * Builds a unit from a PUID element whose text is the PUID; the other fields come from
     * attributes. Description is read after Desc into the same field, so mDesc ends up with
     * Description's value.
     */
    private static PeerUnit createPeerUnit(Element ele) {
        PeerUnit pu = new PeerUnit();
        pu.mPuid = getNodeVal(ele);
        pu.mName = ele.getAttribute("Name");
        pu.mDesc = ele.getAttribute("Desc");
        pu.mDesc = ele.getAttribute("Description");
        pu.mEnable = "1".equals(ele.getAttribute("Enable"));
        pu.mOnline = "1".equals(ele.getAttribute("OnlineFlag"));
        pu.mImmitted = ele.getAttribute("Immitted");
        pu.mModel = ele.getAttribute("Model");
        pu.mType = ele.getAttribute("Type");
        pu.mManufactureID = ele.getAttribute("ProducerID");
        pu.mHardwareVersion = ele.getAttribute("HardwareVersion");
        pu.mSoftwareVersion = ele.getAttribute("SoftwareVersion");
        try {
            // Latitude and Longitude that fail to parse are ignored and keep their defaults.
            pu.mLatitude = Double.parseDouble(ele.getAttribute("Latitude"));
        } catch (Exception e) {

        }
        try {
            pu.mLongitude = Double.parseDouble(ele.getAttribute("Longitude"));
        } catch (Exception e) {

        }
        pu.mRemark = ele.getAttribute("Remark");
        pu.mDeviceId = ele.getAttribute("DeviceID");

        return pu;
    }

    /**
     * Serializes ele[0]'s whole document and sends it with the given message type and unit id. On
     * success, parseCommonResponse replaces ele[0] with the first child of the reply's Res. An
     * optId of null skips the OptID check; an array holding null accepts any OptID and records it.
     */
    public static int requestCommonResp(Element[] ele, byte msgType, String puid, String[] optId,
                                        TSChannel channel) throws InterruptedException,
            ParserConfigurationException, SAXException, IOException {
        String[] response = new String[1];
        response[0] = TSXMLHelper.node2string(ele[0].getOwnerDocument());

        int error = channel.requestWithResponse(msgType, puid, response);
        if (error == E_OK) {
            error = parseCommonResponse(response[0], optId, ele);
        } else {
            Log.w(MCHelper.class.getSimpleName(), "RESPONSE ERROR:" + error);
        }

        return error;
    }


    /**
     * Raw string form: ret[0] carries the request text into the call and is read back as the
     * reply.
     */
    public static int requestRawResp(String[] ret, byte msgType, String puid, TSChannel channel) throws IOException, InterruptedException {
        return channel.requestWithResponse(msgType, puid, ret);
    }

    /**
     * Sends a prepared string without waiting for a reply and returns the send status.
     */
    public static int requestRawMsgNoResp(String ret, byte msgType, String puid, TSChannel channel) throws IOException, InterruptedException {
        return channel.sendRequestNoResponse(msgType, puid, ret);
    }

    /**
     * Returns SPError, or, when SPError is 0, the Error attribute of the first element under C. A
     * root other than M, or any parse failure, gives -1. The raw data is logged whenever error
     * holds a non-zero value at exit.
     */
    public static int parseRespError(String data) {
        int error = 0;
        try {
            Element root_ele = TSXMLHelper.parseXML(data);

            if ("M".equals(root_ele.getTagName())) {
                Element ele = TSXMLHelper.getFirstChildElement(root_ele);
                error = Integer.parseInt(ele.getAttribute("SPError"));

                if (error == 0) {
                    ele = TSXMLHelper.getFirstChildElement(ele);
                    String string = ele.getAttribute("Error");
                    if (string != null)
                        error = Integer.parseInt(string);
                }
            } else {
                error = -1;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } catch (SAXException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (error != 0)
                Log.println(data);

        }

        return error;
    }

    /**
     * Custom-request round trip with message type 3 and no unit id. Both the request and the reply
     * are logged. On success ele[0] becomes the reply's C element.
     */
    public static int requestCustomResp(Element[] ele, String optId, TSChannel channel) throws IOException,
            SAXException, ParserConfigurationException, InterruptedException {
        String[] response = new String[1];
        response[0] = TSXMLHelper.node2string(ele[0].getOwnerDocument());

        com.melraro.log.Log.i(MCHelper.class.getSimpleName(), "REQUEST:" + response[0]);

        int error = channel.requestWithResponse((byte) 3, null, response);

        if (error == E_OK) {
            com.melraro.log.Log.i(MCHelper.class.getSimpleName(), "RESPONSE:" + response[0]);
            error = parseCustomResp(response[0], optId, ele);
        } else {
            com.melraro.log.Log.w(MCHelper.class.getSimpleName(), "RESPONSE ERROR:" + error);
        }

        return error;
    }

    /**
     * Sends without waiting for a reply. The result is only the channel's send status, so a
     * rejection by the unit is not visible here.
     */
    public static int requestNoResp(Element ele, byte msgType, String puid, TSChannel channel) throws IOException,
            SAXException, ParserConfigurationException {
        String req = TSXMLHelper.node2string(ele.getOwnerDocument());
        android.util.Log.i(MCHelper.class.getSimpleName(), "REQUEST_NO_RESP:" + req);

        return channel.sendRequestNoResponse(msgType, puid, req);
    }

    /**
     * parse resp, SPError and Error should be 0 and the optID should match;
     * out[0] gets the first child of the response's <Res>.
     */
    public static int parseCommonResponse(String resp, String[] optID, Element[] out) throws ParserConfigurationException,
            SAXException, IOException {
        // Walks from M to C, where it reads SPError, and then to C's first child Res, where it
        // reads Error and OptID. Both codes must be 0. Then a null optID skips the check, a null
        // optID[0] is filled from the reply, and a different OptID returns -2. On success out[0]
        // is Res's first child element, which may be null.
        int error = 0;
        try {
            Element ele = TSXMLHelper.parseXML(resp);
            if ("M".equals(ele.getTagName())) {
                ele = TSXMLHelper.getFirstChildElement(ele);
                error = Integer.parseInt(ele.getAttribute("SPError"));
                if (error == 0) {
                    ele = TSXMLHelper.getFirstChildElement(ele);
                    error = Integer.parseInt(ele.getAttribute("Error"));
                    if (error == 0) {
                        if (null != optID) {
                            if (null == optID[0]) {
                                optID[0] = ele.getAttribute("OptID");
                            } else if (!optID[0].equals(ele.getAttribute("OptID"))) {
                                error = -2;
                                return error;
                            }
                        }

                        out[0] = TSXMLHelper.getFirstChildElement(ele);
                        return 0;
                    }
                }
            } else {
                error = -1;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (error != 0) {
                Log.println(resp);
            }
        }
        return error;
    }


    /**
     * A text node returns its own value. On API 8 and later, an element returns its full text
     * content, which joins the text of all its descendants. Earlier versions return only the first
     * direct text child, or null when there is none.
     */
    private static String getNodeVal(Node ele) {
        if (ele.getNodeType() == Node.TEXT_NODE)
            return ele.getNodeValue();
        if (Build.VERSION.SDK_INT >= 8) {
            return ele.getTextContent();
        } else {
            NodeList nodeList = ele.getChildNodes();
            int len = nodeList.getLength();
            for (int i = 0; i < len; ++i) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.TEXT_NODE) {
                    return node.getNodeValue();
                }
            }
        }

        return null;
    }

    /**
     * Reads the byte as unsigned: -55 gives 201, and 3 stays 3.
     */
    static short byte2Short(byte eidDataType) {
        return (short) (eidDataType < 0 ? eidDataType + 256 : eidDataType);
    }

    /**
     * Names one resource of a unit by its PUID, resource type and index. It is Parcelable so it
     * can be passed between components. startCall and startTalk change its type in place for a
     * moment.
     */
    public static class ResInfo implements Parcelable {
        private String mPuid;
        private String mResType;
        private int mResIdx;

        /**
         * The Parcel constructor must read the fields in the order writeToParcel writes them:
         * PUID, then type, then index.
         */
        public static final Parcelable.Creator<ResInfo> CREATOR = new Parcelable.Creator<ResInfo>() {

            @Override
            public ResInfo createFromParcel(Parcel source) {
                return new ResInfo(source);
            }

            @Override
            public ResInfo[] newArray(int size) {
                return new ResInfo[size];
            }
        };

        public ResInfo(String id, String type, int idx) {
            mPuid = id;
            mResType = type;
            mResIdx = idx;
        }

        /**
         * Copies the PUID, type and index that the PeerUnit reports for itself.
         */
        public ResInfo(PeerUnit parent) {
            mPuid = parent.getPuid();
            mResType = parent.getResType();
            mResIdx = parent.getResIdx();
        }

        private ResInfo(Parcel source) {
            mPuid = source.readString();
            mResType = source.readString();
            mResIdx = source.readInt();
        }

        public String getPuid() {
            return mPuid;
        }

        public String getType() {
            return mResType;
        }

        public int getIdx() {
            return mResIdx;
        }

        /**
         * Changes only the index. Code in this class writes the type field directly.
         */
        public void setmResIdx(int idx) {
            this.mResIdx = idx;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mPuid);
            dest.writeString(mResType);
            dest.writeInt(mResIdx);
        }
    }

    /**
     * Last GPS fix for one unit. queryLastGPSData matches replies to entries by mPuid and updates
     * the matching entries in place.
     */
    public static class GPSDataInfo implements Parcelable {
        public String mPuid;
        public PeerUnit mObj;
        public String mName;
        public double mLat;
        public double mLng;
        public float mBearing;
        public float mSpeed;
        public int mAlt;
        public int mState;
        public int mMaxSpeed;
        public int mMinSpeed;
        public long mUTC;


        public static final Parcelable.Creator<GPSDataInfo> CREATOR = new Parcelable.Creator<GPSDataInfo>() {

            @Override
            public GPSDataInfo createFromParcel(Parcel source) {
                return new GPSDataInfo(source);
            }

            @Override
            public GPSDataInfo[] newArray(int size) {
                return new GPSDataInfo[size];
            }
        };

        /**
         * A null source leaves every field at its Java default, giving an empty record for callers
         * to fill.
         */
        public GPSDataInfo() {
            this(null);
        }

        public GPSDataInfo(Parcel source) {
            if (source == null) return;
            mPuid = source.readString();
            // mObj is read with PeerUnit's class loader, matching the writeParcelable call in
            // writeToParcel.
            mObj = source.readParcelable(PeerUnit.class.getClassLoader());
            mName = source.readString();
            mLat = source.readDouble();
            mLng = source.readDouble();
            mBearing = source.readFloat();
            mSpeed = source.readFloat();
            mAlt = source.readInt();
            mState = source.readInt();
            mMaxSpeed = source.readInt();
            mMinSpeed = source.readInt();
            mUTC = source.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order mirrors the Parcel constructor's read order. Changing one side without
         * the other shifts every later field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mPuid);
            dest.writeParcelable(mObj, flags);
            dest.writeString(mName);
            dest.writeDouble(mLat);
            dest.writeDouble(mLng);
            dest.writeFloat(mBearing);
            dest.writeFloat(mSpeed);
            dest.writeInt(mAlt);
            dest.writeInt(mState);
            dest.writeInt(mMaxSpeed);
            dest.writeInt(mMinSpeed);
            dest.writeLong(mUTC);
        }

        /**
         * Uses the unit's own text first, then mName, then Object's default.
         */
        @Override
        public String toString() {
            if (mObj != null) return mObj.toString();
            if (mName != null) return mName;
            return super.toString();
        }
    }

    /**
     * Asks whether the named extended app is supported. The text of the first element under the
     * reply's C is parsed into out[0]. A non-numeric or missing text throws NumberFormatException
     * even though the request itself succeeded.
     */
    public static int isSuppExApp(TSChannel channel, String appName, int[] out)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCustomRoot("C", "C_CAS_QueryIsSuppExApp");

        Element node = TSXMLHelper.createElement(root, "ExAppName");
        TSXMLHelper.createText(node, appName);

        Element[] res = {root};
        int ret = requestCustomResp(res, "C_CAS_QueryIsSuppExApp", channel);

        if (ret == E_OK) {
            String value = getNodeVal(TSXMLHelper.getFirstChildElement(res[0]));
            out[0] = Integer.parseInt(value);
        }

        return ret;
    }

    /**
     * Loads the resource list of the unit reached by the channel, with no unit id. res[0] is the
     * first child of the reply's Res. The element inside it holds the unit's Name and Desc, and
     * that element's children become resources tagged with mParent's PUID and online flag.
     */
    public static int initPURes(PeerUnit mParent, TSChannel mChannel) throws ParserConfigurationException,
            InterruptedException, SAXException, IOException {
        Element root = generateCommonGETRoot(mChannel, "F_ST_ResDescSets", new ResInfo(null, "ST", 0));
        Element[] res = {root};

        int error = requestCommonResp(res, (byte) -55,
                null, null, mChannel);

        if (error == E_OK) {
            Element tmp = TSXMLHelper.getFirstChildElement(res[0]);
            mParent.mName = tmp.getAttribute("Name");
            mParent.mDesc = tmp.getAttribute("Desc");
            tmp = TSXMLHelper.getFirstChildElement(tmp);

            // The resource inserts run under mParent's lock, matching the other code here that
            // fills children maps.
            synchronized (mParent) {
                while (null != tmp) {
                    PeerUnitRes puRes = element2puRes(tmp, mParent.getPuid(), mParent.mOnline);
                    if (null != puRes) {
                        mParent.mID2Children.put(puRes.id(), puRes);
                        puRes.mParent = mParent;
                    }

                    tmp = TSXMLHelper.getNextSibling(tmp);
                }
            }
        }

        return error;
    }

    /**
     * CMP/ST/F_RES_Desc
     */
    public static int setRES_Desc(TSChannel channel, ResInfo info, ResDesc desc)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        // One request carries two Res operations. The first is F_RES_Desc with the new name and
        // description and fixed Enable 1 and Usable 1. The second is a sibling F_IV_TextAdd on IV
        // 0 whose Value is the same name. The reply's first Res must answer F_RES_Desc.
        Element root = generateCommonSETRoot(channel, "F_RES_Desc", info);
        Element param = TSXMLHelper.createElement(root, "Param");
        Element res = TSXMLHelper.createElement(param, "Res", "Name", desc.mName, "Desc", desc.mDesc, "Enable", 1, "Usable", 1);

        Element add_text = TSXMLHelper.createSiblingElement(root, "Res", "Type", "IV", "Idx", 0, "OptID", "F_IV_TextAdd");
        TSXMLHelper.createElement(add_text, "Param", "Value", desc.mName);

        // add_text only points requestCommonResp at the shared document that both operations live
        // in.
        return requestCommonResp(new Element[]{add_text}, (byte) -55,
                info.getPuid(), new String[]{"F_RES_Desc"}, channel);
    }

    /**
     * CMP/ST/F_ST_ResDescSets
     */
    public static int getRESDesc(TSChannel channel, ResInfo info, ResDesc out)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        // res[0] is the first child of the reply's Res, or still the request's Res after a
        // failure, and it is logged in both cases. Name and Desc are read from the element inside
        // it.
        Element root = generateCommonGETRoot(channel, "F_ST_ResDescSets", info);
        Element[] res = {root};
        int ret = requestCommonResp(res, (byte) -55,
                info.getPuid(), new String[]{"F_ST_ResDescSets"}, channel);
        android.util.Log.i("F_ST_ResDescSets", TSXMLHelper.node2string(res[0]));
        if (ret == E_OK) {
            Element param = TSXMLHelper.getFirstChildElement(res[0]);

            out.mName = param.getAttribute("Name");
            out.mDesc = param.getAttribute("Desc");
        }

        return ret;
    }


    /**
     * Creates a custom text overlay, then sets its text.
     *
     * @param id     AddID of the overlay
     * @param xPos   XPos
     * @param yPos   YPos
     * @param level  AlignRegion
     * @param txt    overlay text
     * @param stream stream number
     */
    public static int customAddText(TSChannel channel, String puid, int resIdx, String id, String xPos, String yPos, String level, String txt, int stream) {
        // Sends two no-reply commands in order. C_IV_CustomAdd_Create places overlay id at the
        // given alignment and position. Then, only if that send returned E_OK,
        // C_IV_CustomAdd_Update sets its text. E_OK reflects the sends, not whether the unit
        // accepted the overlay.
        try {
            Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
            Element param = TSXMLHelper.createElement(root, "Res", "Type", "IV", "Idx", resIdx, "OptID", "C_IV_CustomAdd_Create", "Stream", stream);
            param = TSXMLHelper.createElement(param, "Param", "AddID", id, "AlignRegion", level, "XPos", xPos, "YPos", yPos);
            int ret = requestNoResp(root, (byte) -55, puid, channel);
            if (ret == E_OK) {
                // A new root is built so the update goes out as a separate request document.
                root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
                param = TSXMLHelper.createElement(root, "Res", "Type", "IV", "Idx", resIdx, "OptID", "C_IV_CustomAdd_Update", "Stream", stream);
                param = TSXMLHelper.createElement(param, "Param", "AddID", id, "TextAdd", txt);
                ret = requestNoResp(root, (byte) -55, puid, channel);
            }
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return E_RESPONSE;
    }

    /**
     * @param id     AddID of the overlay
     * @param stream stream number
     */
    public static int destroyAddText(TSChannel channel, String puid, int resIdx, String id, int stream) {
        try {
            Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
            Element param = TSXMLHelper.createElement(root, "Res", "Type", "IV", "Idx", resIdx, "OptID", "C_IV_CustomAdd_Destroy");
            // Here Stream is written on the Param, while customAddText writes it on the Res.
            param = TSXMLHelper.createElement(param, "Param", "AddID", id, "Stream", stream);

            return requestNoResp(root, (byte) -55, puid, channel);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return E_RESPONSE;
    }

    /**
     * Starts manual recording with Duration 0 on the storager at resIdx, for the video input with
     * the same index.
     */
    public static int SGStartRecord(TSChannel channel, String puid, int resIdx) {
        try {
            Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
            Element param = TSXMLHelper.createElement(root, "Res", "Type", "SG", "Idx", resIdx, "OptID", "C_SG_StartRecord");
            param = TSXMLHelper.createElement(param, "Param", "IVIdx", resIdx, "Duration", 0, "Reason", "Manual");

            return requestNoResp(root, (byte) -55, puid, channel);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return E_RESPONSE;
    }

    /**
     * Stops recording for the video input that shares resIdx with the storager.
     */
    public static int SGStopRecord(TSChannel channel, String puid, int resIdx) {
        try {
            Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
            Element param = TSXMLHelper.createElement(root, "Res", "Type", "SG", "Idx", resIdx, "OptID", "C_SG_StopRecord");
            param = TSXMLHelper.createElement(param, "Param", "IVIdx", resIdx);

            return requestNoResp(root, (byte) -55, puid, channel);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return E_RESPONSE;
    }

    /**
     * Requests one manual snapshot, with Num 1 and Interval 0, for the video input at resIdx.
     */
    public static int SGStartSnapshot(TSChannel channel, String puid, int resIdx) {
        try {
            Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
            Element param = TSXMLHelper.createElement(root, "Res", "Type", "SG", "Idx", resIdx, "OptID", "C_SG_StartSnapshot");
            param = TSXMLHelper.createElement(param, "Param", "IVIdx", resIdx, "Num", 1, "Interval", 0, "Reason", "Manual");

            return requestNoResp(root, (byte) -55, puid, channel);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return E_RESPONSE;
    }


    /**
     * The command goes to the unit's ST resource at index 0. resIdx only selects the video input,
     * through IVIdx.
     */
    public static int STStartIA(TSChannel channel, String puid, int resIdx) {
        try {
            Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
            Element param = TSXMLHelper.createElement(root, "Res", "Type", "ST", "Idx", 0, "OptID", "C_ST_StartIA");
            param = TSXMLHelper.createElement(param, "Param", "IVIdx", resIdx);

            return requestNoResp(root, (byte) -55, puid, channel);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return E_RESPONSE;
    }


    /**
     * Same addressing as STStartIA: ST index 0, with the video input chosen by IVIdx.
     */
    public static int STStopIA(TSChannel channel, String puid, int resIdx) {
        try {
            Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
            Element param = TSXMLHelper.createElement(root, "Res", "Type", "ST", "Idx", 0, "OptID", "C_ST_StopIA");
            param = TSXMLHelper.createElement(param, "Param", "IVIdx", resIdx);

            return requestNoResp(root, (byte) -55, puid, channel);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return E_RESPONSE;
    }


    /**
     * FullName names the sound to play, and loop is passed through unchanged.
     */
    public static int PlayTipSound(TSChannel channel, String puid, String name, int loop) {
        try {
            Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
            Element param = TSXMLHelper.createElement(root, "Res", "Type", "ST", "Idx", 0, "OptID", "C_ST_PlayTipSound");
            param = TSXMLHelper.createElement(param, "Param", "FullName", name, "Loop", loop);

            return requestNoResp(root, (byte) -55, puid, channel);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return E_RESPONSE;
    }


    /**
     * Sends C_ST_StopTipSound with no Param and no reply.
     */
    public static int StopTipSound(TSChannel channel, String puid) {
        try {
            Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
            Element param = TSXMLHelper.createElement(root, "Res", "Type", "ST", "Idx", 0, "OptID", "C_ST_StopTipSound");

            return requestNoResp(root, (byte) -55, puid, channel);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return E_RESPONSE;
    }

    /**
     * Stream endpoint returned by the stream, call, talk and file requests. IP, Port, Token and,
     * when present, UDPPort are outputs. mInPrivatePassword is an input, sent as Password when it
     * is not empty. Cloud playback in voidFile also sends IP, Port and Token as inputs.
     */
    public static class StreamInfo {
        public String mIP;
        public int mPort;
        public int mUDPPort;
        public String mToken;
        public String mInPrivatePassword;
    }

    /**
     * Reads the PUID of the unit reached by the channel, with no unit id, from the Value attribute
     * of F_ST_PUID.
     */
    public static int initPUID(PeerUnit pu, TSChannel channel) throws ParserConfigurationException,
            InterruptedException, SAXException, IOException {
        Element root = generateCommonGETRoot(channel, "F_ST_PUID", new ResInfo("", "ST", 0));
        Element[] res = {root};
        int ret = requestCommonResp(res, (byte) -55,
                null, null, channel);

        if (ret == E_OK) {
            pu.mPuid = res[0].getAttribute("Value");
        }

        return ret;
    }

    /**
     * Pulls the stream directly from the unit, or asks the platform scheduler for it.
     */
    public static int startStream(TSChannel channel, ResInfo info,
                                  StreamInfo out, boolean forcePull, int stream) throws ParserConfigurationException,
            InterruptedException, IOException, SAXException {
        // Two paths: a direct pull from the unit, used when the channel is not a platform link or
        // forcePull is set, and the platform scheduler otherwise. Both fill out with IP, Port and
        // Token and then apply fixAddress.
        Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
        if (!channel.isPlatform() || forcePull) {
            Element ele = (Element) root;
            ele = TSXMLHelper.createElement(ele, "Res", "Type", info.mResType, "Idx", info.mResIdx,
                    "OptID", "C_RES_StartStream_PullMode", "Stream", stream);
            ele = TSXMLHelper.createElement(ele, "Param");

            if (!TextUtils.isEmpty(out.mInPrivatePassword))
                TSXMLHelper.addAttrs(ele, "Password", out.mInPrivatePassword);

            Element[] res = {root};
            // Sent to the unit with message type -55 and no OptID check.
            int error = requestCommonResp(res, (byte) -55,
                    info.getPuid(), null, channel);

            if (error == E_OK) {
                out.mIP = res[0].getAttribute("IP");
                out.mPort = Integer.parseInt(res[0].getAttribute("Port"));
                out.mToken = res[0].getAttribute("Token");
                // UDPPort is optional; a missing or bad value keeps whatever out already held.
                try {
                    out.mUDPPort = Integer.parseInt(res[0].getAttribute("UDPPort"));
                } catch (Exception e) {
                }
                fixAddress(channel, out);
            }

            return error;
        } else {
            Element ele = (Element) root;
            ele = TSXMLHelper.createElement(ele, "Res", "Type", "ST", "Idx",
                    0, "OptID", "C_SCHEDULER_StartStream", "Stream", stream);
            ele = TSXMLHelper.createElement(ele, "Param", "TransMode", "AUTO");

            if (!TextUtils.isEmpty(out.mInPrivatePassword))
                TSXMLHelper.addAttrs(ele, "Password", out.mInPrivatePassword);

            // root is the C element, so its parent is M. OSets sits beside C and names the
            // resource actually being streamed.
            Element osets = TSXMLHelper.createElement((Element) root.getParentNode(), "OSets");
            ele = TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55),
                    "OID", info.mPuid, "Type", info.mResType, "Idx", info.mResIdx);

            Element[] res = {root};
            // Scheduler requests use message type 5 and no unit id, and the reply must carry
            // C_SCHEDULER_StartStream.
            int error = requestCommonResp(res, (byte) 5, null,
                    new String[]{"C_SCHEDULER_StartStream"}, channel);

            if (error == E_OK) {
                out.mIP = res[0].getAttribute("IP");
                out.mPort = Integer.parseInt(res[0].getAttribute("Port"));
                out.mToken = res[0].getAttribute("Token");
                fixAddress(channel, out);
            }

            return error;
        }
    }

    /**
     * When the channel requires it, the IP reported by the server is replaced by the IP used to
     * log in. An empty login IP keeps the reported one.
     */
    private static void fixAddress(TSChannel channel, StreamInfo out) {
        if (channel.shouldFixAddr()) {
            String addr = channel.getLoginIP();
            if (!TextUtils.isEmpty(addr)) {
                out.mIP = addr;
            }
        }
    }

    /**
     * Reads the audio-output decoder list. After the request, res[0] is the first child of the
     * reply's Res. The code steps up to that Res and scans its children for the element named
     * Attr. Attr's first child holds one child element per decoder, and each one's text is added
     * to out.
     */
    public static int getAudioDecoders(TSChannel channel, String puid, int srcIdx,
                                       List<String> out) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        Element root = generateCommonGETRoot(channel, "F_OA_Decoder", new ResInfo(puid, "OA", srcIdx));
        Element[] res = {root};
        int error = requestCommonResp(res, (byte) -55, puid,
                new String[]{"F_OA_Decoder"}, channel);

        if (error == E_OK) {
            Element ele = TSXMLHelper.getFirstChildElement((Element) res[0].getParentNode());

            while (null != ele && !"Attr".equals(ele.getNodeName())) {
                ele = TSXMLHelper.getNextSibling(ele);
            }

            if (null != ele) {
                ele = TSXMLHelper.getFirstChildElement(ele);

                if (null != ele) {
                    ele = TSXMLHelper.getFirstChildElement(ele);
                    while (null != ele) {
                        out.add(ele.getTextContent());
                        ele = TSXMLHelper.getNextSibling(ele);
                    }
                }
            }
        }

        return error;
    }

    /**
     * Reads one Value attribute for the OptID given as caption from the first child of the reply's
     * Res.
     */
    public static int getPUConfig(TSChannel channel, String[] out, String caption, ResInfo info) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonGETRoot(channel, caption, info);
        Element[] res = {root};

        int error = requestCommonResp(res, (byte) -55, info.getPuid(),
                new String[]{caption}, channel);

        if (error == E_OK) {
            out[0] = res[0].getAttribute("Value");
            android.util.Log.i("MCHelper", "value---->"+out[0]);
        }

        return error;
    }

    /**
     * Same as the form above, with a Stream attribute on the Res for per-stream settings.
     */
    public static int getPUConfig(TSChannel channel, String[] out, String caption, ResInfo info, int stream) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonGETStream(channel, caption, info, stream);
        Element[] res = {root};

        int error = requestCommonResp(res, (byte) -55, info.getPuid(),
                new String[]{caption}, channel);

        if (error == E_OK) {
            out[0] = res[0].getAttribute("Value");
            android.util.Log.i("MCHelper", "value---->"+out[0]);
        }

        return error;
    }

    /**
     * Reads Value from the first reply element, then Max, Min and Unit from its next sibling. A
     * stream of 0 or more adds a Stream attribute to the request; a negative stream leaves it out.
     */
    public static int getPUAttributeConfig(TSChannel channel, AttributeValue av, String caption, ResInfo info, int stream) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = stream >= 0 ? generateCommonGETStream(channel, caption, info, stream) : generateCommonGETRoot(channel, caption, info);
        Element[] res = {root};

        int error = requestCommonResp(res, (byte) -55, info.getPuid(),
                new String[]{caption}, channel);

        if (error == E_OK) {
            av.Value = Integer.parseInt(res[0].getAttribute("Value"));
            res[0] = TSXMLHelper.getNextSibling(res[0]);
            av.Max = Integer.parseInt(res[0].getAttribute("Max"));
            av.Min = Integer.parseInt(res[0].getAttribute("Min"));
            av.Unit = res[0].getAttribute("Unit");
        }

        return error;
    }

    /**
     * Collects, in order, the text of every child element under the first reply element.
     */
    public static int getPUListConfig(TSChannel channel, List<String> out, String caption, ResInfo info)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonGETRoot(channel, caption, info);
        Element[] res = {root};

        int error = requestCommonResp(res, (byte) -55, info.getPuid(),
                new String[]{caption}, channel);

        if (error == E_OK) {
            root = TSXMLHelper.getFirstChildElement(res[0]);
            if (null != root) {
                out.add(root.getTextContent());
                root = TSXMLHelper.getNextSibling(root);
                while (null != root) {
                    out.add(root.getTextContent());
                    root = TSXMLHelper.getNextSibling(root);
                }
            }
        }

        return error;
    }

    /**
     * Sends one Addr element per string inside a SET Param. An empty list sends an empty Param.
     */
    public static int setPUListConfig(TSChannel channel, List<String> ip, String caption, ResInfo info)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonSETRoot(channel, caption, info);
        Element list = TSXMLHelper.createElement(root, "Param");

        for (String addr : ip) {
            Element it = TSXMLHelper.createElement(list, "Addr");
            it.setTextContent(addr);
        }

        Element[] res = {root};

        return requestCommonResp(res, (byte) -55, info.getPuid(),
                new String[]{caption}, channel);
    }

    /**
     * Adds the first reply element's Value, then the non-empty text of every it element below the
     * first child of that element's next sibling.
     */
    public static int getPUList(TSChannel channel, List<String> out, String caption, ResInfo info) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonGETRoot(channel, caption, info);
        Element[] res = {root};

        int error = requestCommonResp(res, (byte) -55, info.getPuid(),
                new String[]{caption}, channel);

        if (error == E_OK) {
            out.add(res[0].getAttribute("Value"));
            root = TSXMLHelper.getNextSibling(res[0]);
            root = TSXMLHelper.getFirstChildElement(root);
            NodeList node = root.getElementsByTagName("it");
            if (node.getLength() > 0) {
                for (int i = 0; i < node.getLength(); i++) {
                    String adr = node.item(i).getTextContent();
                    if (!adr.equals("")) {
                        out.add(adr);
                    }
                }
            }
        }

        return error;
    }

    /**
     * Same as the form above, with a Stream attribute. When the sibling has no child element, the
     * Value is added a second time instead of any it entries.
     */
    public static int getPUList(TSChannel channel, List<String> out, String caption, ResInfo info, int stream) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonGETStream(channel, caption, info, stream);
        Element[] res = {root};

        int error = requestCommonResp(res, (byte) -55, info.getPuid(),
                new String[]{caption}, channel);

        if (error == E_OK) {
            out.add(res[0].getAttribute("Value"));
            root = TSXMLHelper.getNextSibling(res[0]);
            root = TSXMLHelper.getFirstChildElement(root);
            if(root!=null) {
                NodeList node = root.getElementsByTagName("it");
                if (node.getLength() > 0) {
                    for (int i = 0; i < node.getLength(); i++) {
                        String adr = node.item(i).getTextContent();
                        if (!adr.equals("")) {
                            out.add(adr);
                        }
                    }
                }
            }else {
                out.add(res[0].getAttribute("Value"));
            }
        }

        return error;
    }

    /**
     * Any exception, including InterruptedException, is printed and turned into -3501. None of the
     * declared checked exceptions leave this method.
     */
    public static int setPUConfig(TSChannel channel, int value, String caption, ResInfo info) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        try {
            Element root = generateCommonSETRoot(channel, caption, info);
            Element ele = TSXMLHelper.createElement(root, "Param", "Value", value);

            Element[] res = {root};

            return requestCommonResp(res, (byte) -55, info.getPuid(),
                    new String[]{caption}, channel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -3501;
    }

    /**
     * String value written for one stream. Same -3501 handling as the int form.
     */
    public static int setPUConfig(TSChannel channel, String value, String caption, ResInfo info, int stream) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        try {
            Element root = generateCommonSETStream(channel, caption, info, stream);
            Element ele = TSXMLHelper.createElement(root, "Param", "Value", value);

            Element[] res = {root};

            return requestCommonResp(res, (byte) -55, info.getPuid(),
                    new String[]{caption}, channel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -3501;
    }

    /**
     * String value without a stream. Same -3501 handling as the other setters.
     */
    public static int setPUConfig(TSChannel channel, String value, String caption, ResInfo info) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        try {
            Element root = generateCommonSETRoot(channel, caption, info);
            Element ele = TSXMLHelper.createElement(root, "Param", "Value", value);

            Element[] res = {root};

            return requestCommonResp(res, (byte) -55, info.getPuid(),
                    new String[]{caption}, channel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -3501;
    }

    /**
     * Asks the scheduler for an H264 transcode of the resource. scaleType selects size and bit
     * rate: 0 gives 704*576 at 1000, 1 gives 640*480 at 500, 2 gives 320*240 at 200, and 3 gives
     * 176*144 at 200. Any other value returns 3002 before anything is sent.
     */
    public static int startTranscodeStream(TSChannel channel, ResInfo info, StreamInfo out, int scaleType) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        Element root = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
        Element ele = (Element) root;
        ele = TSXMLHelper.createElement(ele, "Res", "Type", "ST", "Idx",
                0, "OptID", "C_SCHEDULER_StartTranscodeStream");

        String resolution;
        // Frame rate is 25, except below API 16 where it drops to 10. The profile likewise
        // switches from high to baseline below API 16. For example, scaleType 1 on API 21 sends
        // 640*480, 500, 25 and high.
        int frameRate = 25;
        int kb;
        String profile = Build.VERSION.SDK_INT >= 16 ? "high" : "baseline";
        switch (scaleType) {
            case 0:
                resolution = String.format("%d*%d", 704, 576);
                if (Build.VERSION.SDK_INT < 16) {
                    frameRate = 10;
                    kb = 1000;
                } else {
                    kb = 1000;
                }
                break;
            case 1:
                resolution = String.format("%d*%d", 640, 480);
                if (Build.VERSION.SDK_INT < 16) {
                    frameRate = 10;
                    kb = 500;
                } else {
                    kb = 500;
                }
                break;
            case 2:
                resolution = String.format("%d*%d", 320, 240);
                if (Build.VERSION.SDK_INT < 16) {
                    frameRate = 10;
                    kb = 200;
                } else {
                    kb = 200;
                }
                break;
            case 3:
                resolution = String.format("%d*%d", 176, 144);
                if (Build.VERSION.SDK_INT < 16) {
                    frameRate = 10;
                    kb = 200;
                } else {
                    kb = 200;
                }
                break;
            default:
                return 3002;
        }

        ele = TSXMLHelper.createElement(ele, "Param",
                "V_ProducerID", 1, "V_Alg", "H264", "V_Resolution", resolution,
                "V_BitRate", kb, "V_FrameRate", frameRate, "V_Profile", profile);

        if (!TextUtils.isEmpty(out.mInPrivatePassword))
            TSXMLHelper.addAttrs(ele, "Password", out.mInPrivatePassword);

        Element osets = TSXMLHelper.createElement((Element) root.getParentNode(), "OSets");
        ele = TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55),
                "OID", info.mPuid, "Type", info.mResType, "Idx", info.mResIdx);

        Element[] res = {root};
        // Sent with message type 5, no unit id and no OptID check.
        int error = requestCommonResp(res, (byte) 5,
                null, null, channel);

        if (error == E_OK) {
            out.mIP = res[0].getAttribute("IP");
            out.mPort = Integer.parseInt(res[0].getAttribute("Port"));
            out.mToken = res[0].getAttribute("Token");
            try {
                out.mUDPPort = Integer.parseInt(res[0].getAttribute("UDPPort"));
            } catch (Exception e) {
            }
            fixAddress(channel, out);
        }

        return error;
    }

    /**
     * Opens an audio call. The direct pull path sends C_OA_StartCall_PullMode to the unit with
     * message type -55. Through the platform, info.mResType is switched to ST just long enough to
     * build an ST control Res for C_SCHEDULER_StartCall, then restored so that the OSets entry
     * names the real resource. That request uses message type 5 and no unit id.
     */
    public static int startCall(TSChannel channel, ResInfo info, StreamInfo out, boolean force_pull) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root;
        String puid;
        int msg_type;
        int error;
        if (!channel.isPlatform() || force_pull) {
            root = generateCommonCTLRoot(channel, "C_OA_StartCall_PullMode", info);
            if (!TextUtils.isEmpty(out.mInPrivatePassword))
                TSXMLHelper.addAttrs(root, "Password", out.mInPrivatePassword);
            puid = info.getPuid();
            msg_type = -55;
        } else {
            String type = info.mResType;
            info.mResType = "ST";
            root = generateCommonCTLRoot(channel, "C_SCHEDULER_StartCall", info);
            if (!TextUtils.isEmpty(out.mInPrivatePassword))
                TSXMLHelper.addAttrs(root, "Password", out.mInPrivatePassword);
            info.mResType = type;

            // root is a Param here, so getDocumentElement is used to attach OSets to M.
            Element osets = TSXMLHelper.createElement(root.getOwnerDocument().getDocumentElement(), "OSets");
            Element ele = TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55),
                    "OID", info.mPuid, "Type", info.mResType, "Idx", info.mResIdx);
            puid = null;
            msg_type = 5;
        }

        Element[] res = {root};
        error = requestCommonResp(res, (byte) msg_type, puid, null, channel);

        if (error == E_OK) {
            out.mIP = res[0].getAttribute("IP");
            out.mPort = Integer.parseInt(res[0].getAttribute("Port"));
            out.mToken = res[0].getAttribute("Token");
            fixAddress(channel, out);
        }

        return error;
    }

    /**
     * Same two paths as startCall, with C_OA_StartTalk_PullMode and C_SCHEDULER_StartTalk, and the
     * same temporary type switch on info.
     */
    public static int startTalk(TSChannel channel, ResInfo info, StreamInfo out, boolean force_pull) throws ParserConfigurationException,
            InterruptedException, SAXException, IOException {
        Element root;
        String puid;
        int msg_type;
        int error;

        if (!channel.isPlatform() || force_pull) {
            root = generateCommonCTLRoot(channel, "C_OA_StartTalk_PullMode", info);
            if (!TextUtils.isEmpty(out.mInPrivatePassword))
                TSXMLHelper.addAttrs(root, "Password", out.mInPrivatePassword);
            puid = info.getPuid();
            msg_type = -55;
        } else {
            String type = info.mResType;
            info.mResType = "ST";
            root = generateCommonCTLRoot(channel, "C_SCHEDULER_StartTalk", info);
            if (!TextUtils.isEmpty(out.mInPrivatePassword))
                TSXMLHelper.addAttrs(root, "Password", out.mInPrivatePassword);
            info.mResType = type;

            Element osets = TSXMLHelper.createElement(root.getOwnerDocument().getDocumentElement(), "OSets");
            Element ele = TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55),
                    "OID", info.mPuid, "Type", info.mResType, "Idx", info.mResIdx);
            puid = null;
            msg_type = 5;
        }

        Element[] res = {root};
        error = requestCommonResp(res, (byte) msg_type, puid, null, channel);

        if (error == E_OK) {
            out.mIP = res[0].getAttribute("IP");
            out.mPort = Integer.parseInt(res[0].getAttribute("Port"));
            out.mToken = res[0].getAttribute("Token");
            fixAddress(channel, out);
        }

        return error;
    }

    /**
     * Plays a stored file without forcing pull mode; the scheduler path is chosen when the channel
     * allows it.
     */
    public static int voidFile(TSChannel channel, StoredFileInfo file, StreamInfo out) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        return voidFile(channel, file, out, false);
    }

    /**
     * Chooses one of six request shapes. Cloud files go by time or by file name with message type
     * 14 to mSrcPuid. Storager files are pulled by time or by name with message type -55 to
     * mDstPuid, or pushed through C_SCHEDULER_OpenChannel with message type 5.
     */
    public static int voidFile(TSChannel channel, StoredFileInfo file, StreamInfo out, boolean force_pull)
            throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = null;
        String puid;
        int ret;

        // Non-platform channels always take the pull branches.
        if (!channel.isPlatform()) {
            force_pull = true;
        }
        if (file.mInCloud) {
            if (file.bTime) {
                root = generateCommonCTLRoot(channel, "C_CSS_VODTime",
                        new ResInfo(file.mSrcPuid, "ST", file.mSrcResIdx));
                Element document = root.getOwnerDocument().getDocumentElement();
                // mOffset shifts only the start: Begin 1000 with offset 30 sends Begin 1030, and
                // End is unchanged. IP, Port and Token are taken from out as inputs.
                TSXMLHelper.addAttrs(root, "Begin", file.mBeginUTCSecond + file.mOffset, "End", file.mEndUTCSecond,
                        "IP", out.mIP, "Port", out.mPort, "Token", out.mToken);

                Element osets = TSXMLHelper.createElement(document, "OSets");
                Element ios = TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55),
                        "OID", file.mSrcPuid, "Type", "IV", "Idx", file.mSrcResIdx);
            } else {
                root = generateCommonCTLRoot(channel, "C_CSS_VODFile", new ResInfo(null, "ST", 0));
                // Pathname joins mPath and mName with no separator, so mPath must already end with
                // one where needed. Start carries the offset.
                TSXMLHelper.addAttrs(root, "ID", file.mID,
                        "Pathname", String.format("%s%s", file.mPath, file.mName), "Speed", 0,
                        "Direction", 1, "Start", file.mOffset, "Duration", 0,
                        "IP", out.mIP, "Port", out.mPort, "Token", out.mToken);
            }

            puid = file.mSrcPuid;
            ret = 14;
        } else {
            if (force_pull) {
                if (file.bTime) {
                    root = generateCommonCTLRoot(channel, "C_SG_VODByTime_PullMode", new ResInfo(null, "SG", 0));
                    // Type is sent as the string 0, and Direction 1 is fixed; the same time shift
                    // by mOffset applies as in the cloud branch.
                    TSXMLHelper.addAttrs(root, "Idx", file.mSrcResIdx, "Type", "0", "Begin", file.mBeginUTCSecond +
                            file.mOffset, "End", file.mEndUTCSecond, "Direction", 1);
                    if (!TextUtils.isEmpty(out.mInPrivatePassword))
                        TSXMLHelper.addAttrs(root, "Password", out.mInPrivatePassword);
                } else {
                    root = generateCommonCTLRoot(channel, "C_SG_VODFile_PullMode", new ResInfo(null, "SG", 0));
                    TSXMLHelper.addAttrs(root, "Name", String.format("%s%s", file.mPath, file.mName), "Direction", 1,
                            "StartTime", file.mOffset);
                    if (!TextUtils.isEmpty(out.mInPrivatePassword))
                        TSXMLHelper.addAttrs(root, "Password", out.mInPrivatePassword);
                }

                puid = file.mInCloud ? file.mSrcPuid : file.mDstPuid;
                ret = -55;
            } else {
                if (file.bTime) {
                    // In push mode, the real storager operation is the Res inside OSets, addressed
                    // to mDstPuid, and its Param becomes root for the attributes. The C-level Res
                    // in temp only carries the OpenChannel request.
                    Element temp = generateCommonCTLRoot(channel, "C_SCHEDULER_OpenChannel", new ResInfo(null, "ST", 0));
                    Element osets = TSXMLHelper.createElement(temp.getOwnerDocument().getDocumentElement(), "OSets");
                    Element ios = TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55),
                            "OID", file.mDstPuid, "Type", "SG", "Idx", 0, "OptID", "C_SG_VODByTime_PushMode");
                    root = TSXMLHelper.createElement(ios, "Param");

                    TSXMLHelper.addAttrs(root, "Idx", file.mSrcResIdx, "Type", "0", "Begin", file.mBeginUTCSecond +
                            file.mOffset, "End", file.mEndUTCSecond, "Direction", 1);
                    if (!TextUtils.isEmpty(out.mInPrivatePassword))
                        TSXMLHelper.addAttrs(root, "Password", out.mInPrivatePassword);
                } else {
                    Element temp = generateCommonCTLRoot(channel, "C_SCHEDULER_OpenChannel", new ResInfo(null, "ST", 0));
                    Element osets = TSXMLHelper.createElement(temp.getOwnerDocument().getDocumentElement(), "OSets");
                    Element ios = TSXMLHelper.createElement(osets, "Res", "OType", byte2Short((byte) -55),
                            "OID", file.mDstPuid, "Type", "SG", "Idx", 0, "OptID", "C_SG_VODFile_PushMode");
                    root = TSXMLHelper.createElement(ios, "Param");
                    TSXMLHelper.addAttrs(root, "Name", String.format("%s%s", file.mPath, file.mName), "Direction", 1,
                            "StartTime", file.mOffset);
                    if (!TextUtils.isEmpty(out.mInPrivatePassword))
                        TSXMLHelper.addAttrs(root, "Password", out.mInPrivatePassword);
                }

                puid = file.mDstPuid;
                ret = 5;
            }
        }

        Element[] res = {root};
        // An array holding null accepts whichever OptID the reply carries.
        ret = requestCommonResp(res, (byte) ret, puid, new String[]{null}, channel);

        if (E_OK == ret) {
            // Storager playback returns a new endpoint in out. Cloud playback only returns an ID,
            // which is stored when file.mID was empty.
            if (!file.mInCloud) {
                out.mIP = res[0].getAttribute("IP");
                out.mPort = Integer.parseInt(res[0].getAttribute("Port"));
                out.mToken = res[0].getAttribute("Token");
                fixAddress(channel, out);
            } else {
                if (TextUtils.isEmpty(file.mID)) {
                    file.mID = res[0].getAttribute("ID");
                }
            }
        }

        return ret;
    }

    /**
     * Starts a pull-mode download of the whole file, with Offset 0 and Length -1. It is sent to
     * the source unit for cloud files and to the storager unit otherwise.
     */
    public static int downLoadFilePullMode(TSChannel channel, StoredFileInfo file, StreamInfo out) throws
            ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot(channel, "C_SG_DownLoadFile_PullMode", new
                ResInfo(null, "SG", 0));
        TSXMLHelper.addAttrs(root, "Name", file.mPath + file.mName, "Offset", 0, "Length", "-1");

        if (!TextUtils.isEmpty(out.mInPrivatePassword))
            TSXMLHelper.addAttrs(root, "Password", out.mInPrivatePassword);

        Element[] res = {root};
        int ret = requestCommonResp(res, (byte) -55,
                file.mInCloud ? file.mSrcPuid : file.mDstPuid, new String[]{null}, channel);

        if (E_OK == ret) {
            out.mIP = res[0].getAttribute("IP");
            out.mPort = Integer.parseInt(res[0].getAttribute("Port"));
            out.mToken = res[0].getAttribute("Token");
            fixAddress(channel, out);
        }

        return ret;
    }

    /**
     * Adds a Param with ID=value under the control Param and sends it without waiting, returning
     * the send status.
     */
    public static int setPlayCMD(TSChannel channel, String value, String optString, ResInfo info) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot(channel, optString, info);
        TSXMLHelper.createElement(root, "Param", "ID", value);
        return requestNoResp(root, (byte) -55, info.getPuid(), channel);
    }

    /**
     * Asks the scheduler for a token pair and fills b with IP, Port, UDPPort, Token1 and Token2.
     * IP is replaced by the login IP under the same rule as fixAddress. UDPPort defaults to 0 when
     * it is missing or not numeric, while a bad Port throws.
     */
    public static int requestTokenPair(TSChannel channel, Bundle b) throws ParserConfigurationException,
            InterruptedException, SAXException, IOException {
        ResInfo info = new ResInfo("", "ST", 0);
        Element root = generateCommonCTLRoot(channel, "C_SCHEDULER_RequestTokenPair", info);
        Element[] res_a = {root};
        int error = requestCommonResp(res_a, (byte) 5, null,
                new String[]{"C_SCHEDULER_RequestTokenPair"}, channel);
        if (error == E_OK) {
            b.putString("IP", res_a[0].getAttribute("IP"));
            if (channel.shouldFixAddr()) {
                String addr = channel.getLoginIP();
                if (!TextUtils.isEmpty(addr)) {
                    b.putString("IP", addr);
                }
            }
            b.putInt("Port", Integer.parseInt(res_a[0].getAttribute("Port")));
            try {
                b.putInt("UDPPort", Integer.parseInt(res_a[0].getAttribute("UDPPort")));
            } catch(Exception e) {
                b.putInt("UDPPort",0);
            }
            b.putString("Token1", res_a[0].getAttribute("Token1"));
            b.putString("Token2", res_a[0].getAttribute("Token2"));
        }
        return error;
    }

    public static int queryLastGPSData(TSChannel channel, ArrayList<GPSDataInfo> arrayList) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot(channel, "C_GS_QueryLastGPSData",
                new ResInfo(null, "ST", 0));
        Element document = root.getOwnerDocument().getDocumentElement();
        Element sets = TSXMLHelper.createElement(document, "OSets");

        // One OSets entry per tracked unit, each naming the unit's GPS resource 0.
        for (GPSDataInfo info : arrayList) {
            TSXMLHelper.createElement(sets, "Res", "OType", byte2Short((byte) -55),
                    "OID", info.mPuid, "Type", "GPS", "Idx", 0);
        }

        // The M element fills the slot only so the document can be serialized. The reply must
        // carry C_GS_QueryLastGPSData.
        Element[] res = {document};
        int error = requestCommonResp(res, (byte) 33, null,
                new String[]{"C_GS_QueryLastGPSData"}, channel);

        if (error == E_OK) {
            Element ele = TSXMLHelper.getFirstChildElement(res[0]);
            ArrayList<GPSDataInfo> list = new ArrayList<>();
            // Matched entries are removed and collected, then appended, so the list keeps every
            // original entry but moves updated ones to the end in reply order. For example, [A, B,
            // C] with replies for B and then A becomes [C, B, A].
            for (; null != ele; ele = TSXMLHelper.getNextSibling(ele)) {
                GPSDataInfo info = initGpsDataInfo(ele, arrayList);
                if (info != null) {
                    arrayList.remove(info);
                    list.add(info);
                }
            }

            arrayList.addAll(list);
        }

        return error;
    }


    /**
     * Finds the first entry whose mPuid equals the reply's PUID and overwrites its fix from the
     * reply element's first child. Returns null when no entry matches. Every numeric attribute
     * must parse, or the exception reaches the caller.
     */
    private static GPSDataInfo initGpsDataInfo(Element ele, ArrayList<GPSDataInfo> arrayList) {
        String id = ele.getAttribute("PUID");
        ele = TSXMLHelper.getFirstChildElement(ele);

        for (GPSDataInfo info : arrayList) {
            if (info.mPuid.equals(id)) {
                info.mLng = Double.parseDouble(ele.getAttribute("Longitude"));
                info.mLat = Double.parseDouble(ele.getAttribute("Latitude"));
                info.mBearing = Float.parseFloat(ele.getAttribute("Bearing"));
                info.mSpeed = Float.parseFloat(ele.getAttribute("Speed"));
                info.mAlt = Integer.parseInt(ele.getAttribute("Altitude"));
                info.mState = Integer.parseInt(ele.getAttribute("State"));
                info.mMaxSpeed = Integer.parseInt(ele.getAttribute("MaxSpeed"));
                info.mMinSpeed = Integer.parseInt(ele.getAttribute("MinSpeed"));
                info.mUTC = Long.parseLong(ele.getAttribute("UTC"));
                return info;
            }
        }

        return null;
    }

    /**
     * Sends a control request whose OptID is ardeus, aimed at the unit's ST resource through an
     * OSets entry, with message type 12. The reply must carry the same OptID.
     */
    public static int sendlineSMS(TSChannel channel, PeerUnit pu, String ardeus) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot(channel, ardeus,
                new ResInfo(null, "ST", 0));
        Element document = root.getOwnerDocument().getDocumentElement();
        Element sets = TSXMLHelper.createElement(document, "OSets");
        Element ele = TSXMLHelper.createElement(sets, "Res", "OType", byte2Short((byte) -55),
                "OID", pu.mPuid, "Type", "ST", "Idx", 0);

        Element[] res = {document};
        return requestCommonResp(res, (byte) 12, null,
                new String[]{ardeus}, channel);
    }

    /**
     * Fetches a thumbnail and wraps the Base64-decoded Data attribute in buffer[0]. A decode
     * failure turns a successful reply into E_RESPONSE and leaves buffer unchanged.
     */
    public static int requestThumbnail(TSChannel channel, ResInfo resInfo, ByteBuffer[] buffer) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot(channel, "C_IV_GetThumbnail", resInfo);
        Element[] res = {root};
        int error = requestCommonResp(res, (byte) -55,
                resInfo.mPuid, null, channel);

        if (error == E_OK) {
            try {
                byte[] data = Base64.decode(res[0].getAttribute("Data"), Base64.DEFAULT);
                buffer[0] = ByteBuffer.wrap(data);
            } catch (Exception e) {
                error = E_RESPONSE;
            }
        }

        return error;
    }
}
