package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for ksoap2's SoapEnvelope (no registry serves ksoap2): a SOAP 1.1 envelope that writes
 * bodyOut into its Body and reads the Body of a reply into bodyIn.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyOut;
    public Object bodyIn;
    /** Set: the properties of a request take the namespace of its method, as .NET services expect. */
    public boolean dotNet;

    /**
     * version is ignored, so the envelope is always SOAP 1.1; ksoap2 takes the envelope namespace
     * from it, as for VER12.
     */
    public SoapEnvelope(int version) {
    }

    /** The request document. */
    public byte[] toBytes() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
                .append(ENV).append("\"><soap:Body>");
        SoapObject o = (SoapObject) bodyOut;
        sb.append('<').append(o.getName()).append(" xmlns=\"").append(escape(o.getNamespace())).append("\">");
        for (int i = 0; i < o.getPropertyCount(); i++) {
            String name = o.getPropertyName(i);
            Object v = o.getProperty(i);
            sb.append('<').append(name).append(dotNet ? ">" : " xmlns=\"\">")
                    .append(v == null ? "" : escape(v.toString())).append("</").append(name).append('>');
        }
        sb.append("</").append(o.getName()).append("></soap:Body></soap:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Reads a reply: the first element of its Body into bodyIn; a Fault is thrown. */
    public void parse(InputStream in) throws IOException {
        Element body = null;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element env = f.newDocumentBuilder().parse(in).getDocumentElement();
            for (Node n = env.getFirstChild(); n != null && body == null; n = n.getNextSibling()) {
                if (n instanceof Element && "Body".equals(n.getLocalName())) body = (Element) n;
            }
        } catch (Exception e) {
            throw new IOException("not a SOAP reply", e);
        }
        Element first = body == null ? null : firstElement(body);
        if (first == null) throw new IOException("SOAP reply without a body");
        // A fault throws here, so call fails with a plain IOException; ksoap2 stores a SoapFault
        // in bodyIn and throws it from getResponse.
        if ("Fault".equals(first.getLocalName())) throw new IOException("SOAP fault: " + first.getTextContent().trim());
        bodyIn = read(first);
    }

    private static Object read(Element e) {
        if (firstElement(e) == null) return new SoapPrimitive(e.getNamespaceURI(), e.getLocalName(), e.getTextContent());
        SoapObject o = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) o.addProperty(n.getLocalName(), read((Element) n));
        }
        return o;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
