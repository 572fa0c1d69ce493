/*
 * Keeps the metadata of one recorded item and stores it as an XML document whose root is a Config
 * element. create() turns the public fields into child elements and overwrites the file at path.
 * fromFile() and fromPath() read such a file back into a new instance. setEndTime() patches only
 * the EndTime element of the file already at path. The reason list is stored as a single
 * comma-joined text, built by reasons2String() and split back by string2Reasons().
 */
package com.melraro.va;

import com.melraro.client.TSXMLHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class FileConfig {
    public static final String ATTR_VERSION = "Version";
    public static final String ATTR_TIME = "Time";
    public static final String ATTR_MARKER = "Maker";

    public static final String NODE_TYPE = "Type";
    public static final String NODE_OBJ_PATH = "Path";
    public static final String NODE_THUMB_PATH = "Thumb";
    public static final String NODE_WIDTH = "Width";
    public static final String NODE_HEIGHT = "Height";
    public static final String NODE_START_TIME = "StartTime";
    public static final String NODE_END_TIME = "EndTime";
    public static final String NODE_REASON = "Reason";

    public static final String NODE_PUID = "PUID";
    public static final String NODE_RESOUCE = "Res";
    public static final String NODE_RES_TYPE = "ResType";
    public static final String NODE_RES_IDX = "ResIdx";

    public static final String TAG_CONFIG = "Config";

    public static final String REASON_RECORD = "MCU录像";
    public static final String REASON_SNAPSHOT = "MCU抓拍";

    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_EXIST_FILE = 0x10001;
    private static final int ERROR_CREATE_CFG = 0x10002;

    /**
     * The Type element holds name() of the constant and fromFile() maps it back with valueOf(), so
     * renaming or removing a constant makes files already written with it load as null.
     */
    public enum IRecoder {
        MPU_RECORD, MPU_SNAPSHOT, MCU_RECORD, MCU_SNAPSHOT, Remote
    }

    /**
     * Stays -1 when a loaded file has no ResIdx element.
     */
    public int resIdx = -1;
    /**
     * Start of the record in epoch milliseconds; create() writes it both raw as StartTime and
     * formatted in the Time attribute.
     */
    public long recordUtc;
    public long endTime;
    public List<String> recordReasons = new ArrayList<>();
    /**
     * Location of the XML document; create() and setEndTime() both need it, and fromFile() fills
     * it in.
     */
    public String path = "";
    public String objPath = "";
    public String mThumbPath = "";
    public int mWidth, mHeight;
    public IRecoder recoder;

    public String puid, resType;

    public String remoteURL;

    /**
     * Builds the whole document in memory before opening the file, then truncates and writes it in
     * one go; recoder must be set, since its name() is taken without a check.
     */
    public void create() throws ParserConfigurationException, IOException {
        File file = new File(path);
        // Time is recordUtc rendered in the default time zone, e.g. 0 becomes 1970-01-01 00:00:00
        // under UTC; fromFile() reads the numeric StartTime, not this attribute.
        Element config = TSXMLHelper.createElement(null, TAG_CONFIG,
                ATTR_TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(recordUtc)),
                ATTR_MARKER, "Robin",
                ATTR_VERSION, "2.0"
        );

        Element elem = TSXMLHelper.createElement(config, NODE_TYPE);
        TSXMLHelper.createText(elem, recoder.name());

        elem = TSXMLHelper.createElement(config, NODE_OBJ_PATH);
        TSXMLHelper.createText(elem, objPath);

        elem = TSXMLHelper.createElement(config, NODE_THUMB_PATH);
        TSXMLHelper.createText(elem, mThumbPath);

        elem = TSXMLHelper.createElement(config, NODE_WIDTH);
        TSXMLHelper.createText(elem, String.valueOf(mWidth));

        elem = TSXMLHelper.createElement(config, NODE_HEIGHT);
        TSXMLHelper.createText(elem, String.valueOf(mHeight));

        elem = TSXMLHelper.createElement(config, NODE_START_TIME);
        TSXMLHelper.createText(elem, String.valueOf(recordUtc));

        elem = TSXMLHelper.createElement(config, NODE_END_TIME);
        TSXMLHelper.createText(elem, String.valueOf(endTime));

        elem = TSXMLHelper.createElement(config, NODE_REASON);
        TSXMLHelper.createText(elem, reasons2String(recordReasons));

        // PUID, ResType and ResIdx are nested under a Res element, and fromFile() looks for them
        // only there.
        elem = TSXMLHelper.createElement(config, NODE_RESOUCE);

        Element child = TSXMLHelper.createElement(elem, NODE_PUID);
        TSXMLHelper.createText(child, puid);
        child = TSXMLHelper.createElement(elem, NODE_RES_TYPE);
        TSXMLHelper.createText(child, resType);

        child = TSXMLHelper.createElement(elem, NODE_RES_IDX);
        TSXMLHelper.createText(child, String.valueOf(resIdx));

        FileOutputStream fileOutputStream = new FileOutputStream(file);
        fileOutputStream.write(TSXMLHelper.node2string(config.getOwnerDocument()).getBytes());
        fileOutputStream.close();


    }

    /**
     * Joins with commas and no trailing separator, e.g. [a, b, c] gives "a,b,c" and an empty list
     * gives an empty string.
     */
    public static String reasons2String(List<String> recordReasons) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = recordReasons.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) builder.append(',');
        }

        return builder.toString();

    }

    /**
     * Replaces the list contents with the comma-separated parts of reason; String.split drops
     * trailing empty parts, so "a,b," gives [a, b], while an empty string gives one empty entry. A
     * reason that itself contains a comma comes back as two entries.
     */
    public static void string2Reasons(List<String> recordReasons, String reason) {
        recordReasons.clear();
        String[] split = reason.split(",");
        for (String s : split) {
            recordReasons.add(s);
        }
    }

    public static FileConfig fromPath(String path) throws IOException, SAXException, ParserConfigurationException {
        return fromFile(new File(path));
    }

    /**
     * Reads the whole file as UTF-8 and fills a new instance from the Config children, ignoring
     * unknown elements. A missing or wrongly named root yields an instance with only path set. An
     * unknown Type, a non-numeric ResIdx or a non-numeric EndTime yields null, whereas a
     * non-numeric StartTime is only logged and leaves 0. Width and Height parse errors are not
     * caught and propagate as NumberFormatException.
     */
    public static FileConfig fromFile(File file) throws ParserConfigurationException, SAXException, IOException {
        FileConfig config = new FileConfig();
        // Set before parsing, so even the early-return instance can later be passed to
        // setEndTime().
        config.path = file.getPath();

        int count;
        byte[] data = new byte[1024];
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // 每次读取1024个字节  
        while ((count = in.read(data)) != -1) {
            out.write(data, 0, count);
        }

        in.close();

        Element docElement = TSXMLHelper.parseXML(new String(out.toByteArray(), "UTF-8"));

        if (docElement == null) return config;
        if (!docElement.getNodeName().equals(TAG_CONFIG)) return config;

        for (Node node = docElement.getFirstChild();
             node != null; node = node.getNextSibling()) {
            // Skips whitespace text and comment nodes between elements.
            if (node instanceof Element == false) continue;
            if (NODE_TYPE.equals(node.getNodeName())) {
                Node valNode = node.getFirstChild();
                try {
                    config.recoder = IRecoder.valueOf(valNode.getNodeValue());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (NODE_OBJ_PATH.equals(node.getNodeName())) {
                config.objPath = node.getFirstChild().getNodeValue();
            } else if (NODE_THUMB_PATH.equals(node.getNodeName())) {
                Node tn = node.getFirstChild();
                if (tn != null) {
                    config.mThumbPath = tn.getNodeValue();
                }
            } else if (NODE_WIDTH.equals(node.getNodeName())) {
                config.mWidth = Integer.parseInt(node.getFirstChild().getNodeValue());
            } else if (NODE_HEIGHT.equals(node.getNodeName())) {
                config.mHeight = Integer.parseInt(node.getFirstChild().getNodeValue());
            } else if (NODE_RESOUCE.equals(node.getNodeName())) {
                // Children are matched by name only; text nodes between them report #text and fall
                // through every branch.
                for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (NODE_PUID.equals(n.getNodeName())) {
                        config.puid = n.getFirstChild().getNodeValue();
                    } else if (NODE_RES_TYPE.equals(n.getNodeName())) {
                        config.resType = n.getFirstChild().getNodeValue();
                    } else if (NODE_RES_IDX.equals(n.getNodeName())) {
                        try {
                            config.resIdx = Integer.parseInt(n.getFirstChild().getNodeValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
            } else if (NODE_START_TIME.equals(node.getNodeName())) {
                try {
                    config.recordUtc = Long.parseLong(node.getFirstChild().getNodeValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (NODE_END_TIME.equals(node.getNodeName())) {
                try {
                    config.endTime = Long.parseLong(node.getFirstChild().getNodeValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (NODE_REASON.equals(node.getNodeName())) {
                // an empty reason list is written as an element without text
                Node reasonNode = node.getFirstChild();
                String reason = reasonNode != null ? reasonNode.getNodeValue() : null;
                // When the element has no text, recordReasons keeps its initial empty list.
                if (reason != null) {
                    string2Reasons(config.recordReasons, reason);
                }
            }
        }

        return config;
    }

    /**
     * Assigns the field first, so it changes even when reading the file fails or the file has no
     * EndTime element; in that last case the file is left untouched. Otherwise the first EndTime
     * element's text is replaced and the whole document is written back to path with all other
     * elements kept.
     */
    public void setEndTime(long l) throws ParserConfigurationException, SAXException, IOException {
        this.endTime = l;
        File file = new File(this.path);

        int count;
        byte[] data = new byte[1024];
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // 每次读取1024个字节
        while ((count = in.read(data)) != -1) {
            out.write(data, 0, count);
        }

        in.close();

        Element docElement = TSXMLHelper.parseXML(new String(out.toByteArray(), "UTF-8"));

        if (docElement == null) return;
        if (!docElement.getNodeName().equals(TAG_CONFIG)) return;


        for (Node node = docElement.getFirstChild();
             node != null; node = node.getNextSibling()) {
            if (node instanceof Element == false) continue;
            if (NODE_END_TIME.equals(node.getNodeName())) {

                // Relies on EndTime already holding a text child, as create() writes a number
                // there.
                node.getFirstChild().setNodeValue(this.endTime + "");

                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(TSXMLHelper.node2string(docElement.getOwnerDocument()));
                fileWriter.close();
                return;
            }
        }

    }

    /**
     * Maps the capture kind to a file extension; Remote yields null, and a null recoder throws
     * NullPointerException from the switch.
     */
    public String recoder2FileType() {
        switch (recoder) {
            case MCU_RECORD:
            case MPU_RECORD:
                return "avi";
            case MCU_SNAPSHOT:
            case MPU_SNAPSHOT:
                return "jpg";
            default:
                return null;
        }
    }
}
