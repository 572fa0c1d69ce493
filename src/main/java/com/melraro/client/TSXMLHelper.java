package com.melraro.client;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the XML messages of the platform. Attributes are given as name/value pairs;
 * a value is written with String.valueOf, and a null value as an empty string.
 */
public class TSXMLHelper {

    /**
     * Appends a new element to parent, or makes it the root of a new document when parent is null.
     */
    public static Element createElement(Element parent, String tag, Object... attrs) throws ParserConfigurationException {
        Document doc = parent == null
                ? DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
                : parent.getOwnerDocument();
        Element element = doc.createElement(tag);
        (parent == null ? doc : parent).appendChild(element);
        addAttrs(element, attrs);
        return element;
    }

    /**
     * Appends a new element to the parent of sibling.
     */
    public static Element createSiblingElement(Element sibling, String tag, Object... attrs) {
        Element element = sibling.getOwnerDocument().createElement(tag);
        sibling.getParentNode().appendChild(element);
        addAttrs(element, attrs);
        return element;
    }

    public static void addAttrs(Element element, Object... attrs) {
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            element.setAttribute(String.valueOf(attrs[i]), attrs[i + 1] == null ? "" : String.valueOf(attrs[i + 1]));
        }
    }

    public static void createText(Element element, String text) {
        element.appendChild(element.getOwnerDocument().createTextNode(text));
    }

    public static Element getFirstChildElement(Node node) {
        Node child = node.getFirstChild();
        while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
            child = child.getNextSibling();
        }
        return (Element) child;
    }

    public static Element getNextSibling(Element element) {
        Node next = element.getNextSibling();
        while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
            next = next.getNextSibling();
        }
        return (Element) next;
    }

    public static String getNodeVal(Node node) {
        return node.getTextContent();
    }

    /**
     * Returns the document element of xml, or null for a null text.
     */
    public static Element parseXML(String xml) throws ParserConfigurationException, SAXException, IOException {
        if (xml == null) {
            return null;
        }
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * Writes a document or an element as XML text without a declaration; null gives null.
     */
    public static String node2string(Node node) {
        if (node == null) {
            return null;
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
