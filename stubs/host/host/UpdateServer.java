package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the app update server that update.WebHelper asks over SOAP 1.1 (method getRequest of
 * http://tempuri.org/WSService/, whose string "request" carries the XML Request), and for the APK
 * downloads; HTTP on loopback. It keeps one release per app ID and answers QUERY_APP_NEWEST_VER from
 * it (Result 200; an empty MsgBody when it holds no release; 400 for another MsgType).
 */
public class UpdateServer implements Closeable {
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String NS = "http://tempuri.org/WSService/";
    private static final String PATH = "/appver/service/qx_appver_service.php";

    private final HttpServer mServer;
    /** app ID: newest version, least version still allowed to run, description. */
    private final Map<String, String[]> mReleases = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mApks = new ConcurrentHashMap<>();

    public UpdateServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH, this::soap);
        mServer.createContext("/apk/", this::apk);
        mServer.start();
    }

    private String base() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    /** The service address, for update.WebHelper.URL1. */
    public String url() {
        return base() + PATH + "?wsdl";
    }

    /** Publishes a release of the app; its APK is served at the URL the answer gives. */
    public void publish(String appId, String version, String leastVersion, String desc, byte[] apk) {
        mApks.put(appId + "_" + version + ".apk", apk);
        mReleases.put(appId, new String[]{version, leastVersion, desc});
    }

    private void soap(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            NodeList calls = f.newDocumentBuilder().parse(exchange.getRequestBody()).getElementsByTagNameNS(NS, "getRequest");
            Element request = (Element) ((Element) calls.item(0)).getElementsByTagNameNS("*", "request").item(0);
            String answer = answer(f.newDocumentBuilder().parse(new ByteArrayInputStream(
                    request.getTextContent().getBytes(StandardCharsets.UTF_8))).getDocumentElement());
            reply = "<getRequestResponse xmlns=\"" + NS + "\"><getRequestResult>" + escape(answer)
                    + "</getRequestResult></getRequestResponse>";
        } catch (Exception e) {
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e))
                    + "</faultstring></soap:Fault>";
        }
        send(exchange, status, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                + SOAP + "\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    /** The Response to one Request. */
    private String answer(Element request) {
        String type = text(request, "MsgType");
        StringBuilder body = new StringBuilder();
        int result = 200;
        String[] release = mReleases.get(text(request, "AppID"));
        if (!"QUERY_APP_NEWEST_VER".equals(type)) {
            result = 400;
        } else if (release != null) {
            body.append("<Ver>").append(escape(release[0])).append("</Ver><LeastVer>").append(escape(release[1]))
                    .append("</LeastVer><URL>").append(base()).append("/apk/").append(text(request, "AppID")).append('_')
                    .append(escape(release[0])).append(".apk</URL><Desc>").append(escape(release[2])).append("</Desc>");
        }
        return "<Response><Version>1.0</Version><MsgType>" + escape(type) + "</MsgType><MsgSeq>" + text(request, "MsgSeq")
                + "</MsgSeq><Result>" + result + "</Result><MsgBody>" + body + "</MsgBody></Response>";
    }

    private void apk(HttpExchange exchange) throws IOException {
        byte[] apk = mApks.get(exchange.getRequestURI().getPath().substring("/apk/".length()));
        if (apk == null) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/vnd.android.package-archive", apk);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String text(Element e, String tag) {
        Node n = e.getElementsByTagName(tag).item(0);
        return n == null ? "" : n.getTextContent();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
