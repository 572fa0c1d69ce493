package host;

import com.melraro.client.TSXMLHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The platform stand-in: a small server on loopback that the channel stand-ins (ChannelLink)
 * connect to. It keeps the accounts and units of stubs/platform.xml in memory, answers the XML
 * requests of the app from that state, and pushes events to the logged-in sessions. A unit's
 * Record elements are the recordings on its camera's storage, played back on the data channel.
 */
public class Platform implements Closeable {
    /** Codes of this platform: a request it does not know, a unit it does not have, a unit offline, a file or a PTZ preset it does not have. */
    public static final int E_UNKNOWN_REQUEST = 20001, E_NO_UNIT = 20002, E_OFFLINE = 20003, E_NO_FILE = 20005,
            E_NO_PRESET = 20006;
    /** Native status of a refused login: the app sees -3011. */
    public static final int E_LOGIN_REFUSED = -11;
    static final int E_NO_PERMISSION = 1014;
    private static final String RECORD_PATH = "/record/";
    /** A firmware update to a version the platform does not have for the unit. */
    public static final int E_NO_FIRMWARE = 20004;
    private static final String[] PU_ATTRS = {"Name", "Description", "Enable", "OnlineFlag", "Model", "Type",
            "ProducerID", "HardwareVersion", "SoftwareVersion", "Latitude", "Longitude", "Remark", "DeviceID"};

    private final Document mData;
    private final ServerSocket mServer;
    private final ServerSocket mDataServer;
    private final List<Session> mSessions = new CopyOnWriteArrayList<>();
    /** Open streams by token: the unit and what flows (live, call or talk). */
    private final Map<String, Object[]> mStreams = new ConcurrentHashMap<>();
    private final Map<String, Integer> mHeard = new ConcurrentHashMap<>();
    private final AtomicInteger mTokens = new AtomicInteger();

    public Platform() throws Exception {
        this(new File("stubs/platform.xml"));
    }

    public Platform(File seed) throws Exception {
        mData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed);
        mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        mDataServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        for (Runnable r : new Runnable[]{this::accept, this::acceptData}) {
            Thread accept = new Thread(r, "platform");
            accept.setDaemon(true);
            accept.start();
        }
    }

    public String host() {
        return mServer.getInetAddress().getHostAddress();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    /** The unit element with that PUID, or null; its attributes are the unit's state. */
    public synchronized Element unit(String puid) {
        for (Element unit : units()) {
            if (unit.getAttribute("PUID").equals(puid)) {
                return unit;
            }
        }
        return null;
    }

    private List<Element> units() {
        List<Element> list = new ArrayList<>();
        NodeList nodes = mData.getDocumentElement().getElementsByTagName("Unit");
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private boolean visible(Element unit, String epid) {
        return unit.getAttribute("Owner").equals(epid)
                || (" " + unit.getAttribute("SharedTo") + " ").contains(" " + epid + " ");
    }

    /** Adds a unit with the given attributes (PUID, Owner, Name, ...) and tells its owner. */
    public void addUnit(String... attrs) throws Exception {
        Element unit;
        synchronized (this) {
            unit = mData.createElement("Unit");
            TSXMLHelper.addAttrs(unit, (Object[]) attrs);
            mData.getDocumentElement().appendChild(unit);
        }
        pushEvent("E_MCS_ForkAddPU", unit);
    }

    /** Shares a unit with another account and tells it. */
    public void shareUnit(String puid, String epid) throws Exception {
        Element unit = unit(puid);
        synchronized (this) {
            unit.setAttribute("SharedTo", (unit.getAttribute("SharedTo") + " " + epid).trim());
        }
        pushEvent("E_MCS_ForkSharePU", unit);
    }

    /** Removes a unit and tells those who saw it. */
    public void deleteUnit(String puid) throws Exception {
        Element unit = unit(puid);
        synchronized (this) {
            unit.getParentNode().removeChild(unit);
        }
        pushEvent("E_PU_Deleted", unit);
    }

    /** Pushes an event about a unit to every session that sees it; Desc carries the unit's attributes. */
    public void pushEvent(String id, Element unit, Object... descAttrs) throws Exception {
        Element m = TSXMLHelper.createElement(null, "M", "Type", "Event");
        Element e = TSXMLHelper.createElement(m, "E", "ID", id, "Time", System.currentTimeMillis() / 1000,
                "Ignore", 0, "Level", id.startsWith("E_PU_") || id.startsWith("E_MCS_") ? "Notify" : "Alarm");
        Element src = TSXMLHelper.createElement(e, "Src", "ID", unit.getAttribute("PUID"), "Type", 201);
        TSXMLHelper.createElement(src, "Res", "Type", "ST", "Name", unit.getAttribute("Name"), "Idx", 0,
                "Desc", unit.getAttribute("Description"));
        Element desc = TSXMLHelper.createElement(e, "Desc");
        copy(unit, desc, PU_ATTRS);
        TSXMLHelper.addAttrs(desc, "Audio", unit.getAttribute("Audio"), "Talk", unit.getAttribute("Talk"),
                "PTZ", unit.getAttribute("PTZ"));
        TSXMLHelper.addAttrs(desc, descAttrs);
        String xml = TSXMLHelper.node2string(m.getOwnerDocument());
        for (Session session : mSessions) {
            if (visible(unit, session.mEpid)) {
                session.send("EVT", xml);
            }
        }
    }

    /** Drops every session, as a platform restart would. */
    public void dropSessions() {
        for (Session session : mSessions) {
            session.close();
        }
    }

    /** How many frames of sound with energy a unit's camera heard from the app (talk-back). */
    public int heardFrames(String puid) {
        return mHeard.getOrDefault(puid, 0);
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        mDataServer.close();
        dropSessions();
    }

    private void accept() {
        try {
            while (true) {
                Session session = new Session(mServer.accept());
                Thread thread = new Thread(session, "platform-session");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException ignored) {
        }
    }

    private void acceptData() {
        try {
            while (true) {
                Socket socket = mDataServer.accept();
                Thread thread = new Thread(() -> serveData(socket), "platform-data");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * One data channel (the stand-in for libTSChannel's DTC): the app sends the token it was given,
     * then the unit's camera streams its frames (live; talk sends sound only) and hears the app's
     * sound (call and talk). Frames: FRM type key no length bytes.
     */
    private void serveData(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            in.readUTF();
            Object[] stream = mStreams.get(ChannelLink.readText(in));
            if (stream == null) {
                return;
            }
            Element unit = (Element) stream[0];
            String kind = (String) stream[1];
            ChannelLink.writeFrame(out, "OK");
            if ("file".equals(kind)) {
                sendRecord(out, unit, (long[]) stream[2], (Long) stream[3]);
                return;
            }
            String puid = unit.getAttribute("PUID");
            Thread hear = new Thread(() -> {
                try {
                    while (true) {
                        in.readUTF();
                        int type = in.readInt();
                        in.readInt();
                        in.readInt();
                        byte[] frame = new byte[in.readInt()];
                        in.readFully(frame);
                        if (type == 2 && frame.length > 24 && frame[24] != 0) {
                            mHeard.merge(puid, 1, Integer::sum);
                        }
                    }
                } catch (IOException ignored) {
                }
            }, "platform-hear");
            hear.setDaemon(true);
            hear.start();
            boolean video = "live".equals(kind);
            boolean sound = !"call".equals(kind) && "1".equals(unit.getAttribute("Audio"));
            int color = Integer.decode(unit.getAttribute("Color"));
            long start = System.currentTimeMillis(), samples = 0;
            int no = 0;
            for (long next = start; hear.isAlive(); next += 20) {
                long now = System.currentTimeMillis();
                if (video && (now - start) / StandInCamera.VIDEO_INTERVAL_MILLIS >= no) {
                    sendFrame(out, 1, 1, no++, StandInCamera.videoFrame(color, now));
                }
                while (sound && samples * 1000 / 8000 <= now - start) {
                    sendFrame(out, 2, 1, (int) samples, StandInCamera.audioFrame(now, samples));
                    samples += StandInCamera.AUDIO_SAMPLES;
                }
                Thread.sleep(Math.max(1, next + 20 - System.currentTimeMillis()));
            }
        } catch (Exception ignored) {
        }
    }

    /** Streams a recording from start seconds into it: the pictures its camera saw then, then its end. */
    private static void sendRecord(DataOutputStream out, Element unit, long[] record, long start) throws IOException {
        int color = Integer.decode(unit.getAttribute("Color"));
        int no = 0;
        for (long t = (record[0] + start) * 1000; t < record[1] * 1000; t += StandInCamera.VIDEO_INTERVAL_MILLIS) {
            sendFrame(out, 1, 1, no++, StandInCamera.videoFrame(color, t));
        }
        ChannelLink.writeFrame(out, "END");
    }

    static void sendFrame(DataOutputStream out, int type, int key, int no, byte[] frame) throws IOException {
        synchronized (out) {
            out.writeUTF("FRM");
            out.writeInt(type);
            out.writeInt(key);
            out.writeInt(no);
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        }
    }

    /** Opens a stream of a unit (a file stream names its recording and start) and answers where to fetch it. */
    private int openStream(Element unit, String kind, Element param, Element rr, Object... file) throws Exception {
        String privacy = unit.getAttribute("PrivacyPassword");
        if (!privacy.isEmpty() && !privacy.equals(param.getAttribute("Password"))) {
            return E_NO_PERMISSION;
        }
        String token = "T" + mTokens.incrementAndGet();
        mStreams.put(token, file.length > 0 ? new Object[]{unit, kind, file[0], file[1]} : new Object[]{unit, kind});
        if ("live".equals(kind)) {
            unit.setAttribute("Streaming", rr.getAttribute("Stream"));
        }
        TSXMLHelper.createElement(rr, "Param", "IP", mDataServer.getInetAddress().getHostAddress(),
                "Port", mDataServer.getLocalPort(), "UDPPort", mDataServer.getLocalPort(), "Token", token);
        return 0;
    }

    /** A unit's recordings as {begin, end, size, 1 if an event started it}, by begin; times in epoch seconds, from Day (before today), Begin and Length. */
    private static List<long[]> records(Element unit) {
        List<long[]> list = new ArrayList<>();
        NodeList nodes = unit.getElementsByTagName("Record");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            long begin = LocalDate.now().minusDays(Integer.parseInt(e.getAttribute("Day")))
                    .atTime(LocalTime.parse(e.getAttribute("Begin"))).atZone(ZoneId.systemDefault()).toEpochSecond();
            list.add(new long[]{begin, begin + Long.parseLong(e.getAttribute("Length")), Long.parseLong(e.getAttribute("Size")),
                    "1".equals(e.getAttribute("Event")) ? 1 : 0});
        }
        list.sort(Comparator.comparingLong(r -> r[0]));
        return list;
    }

    /** A recording's file name: the local time it began. */
    private static String fileName(long[] record) {
        return String.format("%tY%<tm%<td-%<tH%<tM%<tS.mp4", record[0] * 1000);
    }

    /**
     * Lists the recordings that overlap Begin..End (epoch seconds), from Offset (0 when not given),
     * at most Count of them; Type 1 leaves out those an event started.
     */
    private static int queryRecords(Element unit, Element param, Element out) throws Exception {
        long from = Long.parseLong(param.getAttribute("Begin")), to = Long.parseLong(param.getAttribute("End"));
        long offset = param.hasAttribute("Offset") ? Long.parseLong(param.getAttribute("Offset")) : 0;
        long count = Long.parseLong(param.getAttribute("Count"));
        boolean events = !"1".equals(param.getAttribute("Type"));
        List<long[]> found = new ArrayList<>();
        for (long[] r : records(unit)) {
            if (r[1] > from && r[0] < to && (events || r[3] == 0)) {
                found.add(r);
            }
        }
        for (long[] r : found.subList((int) Math.min(offset, found.size()), (int) Math.min(offset + count, found.size()))) {
            TSXMLHelper.createElement(out, "File", "Name", fileName(r), "Path", RECORD_PATH, "Size", r[2], "Begin", r[0], "End", r[1]);
        }
        return 0;
    }

    /**
     * Lists the days (yyyyMMdd, local time) on which recordings began, oldest first, at most Count of
     * them; Type 1 leaves out the recordings an event started.
     */
    private static int queryDates(Element unit, Element param, Element out) throws Exception {
        boolean events = !"1".equals(param.getAttribute("Type"));
        TreeSet<String> days = new TreeSet<>();
        for (long[] r : records(unit)) {
            if (events || r[3] == 0) {
                days.add(String.format("%tY%<tm%<td", r[0] * 1000));
            }
        }
        long count = Long.parseLong(param.getAttribute("Count"));
        for (String day : days) {
            if (count-- > 0) {
                TSXMLHelper.createText(TSXMLHelper.createElement(out, "Date"), day);
            }
        }
        return 0;
    }

    /** Opens the recording the Param names (Path and Name), from StartTime seconds into it. */
    private int openRecord(Element unit, Element param, Element rr) throws Exception {
        for (long[] r : records(unit)) {
            if ((RECORD_PATH + fileName(r)).equals(param.getAttribute("Name"))) {
                return openStream(unit, "file", param, rr, r, Long.parseLong(param.getAttribute("StartTime")));
            }
        }
        return E_NO_FILE;
    }

    private static void copy(Element from, Element to, String... names) {
        for (String name : names) {
            to.setAttribute(name, from.getAttribute(name));
        }
    }

    /** Answers one request of the app. */
    synchronized String answer(Session session, int dstType, String dstId, String xml) throws Exception {
        Element req = TSXMLHelper.parseXML(xml);
        Element c = TSXMLHelper.getFirstChildElement(req);
        if ("CusReq".equals(req.getAttribute("Type"))) {
            Element rsp = TSXMLHelper.createElement(null, "M", "Type", "CusRsp");
            Element rc = TSXMLHelper.createElement(rsp, "C", "Type", c.getAttribute("Type"), "OptID", c.getAttribute("OptID"));
            rc.setAttribute("SPError", String.valueOf(custom(session, c, rc)));
            return TSXMLHelper.node2string(rsp.getOwnerDocument());
        }
        Element rsp = TSXMLHelper.createElement(null, "M", "Type", "ComRsp");
        Element rc = TSXMLHelper.createElement(rsp, "C", "Type", c.getAttribute("Type"));
        // The scheduler (5) names the unit in OSets; a request to a unit (-55) names it as the destination.
        Element oset = dstType == 5 ? TSXMLHelper.getFirstChildElement(TSXMLHelper.getNextSibling(c)) : null;
        Element unit = unit(oset != null ? oset.getAttribute("OID") : dstId);
        int spError = !"ComReq".equals(req.getAttribute("Type")) || (dstType != -55 && dstType != 5) ? E_UNKNOWN_REQUEST
                : unit == null || !visible(unit, session.mEpid) ? E_NO_UNIT
                : !"1".equals(unit.getAttribute("OnlineFlag")) ? E_OFFLINE : 0;
        rc.setAttribute("SPError", String.valueOf(spError));
        for (Element res = TSXMLHelper.getFirstChildElement(c); spError == 0 && res != null; res = TSXMLHelper.getNextSibling(res)) {
            Element rr = TSXMLHelper.createElement(rc, "Res", "Type", res.getAttribute("Type"), "Idx", res.getAttribute("Idx"),
                    "OptID", res.getAttribute("OptID"));
            if (res.hasAttribute("Stream")) {
                rr.setAttribute("Stream", res.getAttribute("Stream"));
            }
            Element param = TSXMLHelper.getFirstChildElement(res);
            rr.setAttribute("Error", String.valueOf(common(session, unit, c.getAttribute("Type"), res.getAttribute("OptID"),
                    param == null ? res.getOwnerDocument().createElement("Param") : param, rr)));
        }
        return TSXMLHelper.node2string(rsp.getOwnerDocument());
    }

    /** A CusReq to the platform itself; fills the reply's C element and returns its SPError. */
    private int custom(Session session, Element c, Element rc) throws Exception {
        switch (c.getAttribute("OptID")) {
            case "C_CAS_QueryPUIDSets": {
                Element sets = TSXMLHelper.getFirstChildElement(c);
                int offset = Integer.parseInt(sets.getAttribute("Offset"));
                int count = Integer.parseInt(sets.getAttribute("Count"));
                List<Element> mine = new ArrayList<>();
                for (Element unit : units()) {
                    if (visible(unit, session.mEpid)) {
                        mine.add(unit);
                    }
                }
                if (offset < mine.size()) {
                    Element out = TSXMLHelper.createElement(rc, "PUIDSets");
                    for (Element unit : mine.subList(offset, Math.min(mine.size(), offset + count))) {
                        Element pu = TSXMLHelper.createElement(out, "PUID");
                        copy(unit, pu, PU_ATTRS);
                        TSXMLHelper.createText(pu, unit.getAttribute("PUID"));
                    }
                }
                return 0;
            }
            case "C_CAS_QueryOnePU": {
                Element unit = unit(TSXMLHelper.getNodeVal(TSXMLHelper.getFirstChildElement(c)));
                if (unit == null || !visible(unit, session.mEpid)) {
                    return E_NO_UNIT;
                }
                Element pu = TSXMLHelper.createElement(rc, "PU", "PUID", unit.getAttribute("PUID"));
                copy(unit, pu, PU_ATTRS);
                Element st = TSXMLHelper.createElement(pu, "Res", "Type", "ST", "Idx", 0);
                copy(unit, st, "Name", "Description", "Enable", "Remark");
                return 0;
            }
            case "C_CAS_DeletePU": {
                Element unit = unit(TSXMLHelper.getNodeVal(TSXMLHelper.getFirstChildElement(c)));
                if (unit == null || !unit.getAttribute("Owner").equals(session.mEpid)) {
                    return E_NO_UNIT;
                }
                deleteUnit(unit.getAttribute("PUID"));
                return 0;
            }
            default:
                return E_UNKNOWN_REQUEST;
        }
    }

    /** One Res of a ComReq to a unit; fills the reply Res and returns its Error. */
    private int common(Session session, Element unit, String type, String optId, Element param, Element rr) throws Exception {
        boolean privacy = !unit.getAttribute("PrivacyPassword").isEmpty();
        switch (type + " " + optId) {
            case "G F_ST_EnableGuard":
            case "G F_IV_EnableCombined":
            case "G F_OA_OutputVolume":
            case "G F_ST_SoftwareVersion":
            case "G F_ST_PUID":
            case "G F_ST_NATExternalPort":
                TSXMLHelper.createElement(rr, "Param", "Value", unit.getAttribute(optId.substring(5)));
                return 0;
            case "G F_ST_NATExternalIP":
                TSXMLHelper.createElement(rr, "Param", "Value", session.mSocket.getLocalAddress().getHostAddress());
                return 0;
            case "C C_SCHEDULER_StartStream":
            case "C C_RES_StartStream_PullMode":
                return openStream(unit, "live", param, rr);
            case "C C_SCHEDULER_StartCall":
            case "C C_OA_StartCall_PullMode":
                return "1".equals(unit.getAttribute("Talk")) ? openStream(unit, "call", param, rr) : E_UNKNOWN_REQUEST;
            case "C C_SCHEDULER_StartTalk":
            case "C C_OA_StartTalk_PullMode":
                return "1".equals(unit.getAttribute("Talk")) ? openStream(unit, "talk", param, rr) : E_UNKNOWN_REQUEST;
            case "C C_SG_QueryRecordFiles":
                return queryRecords(unit, param, TSXMLHelper.createElement(rr, "Param"));
            case "C C_SG_QueryRecordDate":
                return queryDates(unit, param, TSXMLHelper.createElement(rr, "Param"));
            case "C C_SCHEDULER_OpenChannel": {
                // What to open is named in OSets beside C: here a recording pushed on the data channel.
                Element target = TSXMLHelper.getFirstChildElement(TSXMLHelper.getNextSibling(
                        TSXMLHelper.getFirstChildElement(param.getOwnerDocument().getDocumentElement())));
                return "C_SG_VODFile_PushMode".equals(target.getAttribute("OptID"))
                        ? openRecord(unit, TSXMLHelper.getFirstChildElement(target), rr) : E_UNKNOWN_REQUEST;
            }
            case "G F_OA_Decoder": {
                TSXMLHelper.createElement(rr, "Param", "Value", "G711A");
                Element values = TSXMLHelper.createElement(TSXMLHelper.createElement(rr, "Attr"), "Values");
                for (String decoder : new String[]{"G711A", "G711U", "PCM"}) {
                    TSXMLHelper.createText(TSXMLHelper.createElement(values, "V"), decoder);
                }
                return 0;
            }
            case "G F_IV_SupportedStreamNum":
                TSXMLHelper.createElement(rr, "Param", "Value", unit.getAttribute("Streams").isEmpty() ? "1" : unit.getAttribute("Streams"));
                return 0;
            case "G F_ST_LinkageParam": {
                // The guard schedule: arm and disarm seconds of the day, weekdays from Sunday, next-day flag.
                Element p = TSXMLHelper.createElement(rr, "Param");
                for (String[] a : new String[][]{{"EnableClock", "0"}, {"DisableClock", "0"}, {"Weekday", "0000000"}, {"NextDay", "0"}}) {
                    p.setAttribute(a[0], unit.hasAttribute(a[0]) ? unit.getAttribute(a[0]) : a[1]);
                }
                return 0;
            }
            case "S F_ST_LinkageParam":
                copy(param, unit, "EnableClock", "DisableClock", "Weekday", "NextDay");
                return 0;
            case "S F_OA_OutputVolume":
                unit.setAttribute("OutputVolume", param.getAttribute("Value"));
                return 0;
            case "C C_ST_UpdateFirmware":
                if (unit.getAttribute("NewVersion").isEmpty() || !unit.getAttribute("NewVersion").equals(param.getAttribute("Version"))) {
                    return E_NO_FIRMWARE;
                }
                unit.setAttribute("SoftwareVersion", param.getAttribute("Version"));
                return 0;
            case "G F_ST_NewFirmwareValid": {
                String newVersion = unit.getAttribute("NewVersion");
                boolean valid = !newVersion.isEmpty() && !newVersion.equals(unit.getAttribute("SoftwareVersion"));
                TSXMLHelper.createElement(rr, "Param", "Valid", valid ? 1 : 0, "NewVersion", newVersion,
                        "Must", valid ? unit.getAttribute("Must") : "0");
                return 0;
            }
            case "S F_ST_EnableGuard":
                if (privacy && !unit.getAttribute("PrivacyPassword").equals(param.getAttribute("Password"))) {
                    return E_NO_PERMISSION;
                }
                unit.setAttribute("EnableGuard", param.getAttribute("Value"));
                return 0;
            case "S F_IV_EnableCombined":
                unit.setAttribute("EnableCombined", param.getAttribute("Value"));
                return 0;
            case "S F_RES_Desc": {
                Element res = TSXMLHelper.getFirstChildElement(param);
                unit.setAttribute("Name", res.getAttribute("Name"));
                unit.setAttribute("Description", res.getAttribute("Desc"));
                return 0;
            }
            case "S F_IV_TextAdd":
                unit.setAttribute("TextAdd", param.getAttribute("Value"));
                return 0;
            case "C C_ST_GetPrivacyParam":
                TSXMLHelper.createElement(rr, "Param", "Enable", privacy ? 1 : 0);
                return 0;
            case "C C_ST_GetPrivacyPassword":
                if (privacy && !(" " + unit.getAttribute("Trusted") + " ").contains(" " + param.getAttribute("Password") + " ")) {
                    return E_NO_PERMISSION;
                }
                TSXMLHelper.createElement(rr, "Param", "Password", unit.getAttribute("PrivacyPassword"));
                return 0;
            case "C C_IV_GetThumbnail":
                if (privacy && !unit.getAttribute("PrivacyPassword").equals(param.getAttribute("Password"))) {
                    return E_NO_PERMISSION;
                }
                TSXMLHelper.createElement(rr, "Param", "Data", Base64.getEncoder().encodeToString(thumbnail(unit)));
                return 0;
            default:
                return optId.startsWith("C_PTZ_") ? ptz(unit, optId, param) : E_UNKNOWN_REQUEST;
        }
    }

    /**
     * Turns and zooms the unit's camera: a turn or zoom runs from its start command to its stop
     * command (Pan and Tilt change by 10 a second, Zoom by 1); presets keep and restore the three.
     */
    private static int ptz(Element unit, String optId, Element param) {
        if (!"1".equals(unit.getAttribute("PTZ"))) {
            return E_UNKNOWN_REQUEST;
        }
        String moving = unit.getAttribute("Moving");
        if (!moving.isEmpty()) {
            String[] m = moving.split(" ");
            long tenths = (System.currentTimeMillis() - Long.parseLong(m[2])) / 100;
            String axis = m[0];
            unit.setAttribute(axis, String.valueOf(intAttr(unit, axis) + Integer.parseInt(m[1]) * ("Zoom".equals(axis) ? tenths / 10 : tenths)));
            unit.removeAttribute("Moving");
        }
        String[] start = {"C_PTZ_StartTurnUp", "Tilt -1", "C_PTZ_StartTurnDown", "Tilt 1", "C_PTZ_StartTurnLeft", "Pan -1",
                "C_PTZ_StartTurnRight", "Pan 1", "C_PTZ_ZoomInPicture", "Zoom 1", "C_PTZ_ZoomOutPicture", "Zoom -1",
                "C_PTZ_MakeFocusFar", "Focus 1", "C_PTZ_MakeFocusNear", "Focus -1",
                "C_PTZ_AugmentAperture", "Aperture 1", "C_PTZ_MinishAperture", "Aperture -1"};
        boolean known = optId.startsWith("C_PTZ_Stop");
        for (int i = 0; i < start.length; i += 2) {
            if (start[i].equals(optId)) {
                unit.setAttribute("Moving", start[i + 1] + " " + System.currentTimeMillis());
                known = true;
            }
        }
        String preset = "Preset" + param.getAttribute("PresetPos");
        if ("C_PTZ_SetPresetPos".equals(optId)) {
            unit.setAttribute(preset, intAttr(unit, "Pan") + " " + intAttr(unit, "Tilt") + " " + intAttr(unit, "Zoom"));
        } else if ("C_PTZ_MoveToPresetPos".equals(optId)) {
            if (!unit.hasAttribute(preset)) {
                return E_NO_PRESET;
            }
            String[] p = unit.getAttribute(preset).split(" ");
            unit.setAttribute("Pan", p[0]);
            unit.setAttribute("Tilt", p[1]);
            unit.setAttribute("Zoom", p[2]);
        } else if (!known) {
            return E_UNKNOWN_REQUEST;
        }
        return 0;
    }

    private static int intAttr(Element unit, String name) {
        return unit.getAttribute(name).isEmpty() ? 0 : Integer.parseInt(unit.getAttribute(name));
    }

    /** What the unit's camera sees now, as a JPEG. */
    static byte[] thumbnail(Element unit) throws IOException {
        BufferedImage image = new BufferedImage(StandInCamera.WIDTH, StandInCamera.HEIGHT, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, StandInCamera.WIDTH, StandInCamera.HEIGHT,
                StandInCamera.picture(Integer.decode(unit.getAttribute("Color")), System.currentTimeMillis()), 0, StandInCamera.WIDTH);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public synchronized boolean hasAccount(String epid) {
        return account("admin", epid) != null;
    }

    /** Creates the account, or sets its password. */
    public synchronized void setAccount(String epid, String password) {
        Element account = account("admin", epid);
        if (account == null) {
            account = mData.createElement("Account");
            TSXMLHelper.addAttrs(account, "EPID", epid, "User", "admin");
            mData.getDocumentElement().appendChild(account);
        }
        account.setAttribute("Password", password);
    }

    private Element account(String user, String epid) {
        NodeList nodes = mData.getDocumentElement().getElementsByTagName("Account");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element account = (Element) nodes.item(i);
            if (account.getAttribute("EPID").equals(epid) && account.getAttribute("User").equals(user)) {
                return account;
            }
        }
        return null;
    }

    /** One logged-in app. */
    class Session implements Runnable {
        final Socket mSocket;
        private DataOutputStream mOut;
        String mEpid;

        Session(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            try (Socket socket = mSocket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                mOut = new DataOutputStream(socket.getOutputStream());
                in.readUTF();
                String user = ChannelLink.readText(in);
                String epid = ChannelLink.readText(in);
                String hash = ChannelLink.readText(in);
                Element account;
                synchronized (Platform.this) {
                    account = account(user, epid);
                }
                boolean ok = account != null && ChannelLink.hex(com.melraro.common.MD5.encrypt(
                        account.getAttribute("Password").getBytes())).equals(hash);
                send("LOGIN", ok ? 0 : E_LOGIN_REFUSED);
                if (!ok) {
                    return;
                }
                mEpid = epid;
                mSessions.add(this);
                while (true) {
                    String kind = in.readUTF();
                    if ("REQ".equals(kind)) {
                        int seq = in.readInt();
                        int dstType = in.readInt();
                        String dstId = ChannelLink.readText(in);
                        String xml = ChannelLink.readText(in);
                        String reply;
                        try {
                            reply = answer(this, dstType, dstId, xml);
                        } catch (Exception e) {
                            reply = "<M Type=\"Rsp\"><C SPError=\"" + E_UNKNOWN_REQUEST + "\"/></M>";
                        }
                        send("RSP", seq, reply);
                    } else if ("NOR".equals(kind)) {
                        int dstType = in.readInt();
                        String dstId = ChannelLink.readText(in);
                        answer(this, dstType, dstId, ChannelLink.readText(in));
                    } else {
                        int seq = in.readInt();
                        Element unit = unit(ChannelLink.readText(in));
                        send("RSP", seq, unit == null ? "" : unit.getAttribute("Owner"));
                    }
                }
            } catch (Exception ignored) {
            } finally {
                mSessions.remove(this);
            }
        }

        synchronized void send(String kind, Object... fields) {
            try {
                ChannelLink.writeFrame(mOut, kind, fields);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
